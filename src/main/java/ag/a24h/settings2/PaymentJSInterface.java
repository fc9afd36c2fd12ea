/*
 * Bridges the payment page's JavaScript to a PaymentCard: the page reads the payment URL, flags
 * that it has started, and forwards submit, error, success and return events to the card object.
 */
package ag.a24h.settings2;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class PaymentJSInterface {

    private static final String TAG = PaymentJSInterface.class.getSimpleName();

    public interface PaymentCard {
        void submit();
        void error();
        void success();
        void callReturn();
    }

    private PaymentCard context;
    private String paymentUrl;
    /**
     * Set by the page through setStart; the fragment polls it to stop repeating its startPayment()
     * calls.
     */
    public boolean isStart;

    public PaymentJSInterface(PaymentCard context){
        this.context = context;
    }

    public void setPaymentUrl(String url){
        this.paymentUrl = url;
    }
    /**
     * These methods run on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    public void setStart(){
        this.isStart = true;
    }

    @JavascriptInterface
    public String getPaymentUrl(){
        return this.paymentUrl;
    }

    @JavascriptInterface
    public void submit() {
        this.context.submit();
    }

    @JavascriptInterface
    public void error() {
        this.context.error();
    }

    @JavascriptInterface
    public void success(){
        this.context.success();
    }

    @JavascriptInterface
    public void callReturn() {
        this.context.callReturn();
    }

    @JavascriptInterface
    public void log(String msg){
        Log.i(TAG, "JavaScript: " + msg);
    }

    /**
     * Only logs the name and always returns false.
     */
    @JavascriptInterface
    public boolean postMessage(String name, String message){
        Log.i(TAG, "JavaScript: postMessage" + name);
        return false;
    }


}
