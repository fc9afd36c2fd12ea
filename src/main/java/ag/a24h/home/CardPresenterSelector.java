/*
 * Picks a Leanback card presenter for each row item from the simple name of its class.
 * DataObjectAdapter.DataView items are first unwrapped to the class of the object they hold.
 * Presenters are created on first use and kept in a static map, so all selector instances share
 * them and each recognised type reuses one presenter.
 */
package ag.a24h.home;

import ag.a24h.general.presenter.ContentPresenter;
import ag.a24h.general.presenter.PromotionCollectionVerticalPresenter;
import ag.a24h.general.presenter.PromotionPresenter;
import ag.a24h.home.presenter.ChannelPresenter;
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

public class CardPresenterSelector extends PresenterSelector {
    private static final String TAG = "CardPresenterSelector";

    /**
     * Keyed by simple class name. It can also hold null for names the switch does not know.
     */
    private static final HashMap<String, Presenter> presenters = new HashMap<>();
    @Override
    public Presenter getPresenter(Object item) {
        Presenter p;
        if(item == null ){
            Log.i(TAG, "getPresenter:null");
            return null;
        }

        String objectClass = item.getClass().getSimpleName();
        // A cached null counts as a miss, so unknown types go through the switch and log again on
        // every call.
        p = presenters.get( objectClass );

        if(p == null ) {
            // DataView items are stored under the wrapped object's name but looked up under
            // "DataView". Each such call therefore runs the switch again and replaces that entry
            // with a new presenter.
            if( objectClass.equals("DataView")){
                objectClass = ((DataObjectAdapter.DataView)item).object.getClass().getSimpleName();
            }
            Log.i(TAG, "objectClass:" + objectClass);
            // Names are matched case-sensitively against getSimpleName, so renaming a model class
            // sends it to the default branch.
            switch (objectClass) {
                case "Channel":
                    p = new ChannelPresenter();
                    break;
                case "Program":
                    p = new ProgramPresenter();
                    break;
                case "Video":
                    p = new VideoPresenter();
                    break;
                case "Categorie":
                    p = new EpgCategoriesPresenter();
                    break;
                case "Episode":
                    p = new EpisodePresenter();
                    break;
                case "Promotion":
                // Both names get the same presenter type, but each is cached as its own instance.
                case "RowPromotionBase":
                    p = new PromotionPresenter();
                    break;
                case "PromotionCollectionV":
                    p = new PromotionCollectionVerticalPresenter();
                    break;
                case "promoStandart":
                    p = new PromoWidesStandartPresenter();
                    break;
                case "promoWides":
                    p = new PromoWidesPresenter();
                    break;
                case "Content":
                    p = new ContentPresenter();
                    break;
                case "Filter":
                    p = new FilterPresenter();
                    break;
                case "SearchResult":
                    p = new SearchResultPresenter();
                    break;
                case "Schedule":
                    p = new SchedulePresenter();
                    break;
                default:
                    p = null;
                    try {
                        // Throwing and catching at once logs a stack trace naming the unknown
                        // class without crashing. The caller then gets null.
                        throw new Exception(objectClass);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            presenters.put(objectClass, p);
        }

        return p;

    }
}
