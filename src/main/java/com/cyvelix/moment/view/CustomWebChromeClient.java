/*
 * Shows a WebView's full-screen custom view inside a given parent container and removes it again.
 * The parent is made visible when a view is added and invisible when it is removed.
 * onShowCustomView and onHideCustomView share the current view and its callback. The MediaPlayer
 * listener methods do nothing.
 */
package com.cyvelix.moment.view;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private WebView mWebView;
    private ViewGroup mCustomViewParent;
    private View myView = null;
    /**
     * Non-null only while a custom view is shown; onShowCustomView uses it to choose between
     * dismissing and showing.
     */
    private CustomViewCallback myCallback = null;

    public CustomWebChromeClient(WebView mWebView, ViewGroup mCustomViewParent) {
        this.mWebView = mWebView;
        this.mCustomViewParent = mCustomViewParent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false means the player does not treat the error as handled and goes on to call
        // its completion listener.
        return false;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A custom view is already showing: dismiss it instead of showing the new one
        try {
            if (this.myCallback != null) {
                this.myCallback.onCustomViewHidden();
                mCustomViewParent.removeView(myView);
                mCustomViewParent.setVisibility(View.INVISIBLE);
                myView = null;
                this.myCallback = null;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The parent is shown before the view is added, and both fields are stored so
        // onHideCustomView can undo this.
        mCustomViewParent.setVisibility(View.VISIBLE);
        mCustomViewParent.addView(view);
        myView = view;
        myCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        // With no view shown there is nothing to remove, so repeated hide calls do nothing.
        if (myView != null) {

            try {
                if (this.myCallback != null) {
                    this.myCallback.onCustomViewHidden();
                    this.myCallback = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Removal runs outside the try, so the view is detached even if the callback throws.
            mCustomViewParent.removeView(myView);
            mCustomViewParent.setVisibility(View.INVISIBLE);
            myView = null;
        }
    }
}
