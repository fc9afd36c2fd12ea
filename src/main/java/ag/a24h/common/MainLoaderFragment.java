/*
 * Shows a loading indicator driven by events. Each show request raises a counter and each hide
 * request lowers it, and the view stays visible while the counter is non-zero, so overlapping
 * loads keep it shown until every one has ended.
 */
package ag.a24h.common;

import ag.a24h.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainLoaderFragment extends Base24hFragment {
    private static final String TAG = MainLoaderFragment.class.getSimpleName();
    private int loaderState = 0;
    private View mainLoading;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        mMainView = inflater.inflate(
                R.layout.fragment_main_loader,
                container,
                false);
        init();
        mainLoading = mMainView.findViewById(R.id.mainLoading);

        return mMainView;
    }

    // счётчик запросов показа/скрытия загрузчика
    @Override
    protected  void onEvent(String action, long type, Intent intent) {
        super.onEvent(action, type, intent);

        switch (action) {
            case "show_main_loader":
                loaderState++;
                showLoader();
                break;
            case "hide_main_loader":
                loaderState--;
                showLoader();
                break;
            default:
                break;
        }

    }

    private void showLoader() {
        Log.i(TAG, "show_main_loader:" + loaderState);
        // For example, show, show, hide leaves loaderState at 1 and the view visible; a second
        // hide brings it to 0 and GONE.
        mainLoading.setVisibility( loaderState == 0 ? View.GONE : View.VISIBLE );
    }
}
