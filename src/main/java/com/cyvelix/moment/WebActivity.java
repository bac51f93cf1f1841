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
import java.util.ArrayList;

public class WebActivity extends BaseActivity implements View.OnClickListener {
    private int mType;
    private WebView mWebView;
    private String mTitle;
    private String mUrl;
    private String mData;
    private TextView tvTitle;
    public static final int URL_TYPE_NEWS = 2;
    private ArrayList<String> mImageList;
    UMSocialService mController;
    /**
     * Container from layout_video handed to CustomWebChromeClient together with the WebView.
     */
    public ViewGroup mWebCustomView;

    /**
     * Wraps the single image in a one-element list; a null image gives a list holding one null
     * entry.
     */
    public static void actionWebActivity(Context context, int type, String title, String url, String data,
            String image) {
        ArrayList<String> images = new ArrayList<String>();
        images.add(image);
        actionWebActivity(context, type, title, url, data, images);
    }

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static void actionWebActivity(Context context, int type, String title, String url, String data,
            ArrayList<String> images) {
        Intent sIntent = new Intent(context, WebActivity.class);
        sIntent.putExtra("type", type);
        sIntent.putExtra("title", title);
        sIntent.putExtra("url", url);
        sIntent.putExtra("data", data);
        sIntent.putStringArrayListExtra("images", images);
        context.startActivity(sIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_web);
        // Falls back to 1 when the caller gave no type.
        mType = getIntent().getIntExtra("type", 1);
        mTitle = getIntent().getStringExtra("title");
        mUrl = getIntent().getStringExtra("url");
        mData = getIntent().getStringExtra("data");
        mImageList = getIntent().getStringArrayListExtra("images");
        findViewById(R.id.iv_share).setOnClickListener(this);
        mWebCustomView = (ViewGroup) findViewById(R.id.layout_video);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setOnClickListener(this);
        if (!TextUtils.isEmpty(mTitle))
            tvTitle.setText(mTitle);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new CustomWebViewClient(WebActivity.this));
        mWebView.setWebChromeClient(new CustomWebChromeClient(mWebView, mWebCustomView));
        // The url takes priority; data is shown only when url is null or empty.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            // formatHtml turns null data into "", so the replace below never runs on null.
            mData = formatHtml(mData);
            // Example: "<img src=a>" becomes "<img style="width:100%;" src=a>", so images fit the
            // screen width.
            mData = mData.replace("<img", "<img style=\"width:100%;\"");
            // Relative links and images in the inline data resolve against the portal host, as
            // NewInfo's image paths do.
            mWebView.loadDataWithBaseURL(Util.getPortalUrl() + "/", "<div style=\"width:100%;\">" + mData + "</div>",
                    "text/html", "utf-8", null);
        }

        // Obtained after loading starts; shareUrl and onActivityResult both depend on it being set
        // here.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    }

    /**
     * The constructor casts its argument, so it must be given a WebActivity or a
     * ClassCastException is thrown.
     */
    public class CustomWebViewClient extends WebViewClient {

        private static final String TAG = "CustomWebViewClient";

        private WebActivity mActivity;

        public CustomWebViewClient(Activity activity) {
            mActivity = (WebActivity) activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading url=" + url);
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            if (url.contains("://")) {
                if (!url.startsWith("http://")) {
                    return Util.openUrl(mActivity, url);
                }
            } else {
                url = "http://" + url;
            }
            if (isYoukuVideo(url)) {
                openYoukuVideo(view, url);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        private boolean isYoukuVideo(String url) {
            // All parts must hold: one of the two host keywords and ".swf" somewhere in the URL.
            return url != null && (url.contains("youku") || url.contains("tudou")) && url.contains(".swf");
        }

        private void openYoukuVideo(WebView view, String url) {
            if (url == null) {
                return;
            }
            String videoId = "";
            String embedid = "";
            // With no "?", indexOf gives -1 and substring(0) keeps the whole URL, so it is still
            // split on "&".
            String[] params = url.substring(url.indexOf("?") + 1).split("&");
            if (null != params && 0 != params.length) {
                for (String param : params) {
                    // A parameter with no value, or no "=", gives an empty id.
                    if (param.startsWith("VideoIDS")) {
                        videoId = param.contains("=") ? param.substring(param.indexOf("=") + 1) : "";
                    } else if (param.startsWith("embedid")) {
                        embedid = param.contains("=") ? param.substring(param.indexOf("=") + 1) : "";
                    }
                }
            }
            if (videoId == null || embedid == null) {
                return;
            }
            String html = null;
            // The asset template holds three parts separated by "%s" placeholders.
            String[] strs = getYoukuVideoBaseData(mActivity).split("%s");
            if (null != strs && 3 == strs.length) {
                // Both ids are HTML-escaped before being placed into the template.
                html = strs[0] + TextUtils.htmlEncode(videoId) + strs[1] + TextUtils.htmlEncode(embedid) + strs[2];
            } else {
                return;
            }
            // The page is resolved against the player's script host so its relative references
            // load from there.
            view.loadDataWithBaseURL("http://player.youku.com/jsapi", html, "text/html", "utf-8", null);
        }

        /**
         * Joins the asset's lines with no separators; if opening or reading fails, the error is
         * logged and whatever was read so far, possibly "", is returned.
         */
        private String getYoukuVideoBaseData(Context context) {
            StringBuffer buffer = new StringBuffer();
            InputStream is = null;
            BufferedReader sReader = null;
            try {
                is = context.getAssets().open("video_youku_base.html");
                sReader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = sReader.readLine()) != null) {
                    buffer.append(line);
                }
            } catch (Exception ex) {
                Log.w(TAG, "getChannel", ex);
            } finally {
                try {
                    if (sReader != null) {
                        sReader.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception ex) {
                }
            }
            return buffer.toString();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted url=" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished url=" + url);
            onProgressFinished();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onProgressFinished();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling makes any page with a certificate error fail to load instead of
            // continuing.
            handler.cancel();
        }

        private void onProgressFinished() {
        }

    }

    @Override
    public void onClick(View v) {
        // A tap on the title closes the screen; the share icon opens the share panel.
        switch (v.getId()) {
            case R.id.tv_title:
                finish();
                break;
            case R.id.iv_share:
                shareUrl(mTitle, mUrl);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before Honeycomb, onPause is looked up by reflection; if that fails, the trace is
        // printed and pausing continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        } else {
            try {
                Method sMethod = mWebView.getClass().getMethod("onPause");
                sMethod.invoke(mWebView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Asks the loaded page to stop playback; this only has an effect if the page defines
        // pauseVideo.
        mWebView.loadUrl("javascript:pauseVideo()");
    }

    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and the field cleared, so nothing may use mWebView after this.
        mWebView.destroy();
        mWebView = null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share service picks a sign-in handler by request code; null means the result does
        // not belong to a share sign-in.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Returns "" for null. Paired "&nbsp;&nbsp;" is replaced before a single one, so
     * "&nbsp;&nbsp;&nbsp;" becomes a tab followed by a space.
     */
    public static String formatHtml(String content) {
        String result = "";
        if (content == null) {
            return "";
        } else {
            result = content;
            result = result.replace("&apos;", "\'");
            result = result.replaceAll("&amp;", "&");
            result = result.replace("&quot;", "\"");
            result = result.replace("&nbsp;&nbsp;", "\t");
            result = result.replace("&nbsp;", " ");
            result = result.replace("&lt;", "<");
            result = result.replaceAll("&gt;", ">");
        }
        return result;
    }

    private void shareUrl(String title, String url) {
        // The shared text is the page title and the video media is built from mUrl, which is null
        // or empty for pages shown from inline data; openShare then shows the platform chooser.
        mController.setShareContent(mTitle);
        mController.setAppWebSite(SHARE_MEDIA.RENREN, url);
        UMVideo umVideo = new UMVideo(mUrl);
        umVideo.setTitle(mTitle);
        mController.setShareMedia(umVideo);
        mController.openShare(this, false);
    }

}
