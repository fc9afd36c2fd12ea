/*
 * Loads the current network's document into a WebView. The URL comes from url(), which subclasses
 * override to show another document of the same network, with the same layout and loading.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the network's user agreement page; the terms and privacy pages only change the URL.
 */
public class SettingsAgreementFragment extends Base24hFragment {

    public SettingsAgreementFragment() {
    }

    /**
     * Hook for subclasses; the default returns the agreement address.
     */
    protected String url(Users.Network network) {
        return network.agreement;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_document, container, false);
        init();
        WebView webView = mMainView.findViewById(R.id.webView);
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Without a network or a URL, the WebView stays blank.
        String url = Users.network == null ? null : url(Users.network);
        if (url != null && !url.isEmpty())
            webView.loadUrl(url);
        webView.requestFocus();
        return mMainView;
    }
}
