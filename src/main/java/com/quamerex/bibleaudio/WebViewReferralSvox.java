package com.quamerex.bibleaudio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Written for this build from its caller (SampleAndReferral): shows the Svox referral page.
 */
public class WebViewReferralSvox extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_referral);
        WebView webView = (WebView) findViewById(R.id.webview_referral);
        webView.loadUrl(getString(R.string.referral_page_svox));
    }
}
