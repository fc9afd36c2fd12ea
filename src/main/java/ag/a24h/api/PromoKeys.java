/*
 * Handles promo keys. check posts a key to users/self/promokeys/check and returns whether it
 * passes and whether confirmation text must be shown, and active posts it to users/self/promokeys
 * and returns the activation details. startGuestPayment shows a delayed confirmation dialog that
 * offers a guest the chance to register. If the guest accepts, it starts the login activity with a
 * channel URI. The choice is reported through the callback and through Metrics events.
 */
package ag.a24h.api;

import ag.a24h.Login2Activity;
import ag.a24h.PlayActivity;
import ag.a24h.R;
import ag.a24h.api.models.Channel;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PromoKeys extends DataObject {

    @SerializedName("id")
    public int id;

    @SerializedName("key")
    public String key;

    /**
     * Parse errors are reported as code -1 with a null Message, so listeners must accept a null
     * error here, unlike loaders that build a Message.
     */
    public static void check(String key, final PromoKeysCheckResult.Result loader) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);
        DataSource.post(new String[]{"users", "self", "promokeys", "check"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    PromoKeysCheckResult data = new com.google.gson.Gson().fromJson(response, PromoKeysCheckResult.class);
                    if (loader != null) loader.onLoad(data);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null) loader.onError(code, error);
            }
        }, params);
    }

    /**
     * Activates the key and follows the same error convention as check, with -1 and a null Message
     * on bad JSON.
     */
    public static void active(String key, final PromoKeysResult.Result loader) {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", key);

        DataSource.post(new String[]{"users", "self", "promokeys"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                try {
                    PromoKeysResult data = new com.google.gson.Gson().fromJson(response, PromoKeysResult.class);
                    if (loader != null) loader.onLoad(data);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, null);
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (loader != null) loader.onError(code, error);
            }
        }, params);
    }

    public static class PromoKeysCheckResult extends DataObject {

        public interface Result extends ResponseObject.LoaderResult {
            void onLoad(PromoKeysCheckResult data);
        }

        @SerializedName("check")
        public boolean check;

        @SerializedName("is_need_confirm")
        public boolean is_need_confirm;

        @SerializedName("confirmation_text")
        public String confirmation_text;

    }

    /**
     * Same shape as PromoKeysCheckResult.Result; check and active take the nested interfaces
     * instead of this one.
     */
    public interface Result extends ResponseObject.LoaderResult {
        void onLoad(PromoKeysCheckResult data);
    }

    /**
     * Dismisses any open dialog first, then waits 500 ms on a Handler before showing the
     * confirmation. The Handler is bound to the calling thread's Looper, so the calling thread
     * must have one. The callback receives 1 when the guest accepts and 0 when the guest declines
     * or cancels.
     */
    public static void startGuestPayment(String cost, long channel, DialogInterface.OnClickListener callback) {
        final long id = channel;
        if (DialogTools.getAlertDialog() != null) DialogTools.getAlertDialog().dismiss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Metrics.event("guest_promo_key_register", channel);
                DialogTools.confirm(WinTools.getString(R.string.enter_title), cost, WinTools.getString(R.string.enter_message_no), WinTools.getString(R.string.enter_message_ok), (DialogInterface dialog, int response) -> {
                    final Activity activity = DialogTools.getActivity();
                    if (activity instanceof EventsActivity) ((EventsActivity) activity).restoreView();

                    // Only response 0 takes the register branch; any other value counts as
                    // declining.
                    if (response == 0) {
                        callback.onClick(dialog,1);
                        Metrics.event("guest_promo_key_register_start", id);
                        // Prefers the class of a running Login2Activity instance, which may be a
                        // subclass, over the base class.
                        Class cl = Login2Activity.class;
                        if (Login2Activity.self != null) {
                            cl = Login2Activity.self.getClass();
                        }
                        Intent intent = new Intent(DialogTools.getActivity(), cl);
                        intent.putExtra("quickPay", true);
                        intent.putExtra("enter_phone", true);
                        intent.setAction("CHANNEL");
                        intent.setData(Uri.parse("content://" + GlobalVar.GlobalVars().app().getPackageName() + "/channel/" + id));
                        DialogTools.getActivity().startActivityForResult(intent, 100);
                    } else {callback.onClick(dialog,0);
                        Metrics.event("guest_promo_key_register_no", id);}
                });

                // Casts the dialog's activity to EventsActivity without a check, so this path
                // expects that activity type. The cancel listener is attached only when
                // alertDialog holds a dialog.
                final EventsActivity ea = (EventsActivity) DialogTools.getActivity();
                if (ea.alertDialog != null) {
                    ((AlertDialog) ea.alertDialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                           callback.onClick(dialog,0);
                            Metrics.event("guest_promo_key_cancel", id);
                            // On cancel, a PlayActivity with no current channel is closed, since
                            // there is nothing to play.
                            if (WinTools.CurrentActivity() instanceof PlayActivity && Channel.current == null)
                                WinTools.CurrentActivity().finish();
                        }
                    });
                }

            }
        }, 500);
    }

    /**
     * Activation reply containing the activated key, the activation time as a string, a
     * description and the ids of the subscriptions.
     */
    public static class PromoKeysResult extends DataObject {

        public interface Result extends ResponseObject.LoaderResult {
            void onLoad(PromoKeysResult data);
        }

        @SerializedName("promo_key")
        public PromoKeys promo_key;

        @SerializedName("activated_at")
        public String activated_at;

        @SerializedName("description")
        public String description;

        @SerializedName("subscriptions")
        public Integer[] subscriptions;
    }
}
