/*
 * Checks the server for a newer build and then updates, offers a choice or leaves. The loaded
 * descriptor is kept in app, which choose and update read later, so both run only after onLoad.
 * With auto_start a newer version downloads at once, and no newer version closes silently. Without
 * it, the user gets the choice dialog or a "no update" alert. Every path ends in finish, either
 * directly or from a dialog button.
 */
package ag.a24h;

import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.NetworkConnectionErrorDialog;
import ag.counters.Metrics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Self update: loads the latest version (App.checkUpdate) and, when it is newer than this build,
 * offers the update choice of the login screen, or with the extra auto_start downloads at once.
 * App.update downloads the APK and opens the installer.
 */
public class SelfUpdateActivity extends EventsActivity {
    /**
     * Set in onLoad before choose or update is called, since both dereference it.
     */
    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App appObj) {
                app = appObj;
                boolean auto = getIntent().getBooleanExtra("auto_start", false);
                // Versions compare as integers: a server version of 120 against a build ver of 118
                // offers the update, while 118 or lower does not.
                if (appObj.version > getResources().getInteger(R.integer.ver)) {
                    if (auto)
                        update();
                    else
                        choose();
                } else if (auto)
                    finish();
                else
                    DialogTools.alert(getString(R.string.updateApp), getString(R.string.app_update_none), (dialog, which) -> finish());
            }

            @Override
            public void onError(int code, Message msg) {
                failed();
            }
        });
    }

    /**
     * 0 updates here, 1 opens the store page, the last entry cancels.
     */
    private void choose() {
        NetworkConnectionErrorDialog dlg = new NetworkConnectionErrorDialog(this);
        // Backing out of the dialog closes the activity too.
        dlg.setOnCancelListener(dialog -> finish());
        dlg.needUpdate(app.version, result -> {
            dlg.dismiss();
            // Any result other than 0 takes the store branch below.
            if (result == 0) {
                Metrics.event("self_update", 0);
                update();
            } else {
                Metrics.event("market_update", 0);
                try {
                    // Without an app for the market scheme the exception is only logged, and the
                    // activity finishes either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

    private void update() {
        app.update(status -> {
            // On failure the error alert's button finishes the activity.
            if (status)
                finish();
            else
                failed();
        });
    }

    private void failed() {
        DialogTools.alert(getString(R.string.title_error), getString(R.string.error_update), (dialog, which) -> finish());
    }
}
