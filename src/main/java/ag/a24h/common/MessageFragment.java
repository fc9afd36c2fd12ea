/*
 * Shows a banner for info and error events that arrive through onEvent. Info uses the brown colour
 * and hides after three seconds. Errors use the red colour and stay until a matching hide event,
 * except errorInfo, which also auto-hides. The network and API error flags are static, so
 * isErrorNetwork and isErrorApi read them without an instance.
 */
package ag.a24h.common;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.common.models.JObject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageFragment extends Base24hFragment {
    /**
     * Shared across instances. It is set by showAlertError with the matching type and cleared only
     * by hideAlertError with that same type.
     */
    private static boolean errorApi;
    private static boolean errorNetworkSate;
    private TextView mMessageText;
    /**
     * Marks the current banner as auto-hideable. hideRunnable checks it, so an error shown during
     * the three-second wait stays up.
     */
    private boolean infoApi = false;
    private Handler infoHandler;
    private static final String error_color = "#cc0000";
    private static final String message_color = "#96610b";
    private final Runnable hideRunnable = () -> {
        if (infoApi)
            hideView();
    };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        mMainView = inflater.inflate( R.layout.fragment_message, container, false );
        // Stays hidden until the first message arrives.
        mMainView.setVisibility(View.INVISIBLE);
        mMessageText = (TextView) mMainView.findViewById( R.id.message ) ;
        init();
        return mMainView;
    }

    public View getMain() {
        return mMainView;
    }

    private void hideView() {
        mMessageText.setText(null);
        mMainView.setVisibility(View.INVISIBLE);
    }

    private void showView( String message ) {
        mMessageText.setText(message);
        mMainView.setVisibility(View.VISIBLE);
        mMainView.bringToFront();
        mMessageText.bringToFront();
    }

    public static boolean isErrorNetwork() {  return errorNetworkSate ; }

    public static boolean isErrorApi() {   return errorApi; }

    /**
     * A pending hide is removed before re-posting, so each new info message gets the full three
     * seconds. The Handler is created on first use.
     */
    private void initAutoHide() {
        if( infoHandler != null )
            infoHandler.removeCallbacks( hideRunnable );
        else
            infoHandler = new Handler();

        infoHandler.postDelayed( hideRunnable, 3 * 1000 ); // 3 seconds
    }

    @Override
    protected void onEvent(String action, long type, Intent intent) {
        super.onEvent(action, type, intent);
        JObject object = (JObject) intent.getSerializableExtra("obj");

        switch (action) {
            case "showAlertInfo":
                mMainView.findViewById( R.id.backGround ).setBackgroundColor(Color.parseColor( message_color ));
                infoApi = true;

                // Without an error part the text stays unchanged, but the colour still switches
                // and the auto-hide is still scheduled.
                if (object instanceof Message && ((Message) object).error != null) {
                    String message = ((Message) object).error.message;
                    showView(message);
                }
                initAutoHide();
                break;

            case "showAlertError":
                infoApi = false;
                mMainView.findViewById( R.id.backGround ).setBackgroundColor(Color.parseColor( error_color ));

                if (type == Message.errorNetworkSate)
                    errorNetworkSate = true;

                if (type == Message.errorAPIConnect)
                    errorApi = true;

                if (object instanceof Message) {
                    Message errorRow = (Message) object;
                    if(errorRow.error != null) {
                        String message = errorRow.error.message;
                        showView(message);
                    }
                }

                // errorInfo is the only error type that also auto-hides.
                if(type==Message.errorInfo) {
                    infoApi = true;
                    initAutoHide();
                }
                mMainView.bringToFront();
                break;

            case "hideAlertError":
                // Network and API hides act only when their flag is set, while errorPlayback hides
                // unconditionally.
                if (type == Message.errorNetworkSate && errorNetworkSate) {
                    errorNetworkSate = false;
                    hideView();
                }
                if (type == Message.errorPlayback)
                    hideView();
                if (type == Message.errorAPIConnect && errorApi) {
                    errorApi = false;
                    hideView();
                }
                break;

            default:
                break;
        }
    }
}
