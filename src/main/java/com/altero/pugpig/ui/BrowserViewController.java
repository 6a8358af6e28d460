package com.altero.pugpig.ui;

import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The app's in-app browser: a screen holding a web view, in which web pages open and their links
 * are followed. Links of other schemes (mailto:, tel:, the app's own) go to the app that handles
 * them. Back goes back through the pages, then closes the screen. PPBrowserHelper starts it and
 * calls loadURL.
 */
public class BrowserViewController extends ViewController
{
    protected WebView webView;
    private FrameLayout _view;

    @Override
    protected void loadView()
    {
        _view = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                String scheme = request.getUrl().getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                {
                    return false;
                }
                PPBrowserHelper.openURL(URLUtils.URLWithString(request.getUrl().toString()), true);
                return true;
            }
        });
        _view.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(_view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The screen's content, which holds the web view.
     */
    public FrameLayout view()
    {
        return _view;
    }

    public void setBackgroundColor(int color)
    {
        _view.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    public void loadURL(URL url)
    {
        webView.loadUrl(url.toExternalForm());
    }

    @Override
    public void onBackPressed()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void viewDidUnload()
    {
        super.viewDidUnload();
        webView.destroy();
    }
}
