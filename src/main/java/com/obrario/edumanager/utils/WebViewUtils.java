/*
 * Prepares a WebView for the app's pages: each initializer turns on JavaScript, installs a
 * MyWebViewClient and exposes jsHandler to page scripts as "ClientApp". The plain variants make
 * the view use cached content when it is there and go to the network only otherwise, while the
 * NoCache variants keep the default cache mode. Variants that take a WebViewClientHandler have
 * MyWebViewClient pass page-finished and resource-load events to it after WebViewClient's own
 * handling.
 */
package com.obrario.edumanager.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewUtils {
	
	public static WebView initWebView(WebView webView, Object jsHandler) {
		webView.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Pages see ClientApp only after the next load, so this must run before loadUrl for the
        // first page to get it.
        webView.addJavascriptInterface(jsHandler, "ClientApp");
        return webView;
	}
	
	public static WebView initWebView(WebView webView, Object jsHandler, WebViewClientHandler handler) {
		MyWebViewClient myWebViewClient = new MyWebViewClient();
        myWebViewClient.setHandler(handler);
		webView.setWebViewClient(myWebViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.addJavascriptInterface(jsHandler, "ClientApp");
        return webView;
	}
	
	public static WebView initWebViewNoCache(WebView webView, Object jsHandler) {
		webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsHandler, "ClientApp");
        return webView;
	}
	
	public static WebView initWebViewNoCache(WebView webView, Object jsHandler, WebViewClientHandler handler) {
		MyWebViewClient myWebViewClient = new MyWebViewClient();
        myWebViewClient.setHandler(handler);
		webView.setWebViewClient(myWebViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsHandler, "ClientApp");
        return webView;
	}

	public static class MyWebViewClient extends WebViewClient {
		
		private WebViewClientHandler handler;

		public WebViewClientHandler getHandler() {
			return handler;
		}

		public void setHandler(WebViewClientHandler handler) {
			this.handler = handler;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(handler != null) {
				handler.onPageFinished(view, url);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if(handler != null) {
				handler.onLoadResource(view, url);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// ClientApp 只给当前站点的页面：别的站点交给浏览器，不在本视图里打开
			Uri uri = Uri.parse(url);
			// Hosts are compared exactly, so a subdomain counts as another site. If the view has
			// no URL yet, String.valueOf yields "null", whose host is null, so only URLs without a
			// host, such as mailto: ones, stay in the view.
			if (TextUtils.equals(uri.getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost())) {
				return false;
			}
			try {
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				// 没有能打开它的应用
			}
			// Returns true even when no app could take the URL, so the view never loads an outside
			// link itself.
			return true;
		}
		
	} 
	
	public interface WebViewClientHandler {
		public void onLoadResource(WebView view, String url);
		public void onPageFinished(WebView view, String url);
	}
}
