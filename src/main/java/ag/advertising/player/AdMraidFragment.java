/*
 * Ad player variant that renders an MRAID creative in a WebView instead of playing video.
 * onCreateView inflates the layout, runs the base init, configures the WebView and starts
 * playMRAID. playMRAID fetches the creative from the media file URL through XMLTransport, hands
 * the text to the JavaScript bridge, then loads a bundled HTML page. Pause, resume and stop do
 * nothing, and the skip and payment controls are kept hidden.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Channel;
import ag.advertising.MraidWebInterface;
import ag.advertising.models.XMLVastModels;
import ag.advertising.utils.XMLTransport;
import ag.common.data.ResponseObject;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdMraidFragment extends AdPlayerFragment {
    protected final static String TAG = "AdMraidFragment";

    private WebView webView;
    private MraidWebInterface mraidWeb;

    /**
     * Arguments go into the fragment Bundle so they survive recreation; the base onCreate reads
     * them back under the same keys.
     */
    public static AdMraidFragment newInstance(XMLVastModels.MediaFile url, Channel.QuickPackets[] packets, boolean allowDisable) {
        AdMraidFragment fragment = new AdMraidFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_URL, url);
        args.putSerializable(ARG_PACKETS, packets);
        args.putBoolean(ARG_ALLOW_DISABLE, allowDisable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_mraid, container, false);
        init();
        initWeb();
        playMRAID();
        return mMainView;
    }

    @Override
    void play() {
        playMRAID();
    }

    @Override
    void pause() {

    }

    @Override
    void resume() {

    }

    @Override
    void stop() {
    }

    private void initWeb() {
        webView = mMainView.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge that playMRAID registers.
        webSettings.setJavaScriptEnabled(true); // enable javascript
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDatabaseEnabled(true);

        // Lets the creative start media without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(true);

        webView.setBackgroundColor(getResources().getColor(R.color.activeColor));
        webView.setPadding(0, 0, 0, 0);
        webView.setInitialScale(getScale());
    }

    /**
     * Returns the initial scale as a percentage of a layout 1280 pixels wide: a 1920-pixel display
     * gives (1920/1280)*100 = 150, and a 1280-pixel display gives 100. Without a window manager it
     * returns 1280 directly.
     */
    private int getScale() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return 1280;
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        Log.i(TAG, "width:" + width);
        double val = width;
        return (int) ((val / 1280) * 100);

    }

    @Override
    public void setAllowDisable(boolean allow) {
        super.setAllowDisable(allow);
        // The base stores the new flag, but for MRAID the controls are hidden again straight away.
        disableControls();
    }

    /**
     * There is a file to be loaded as the passed uri
     */
    private void playMRAID() {
        disableControls();
        // The media file's text is the URL of the creative document.
        final Uri uri = Uri.parse(mediaFile.getValue());
        mraidWeb = new MraidWebInterface(getContext(), uri.toString());
        // Registered before any page loads, under the script name android.
        webView.addJavascriptInterface(mraidWeb, "android");
        webView.setBackgroundColor(0x00000000);
        // Focus is requested 100 ms later through a Handler on the current thread's looper, not
        // inline.
        new Handler().postDelayed(() ->
                        webView.requestFocus()
                , 100);

        XMLTransport.getInstance().api(uri.toString(), new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                // The bridge receives the data before the asset page load starts.
                mraidWeb.setData(data);
                webView.loadUrl("file:///android_asset/html/advertising.html");
            }

            @Override
            public void onError(int error, Message msg) {
                // A failed load reports ad_error with id 0, and the WebView stays without a page.
                AdMraidFragment.this.action("ad_error", 0);
            }
        });
        Log.i(TAG, "htmlVideoUri:" + uri.toString());
    }

    @Override
    protected void onEvent(String action, long Id, Intent intent) {
        // Base handling runs first, so stop, pause, timer and allow_disable events still reach the
        // base switch. allow_disable ends in the override above that hides the controls.
        super.onEvent(action, Id, intent);
        switch (action) {
            case "ad_skip_coll_start":
                action("ad_skip_coll", 0);
                break;
        }
    }
}
