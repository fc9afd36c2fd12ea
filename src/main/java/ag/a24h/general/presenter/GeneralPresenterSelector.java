/*
 * Picks a Leanback presenter for each list item by the item's simple class name and caches it.
 * DataObjectAdapter.DataView items are unwrapped, and the class of the object they carry is used
 * instead. getPresenter checks a static map shared by all selector instances. On a miss it builds
 * a presenter from a fixed name table and stores it, so each recognised name gets one presenter
 * instance reused for later items. Classes with the same simple name in different packages share a
 * presenter.
 */
package ag.a24h.general.presenter;

import ag.a24h.home.presenter.EpisodePresenter;
import ag.a24h.home.presenter.FilterPresenter;
import ag.a24h.home.presenter.ProgramPresenter;
import ag.a24h.home.presenter.PromoWidesPresenter;
import ag.a24h.home.presenter.PromoWidesStandartPresenter;
import ag.a24h.home.presenter.SchedulePresenter;
import ag.a24h.home.presenter.SearchResultPresenter;
import ag.a24h.home.presenter.VideoPresenter;
import ag.a24h.widgets.presenter.EpgCategoriesPresenter;
import ag.common.data.DataObjectAdapter;

import android.util.Log;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.HashMap;

public class GeneralPresenterSelector extends PresenterSelector {

    private static final String TAG = GeneralPresenterSelector.class.getName();

    /**
     * Static, so the cache is shared by every selector and outlives any one of them. Keys are
     * simple class names and values are the presenters built for them.
     */
    static private final HashMap<String, Presenter> presenters = new HashMap<>();

    @Override
    public Presenter getPresenter(Object item) {

        // A null item gets a null presenter and nothing is cached.
        if(item == null){
            Log.i(TAG,"getPresenter:null");
            return null;
        }
        String objectClass = item.getClass().getSimpleName();
        Presenter _presenter = presenters.get(objectClass);
        if(_presenter == null){
            // The first lookup used the wrapper name "DataView". That name is never stored,
            // because objectClass is replaced before the put, so wrapped items are unwrapped on
            // every call. A hit on the inner name returns at once.
            if(objectClass.equals("DataView")){
                DataObjectAdapter.DataView dv = (DataObjectAdapter.DataView) item;
                objectClass = dv.object
                        .getClass()
                        .getSimpleName();
                // Presenters are cached under the wrapped object's class name
                _presenter = presenters.get(objectClass);
                if (_presenter != null) {
                    return _presenter;
                }
            }
            Log.i(TAG,"objectClass:"+objectClass);
            // Several names map to the same presenter type, such as "Promotion" and
            // "RowPromotionBase", or "Content" and "ContentVertical". Each name still gets its own
            // instance, because caching is per name.
            switch (objectClass) {
                case "Promotion":
                case "RowPromotionBase":
                    _presenter = new PromotionPresenter();
                    break;
                case "PromotionCollectionV":
                    _presenter = new PromotionCollectionVerticalPresenter();
                    break;
                case "Channel":
                    _presenter = new ChannelPresenter();
                    break;
                case "Categorie":
                    _presenter = new EpgCategoriesPresenter();
                    break;
                case "Filter":
                    _presenter = new FilterPresenter();
                    break;
                case "Episode":
                    _presenter = new EpisodePresenter();
                    break;
                case "Content":
                    _presenter = new ContentPresenter();
                    break;
                case "ContentVertical":
                    _presenter = new ContentPresenter();
                    break;
                case "ContentHorizontal":
                    _presenter = new ContentHorizontalPresenter();
                    break;
                case "promoWides":
                    _presenter = new PromoWidesPresenter();
                    break;
                case "promoStandart":
                    _presenter = new PromoWidesStandartPresenter();
                    break;
                case "DataObject":
                    _presenter = new DataObjectPresenter();
                    break;
                case "Video":
                    _presenter = new VideoPresenter();
                    break;
                case "Schedule":
                    _presenter = new SchedulePresenter();
                    break;
                case "SearchResult":
                    _presenter = new SearchResultPresenter();
                    break;
                case "History":
                    _presenter = new HistoryPresenter();
                    break;
                case "PromotionPromoWide":
                    _presenter = new PromotionPromoWidePresenter();
                    break;
                case "Program":
                    _presenter = new ProgramPresenter();
                    break;
                // An unknown name is reported by printing a stack trace whose message is the class
                // name. _presenter stays null, so the caller receives null.
                default:
                    try {
                        throw new Exception(objectClass);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
            }
            // For a DataView item this is stored under the unwrapped name, so a later bare item of
            // that class finds the same presenter.
            presenters.put( objectClass, _presenter);
        }
        return _presenter;
    }

}
