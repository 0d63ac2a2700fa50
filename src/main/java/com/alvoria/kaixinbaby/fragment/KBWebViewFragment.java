/*
 * Shows a web page in a pushed fragment. The show methods pack a URL, an optional IWebView
 * delegate and a title into a map that becomes the fragment's input. initUI unpacks that map,
 * loads the URL and wires up the WebView. The delegate decides for each link whether the WebView
 * loads it. Both back paths step through the page history before the fragment is left.
 */
package com.alvoria.kaixinbaby.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.activity.IKFragment;
import com.alvoria.sdk.utils.LogUtil;
import com.alvoria.sdk.utils.Utils;
import com.overtake.base.OTFragmentActivity;

import java.util.HashMap;

public class KBWebViewFragment extends IKFragment{
	/**
	 * Returning true stops the WebView from loading urlStr itself; false lets it load as usual.
	 */
	public interface IWebView {
		public boolean shouldOverrideUrl(KBWebViewFragment kbWebViewFragment, WebView view, String urlStr);
	}
	
	private IWebView delegate;

	public static void show(OTFragmentActivity context, String url){
		show(context, url, null, "");
	}
	public static void show(OTFragmentActivity context, String url, final String title){
		show(context, url, null, title);
	}
	public static void show(OTFragmentActivity context, String url, IWebView delegate, final String title){
		// These keys ("delegate", "title", "url") must match the ones initUI reads back from
		// mDataIn.
		HashMap<String, Object> maps = new HashMap<String, Object>();
		maps.put("delegate", delegate);
		maps.put("title", title);
		maps.put("url", url);
		context.pushFragmentToPushStack(KBWebViewFragment.class, maps, true);
	}
	
	@Override
	protected void initialize(ViewGroup viewGroup) {
		initUI(viewGroup);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.webview_fragment;
	}
	
	private WebView webView;
	private void initUI(ViewGroup viewGroup){
		
		// The listener reads webView only when it is clicked, and initUI assigns webView below.
		setDefaultBackStackButton(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}else{
					popTopFragment();
				}
			}
		});
		
		webView = (WebView) viewGroup.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtil.i(this, url);
				boolean override = false;
				// With no delegate this returns false, so every link loads in this same WebView.
				if (null != delegate) {
					override = delegate.shouldOverrideUrl(KBWebViewFragment.this, view, url);
					LogUtil.i(this, "" + override);
				}
				return override;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after each page load, so the page's own title replaces any title passed to
				// show.
				setTitle(webView.getTitle());
			}
		});
		
		if (null != mDataIn && mDataIn instanceof HashMap<?, ?>) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> maps = (HashMap<String, Object>)mDataIn;
			if (null != maps && maps.containsKey("url")) {
				String url = (String) maps.get("url");
				LogUtil.i(this, url);
				// The delegate is only read when the map has a url key.
				delegate = (IWebView) maps.get("delegate");
				if (null != url) {
					webView.loadUrl(url);
				}
			}
			
			if (maps.containsKey("title")) {
				final String title = String.valueOf(maps.get("title"));
				if (!Utils.isNullOrEmpty(title)) {
					setTitle(title);
				}
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns false after stepping back one page, and true when there is no history to go back
		// through.
		if (webView.canGoBack()) {
			webView.goBack();
			return false;
		}else{
			return true;
		}		
	}
	
	@Override
	public void onDetach(){
		webView.stopLoading();
		// After loading stops, the WebView is pointed at a local asset URL before the fragment
		// detaches.
		webView.loadUrl("file:///android_asset/nonexistent.html");
		
		super.onDetach();
	}
}
