/*
 * Opens a full-screen WebView on the initial screen's web registration URL. When the intent
 * carries a cloud account, the account's authority is added as the "account" query parameter.
 * JavaScript is enabled for the page.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.deeplink.entity.CloudAccount;

/** The initial screen's web registration page, with the intent's cloud account as query "account". */
public class WebRegistrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri.Builder url = Uri.parse(CloudphoneApplication.instance().getInitialScreen().webRegistrationUrl).buildUpon();
        // This extra key is the same string DeeplinkActivity uses for its cloud-account extra;
        // only getAuthority() goes into the URL, so the password is never sent.
        CloudAccount account = getIntent().getParcelableExtra("cz.dorvezo.softphone.ROUTER_CLOUD_ACCOUNT");
        if (account != null) {
            url.appendQueryParameter("account", account.getAuthority());
        }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With its own WebViewClient set, the WebView loads followed links itself instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url.build().toString());
    }
}
