/*
 * Shows a settings page as themed HTML inside a WebView. init splits the fragment's item id on
 * underscores into a type and an index and builds an asset name such as "about_0.html". It prefers
 * that file from the dynamic bundle and otherwise falls back to the packaged asset. loadWebView
 * then reads the file, styles it with the current theme and loads it, sending tapped links to the
 * browser helper. onDestroyView blanks, detaches and destroys the WebView.
 */
package com.altero.pugpig.products.settings.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsWebContentFragment extends BaseFragment
{
	private WebView webView;
	
	@Override
	protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
		
		// The type is the first part and the index is the third. "help_x_3" gives "help_3.html",
		// and "about" gives "about_0.html". A third part that is not numeric makes Integer.valueOf
		// throw NumberFormatException.
		String [] parts = mItemId.split("_");
		int index = 0;
		if(parts.length > 2)
		{
			index = Integer.valueOf(parts[2]);
		}
		String type = "";
		if(parts.length > 0)
		{
			type = parts[0];
		}
		
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.settings_webcontent, container, false);
		
		String assetFileName = PPStringUtils.machineFormat("%s_%d.html", type, index);
		String fullFileName = PPDynamicBundleManager.pathForResource("assets/" + assetFileName);

		// A null path means the bundle has no copy, so the page loads the file packaged under
		// android_asset instead.
		if(fullFileName != null)
		{
			loadWebView(rootView, "file://" + fullFileName);
		}
		else
		{
			loadWebView(rootView, "file:///android_asset/" + assetFileName);
		}
		
		return rootView;
		
	}

	private void loadWebView(View rootView, String urlString) {
		webView = (WebView) rootView.findViewById(R.id.webView);
		webView.setBackgroundColor(0x00000000);
		// On API N and later the WebResourceRequest overload handles the link, and the String
		// overload returns false. On older versions only the String overload does the work.
		// Returning true stops the WebView from loading the link itself.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			@TargetApi(Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrl(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					return handleUrl(url);
				} else {
					return false;
				}
			}

			// Returns whatever openURL reports. A malformed URL is logged and returns false, which
			// leaves the WebView to load it.
			private boolean handleUrl(String url) {
				boolean handled = false;
				try {
					URL link = new URL(url);
					handled = PPBrowserHelper.openURL(link);
				} catch (MalformedURLException e) {
					PPLog.Log("ERROR! Invalid URL - %s" ,url);
				}
				return handled;
			}
		});

		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		try
		{
			PPTheme.currentTheme();
			URL url = new URL(urlString);
			// The file URL itself is the base, so relative images and links in the page resolve
			// against the file's folder.
			String baseURL = url.toString();
			StringBuilder html = StringUtils.mutableStringWithContentsOfURL(url);
			if(html != null)
			{
				html = PPTheme.styleHtmlString(html, "Settings");
			}
			else
			{
				// If the file can't be read, a white box naming the missing path is shown in its
				// place.
				html = new StringBuilder(PPStringUtils.machineFormat("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>", urlString));
			}

			// A null mime type makes the WebView treat the data as text/html. Loading data rather
			// than the URL is what lets the themed HTML replace the raw file.
			webView.loadDataWithBaseURL(baseURL, html.toString(), null, null, null);
		}
		catch(MalformedURLException e)
		{
			PPLog.Log("ERROR: Settings url malformed: %s", urlString);
			return;
		}

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		cleanUpWebView();
	}
	
	private void cleanUpWebView()
	{
		if(webView != null)
		{
			// The page is blanked before the view is removed and destroyed. Note that
			// removeAllViews clears every child of the parent, not only the WebView. Setting the
			// field to null makes a repeated call do nothing.
			webView.loadUrl("about:blank");
			ViewGroup parent = (ViewGroup)webView.getParent();
			parent.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}
}
