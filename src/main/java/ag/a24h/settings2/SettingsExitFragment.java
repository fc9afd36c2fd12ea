/*
 * Settings page with two buttons. Exit logs the device out, and the disconnect button opens the
 * device list; a long press on it runs an update check that opens the self-update screen when the
 * check loads. Logout clears the stored token, device id and phone. It then closes at once when no
 * device is known, or first deletes the device on the server. While the fragment is attached, each
 * of these outcomes sets exit_app as the host activity's result and finishes it.
 */
package ag.a24h.settings2;

import ag.a24h.DeviceActivity;
import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.a24hApplication;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.models.App;
import ag.a24h.api.models.DeviceList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

public class SettingsExitFragment extends Base24hFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_exit, container, false);
        init();
        mMainView.findViewById(R.id.exit_button).setOnClickListener(view -> logout());
        mMainView.findViewById(R.id.disconnect_device).setOnClickListener(view -> {
            // Started through the host activity with request code 1, so the result arrives in the
            // host's onActivityResult.
            Intent intent = new Intent(getActivity(), DeviceActivity.class);
            intent.putExtra("settings", true);
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }
        });
        mMainView.findViewById(R.id.exit_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.disconnect_device).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        // Returning true consumes the long press, so the click listener does not also open the
        // device list.
        mMainView.findViewById(R.id.disconnect_device).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                selfUpdate();
                return true;
            }
        });

        return mMainView;
    }

    private void logout() {
        try {
            // Read before applicationLogout runs, so the branch below uses the device as it was
            // before that call.
            DeviceList device = Device.device;
            if (a24hApplication.getSelf() != null) {
                a24hApplication.getSelf().applicationLogout();
            }
            Metrics.event("logout", 0L);
            // Preferences are cleared before any server call, so the local logout holds even if
            // the delete fails.
            GlobalVar.GlobalVars().setPrefStr("token", "");
            GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
            GlobalVar.GlobalVars().setPrefStr("phone24h", "");

            // With no known device there is nothing to delete on the server, so the screen closes
            // right away.
            if (device == null) {
                if (getActivity() != null) {
                    getActivity().setResult(ActivityResult.exit_app.index());
                    getActivity().finish();
                }
            } else {
                device.delete(new DeviceList.loadDevice() {
                    @Override
                    public void onLoad(DeviceList device) {
                        // After a successful delete, the token and the three preferences are
                        // cleared again, and the application state is refreshed before the host
                        // closes.
                        Auth.setCurrentToken(null);
                        Log.i(TAG, "logout: " + device.id);

                        Log.i(TAG, "A24hWidget update:");
                        GlobalVar.GlobalVars().setPrefStr("token", "");
                        GlobalVar.GlobalVars().setPrefStr("device_id_24h", "");
                        GlobalVar.GlobalVars().setPrefStr("phone24h", "");
                        GlobalVar.GlobalVars().app().updateApplication();
                        if (getActivity() != null) {
                            Toasty.info(getActivity(), getResources().getString(R.string.device_logout), Toast.LENGTH_LONG).show();
                            getActivity().setResult(ActivityResult.exit_app.index());
                            getActivity().finish();
                        }
                        // Runs even when the fragment is already detached, after the host has been
                        // finished.
                        GlobalVar.GlobalVars().app().onExitApp();
                    }

                    @Override
                    public void onError(int msg, Message error) {
                        // A failed delete still completes the local logout: the token is dropped,
                        // onExitApp runs, and the host returns exit_app.
                        Auth.setCurrentToken(null);
                        Log.i(TAG, "delete:" + msg);
                        GlobalVar.GlobalVars().app().onExitApp();
                        if (getActivity() != null) {
                            getActivity().setResult(ActivityResult.exit_app.index());
                            getActivity().finish();
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            // Any RuntimeException in the logout steps is only printed, and the screen stays open.
            e.printStackTrace();
        }
    }

    private void selfUpdateStart() {
        if (getActivity() != null) {
            // Uses the fragment's own startActivityForResult, so the result with request code 1
            // goes to this fragment.
            startActivityForResult(new Intent(getActivity(), SelfUpdateActivity.class), 1);
        }
    }

    private void selfUpdate() {
        // A loaded check starts the update without looking at the returned App. An error shows an
        // alert only while the fragment is attached.
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App event) {
                if (getActivity() == null) {
                    return;
                }
                selfUpdateStart();
            }

            @Override
            public void onError(int msg, Message error) {
                if (getActivity() != null) {
                    DialogTools.alert(getString(R.string.updateApp),
                            getString(R.string.error_update), null);
                }
            }
        });
    }
}
