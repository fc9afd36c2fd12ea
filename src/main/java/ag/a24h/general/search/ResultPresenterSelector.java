/*
 * Expects each item to be a DataObjectAdapter.DataView wrapping a Content and keys presenters by
 * its content_type. The map is static, so every selector instance shares one cache and reuses a
 * type's first-built presenter. A null content_type misses the cache and then throws
 * NullPointerException in the string switch.
 */
package ag.a24h.general.search;

import ag.a24h.api.models.Content;
import ag.a24h.general.presenter.ContentHorizontalPresenter;
import ag.a24h.general.presenter.ContentPresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

/**
 * A {@link PresenterSelector} that picks a presenter by the content type
 * and caches one presenter per type.
 */
public class ResultPresenterSelector extends PresenterSelector {
    private static final String TAG = ResultPresenterSelector.class.getName();
    private static final HashMap<String, Presenter> presenters = new HashMap<>();

    @Override
    public Presenter getPresenter(Object item) {
        Content data = (Content) ((DataObjectAdapter.DataView)item).object;

        Log.i(TAG, "content.content_type: "+data.content_type+" title:"+data.name+" id:"+data.id);
        Presenter presenter = presenters.get(data.content_type);

        // Types other than these four fall back to the content presenter.
        if( presenter == null ) {
            switch (data.content_type) {
                case "series":
                case "episode":
                case "movie":
                   // These three types share the presenter class, but each type is cached with its
                   // own instance.
                   presenter = new ContentPresenter();
                    break;
                case "program":
                    presenter = new ContentHorizontalPresenter();
                    ((ContentHorizontalPresenter)presenter).setBase(false);
                    break;
                default:
                    presenter = new ContentPresenter();
                    break;
            }
            // Stored under the type even when it hit the default case, so each distinct type
            // builds a presenter only once.
            presenters.put(data.content_type, presenter);
        }
        return presenter;
    }
}
