/*
 * Plays a video page in a WebView, with a title that closes the screen and a share button. The
 * page URL and title arrive as intent extras; CustomWebViewClient decides how each navigation is
 * handled and sends some .swf player links to a local HTML template instead. onPause pauses the
 * WebView and calls the page's pauseVideo script, and onDestroy destroys the WebView. Sharing goes
 * through the Umeng social service created in onCreate, and its sign-on results come back through
 * onActivityResult.
 */
package com.cyvelix.moment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyvelix.moment.util.Util;
import com.cyvelix.moment.view.CustomWebChromeClient;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener {
	private String mUrl;
	
	private String mTitle;
	private WebView mWebView;
	
	public ViewGroup mWebCustomView;
	private TextView tvTitle;
	
	UMSocialService mController;
	
	public static void actionVideoPlayerActivity(Context context, String title, String url) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.layout_activity_web);
		mTitle = getIntent().getStringExtra("title");
		mUrl = getIntent().getStringExtra("url");
		
		findViewById(R.id.iv_share).setOnClickListener(this);
		
		mWebCustomView = (ViewGroup)findViewById(R.id.layout_video);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		
		if (!TextUtils.isEmpty(mTitle)) {
			tvTitle.setText(mTitle);
		}
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(new CustomWebViewClient(this));
		mWebView.setWebChromeClient(new CustomWebChromeClient(mWebView, mWebCustomView));
		mWebView.setBackgroundColor(getResources().getColor(R.color.black));

		if (!TextUtils.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		}
		
		// Used later by shareUrl and onActivityResult.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tv_title:
			finish();
			break;
			
		case R.id.iv_share:
			shareUrl(mTitle, mUrl);
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.onPause();
		} else {
			// WebView.onPause is hidden before API 11, call it through reflection
			try {
				Method method = mWebView.getClass().getMethod("onPause");
				method.invoke(mWebView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Runs after the WebView is paused and calls a pauseVideo function defined by the loaded
		// page.
		mWebView.loadUrl("javascript:pauseVideo()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The field is nulled after destroy, so the WebView is not used past this point.
		mWebView.destroy();
		mWebView = null;
	}

	@Override
	protected void onActivityResult(int requestCode, 
				int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Looks up the sharing service's sign-on handler for this request code; null means the
		// result did not come from it.
		UMSsoHandler ssoHandler = mController.getConfig()
					.getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Null gives "". The order matters: "&amp;apos;" ends as "&apos;", not "'". A double &nbsp; is
	 * replaced before a single one, so "a&nbsp;&nbsp;&nbsp;b" gives a tab then a space.
	 */
	public static String formatHtml(String t) {
		String noAposString = "";
		if (t == null) {
			return noAposString;
		}
		noAposString = t.replace("&apos;", "'");
		String noAndString = noAposString.replaceAll("&amp;", "&");
		String noQuotString = noAndString.replace("&quot;", "\"");
		String noTabString = noQuotString.replace("&nbsp;&nbsp;", "\t");
		String noSpaceString = noTabString.replace("&nbsp;", " ");
		String noLtString = noSpaceString.replace("&lt;", "<");
		String gtHtmlString = noLtString.replaceAll("&gt;", ">");
		
		return gtHtmlString;
	}
	
	private void shareUrl(String title, String url) {
		mController.setShareContent(mTitle);
		mController.setAppWebSite(SHARE_MEDIA.RENREN, url);
		UMVideo umVideo = new UMVideo(mUrl);
		umVideo.setTitle(mTitle);
		mController.setShareMedia(umVideo);
		mController.openShare(this, false);
	}
	
	public class CustomWebViewClient extends WebViewClient {
		private VideoPlayerActivity mActivity;
		private static final String TAG = "CustomWebViewClient";
		public CustomWebViewClient(Activity activity) {
			mActivity = (VideoPlayerActivity)activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(TAG,
					"shouldOverrideUrlLoading url=" + url);
			boolean result = false;
			// An empty URL returns false, leaving the WebView to handle it itself.
			if (TextUtils.isEmpty(url)) {
				result = false;
			} else {
				if (url.contains("://")) {
					if (!url.startsWith("http://")) {
						return Util.openUrl(mActivity, url);
					}
				} else {
					url = "http://" + url;
				}
				
				if (isYoukuVideo(url)) {
					openYoukuVideo(view, url);
					result = true;
				} else {
					// Loads in the same view and returns true, so the WebView does not load the
					// URL a second time.
					view.loadUrl(url);
					result = true;
				}
			}
			
			return result;
		}
        
		private boolean isYoukuVideo(String url) {
			// Needs ".swf" plus one of the two host words anywhere in the URL.
			if (url != null && (url.contains("youku") || url.contains("tudou")) && url.contains(".swf")) { 
				return true;
			} else {
				return false;
			}
		}
		
		private void openYoukuVideo(WebView view, String url) {
			if (url != null) {
				// With no "?", indexOf gives -1, so the whole URL is split as parameters.
				String paramsString = url.substring(url.indexOf("?") + 1);
				String[] params = paramsString.split("&");
				String videoId = "";
				String embedid = "";
				for (String param : params) {
					// A parameter with no value, or no "=", gives an empty id.
					if (param.startsWith("VideoIDS")) {
						videoId = param.contains("=") ? param.substring(param.indexOf("=") + 1) : "";
					} else if (param.startsWith("embedid")) {
						embedid = param.contains("=") ? param.substring(param.indexOf("=") + 1) : "";
					}
				}
				if (videoId != null && embedid != null) {
					// The template needs exactly two %s markers: "a%sb%sc" splits into a, b and c.
					// A template ending in %s loses its trailing empty piece and nothing loads.
					String baseDataString = getYoukuVideoBaseData(mActivity);
					String[] strs = baseDataString.split("%s");
					if (strs != null && strs.length == 3) {
						// Both values are HTML-encoded, so quotes or angle brackets from the URL
						// cannot break the template's markup.
						String data = strs[0] + TextUtils.htmlEncode(videoId) + strs[1] + TextUtils.htmlEncode(embedid) + strs[2];
						// The base URL gives the page's relative references and scripts that
						// origin.
						view.loadDataWithBaseURL("http://player.youku.com/jsapi", data, "text/html", "utf-8", null);
					}
				}
			}
		}
		
		private String getYoukuVideoBaseData(Context context) {
			InputStream inputStream = null;
			BufferedReader reader = null;
			StringBuffer buffer = new StringBuffer();
			try {
				inputStream = context.getAssets().open("video_youku_base.html");
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				
				// readLine drops line ends, so the template is joined into one line.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
			} catch (Exception e) {
				// On a read failure the method returns whatever was read, possibly nothing. The
				// split then gives the wrong number of pieces and openYoukuVideo loads nothing.
				Log.w(TAG, "getChannel", e);
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					
				}
			}
			
			return buffer.toString();
		}

		private void onProgressFinished() {
		}

		@Override
		public void onPageFinished(WebView wv, String url) {
			Log.i(TAG, "onPageFinished url=" + url);
			onProgressFinished();
		}

		@Override
		public void onPageStarted(WebView wv, String url, Bitmap favicon) {
			Log.i(TAG, "onPageStarted url=" + url);
		}

		@Override
		public void onReceivedError(WebView wv, int errorCode,
				String description, String failingUrl) {
			onProgressFinished();
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load instead of going on.
			handler.cancel();
		}
	}
}
