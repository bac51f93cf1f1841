/*
 * Base for the app's activities. onCreate builds a UIController and a handler. onResume and
 * onPause report the session to the Umeng analytics agent. The toast and progress-dialog methods
 * forward to the UIController. Subclasses must call super.onCreate before using any of these
 * helpers, since mUiController is null until then.
 */
package com.cyvelix.moment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.cyvelix.moment.util.Util;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity{

	protected UIController mUiController;
	
	protected MyHandler mHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mUiController = new UIController(this);
		
		mHandler = new MyHandler();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // The Umeng app key and channel come from Util on every resume, and each resume is paired
	    // with the onPause report below.
	    MobclickAgent.onResume(this, Util.getUmengKey(this), Util.getChannel(this));
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void showToast(int msg) {
		mUiController.showToast(msg);
	}
	
	protected void showToast(String msg) {
		mUiController.showToast(msg);
	}
	
	public void showProgressDialog(boolean cancelable) {
		mUiController.showProgressDialog(cancelable);
	}
	
	public void showProgressDialog(int message, boolean cancelable) {
		mUiController.showProgressDialog(message, cancelable);
	}
	
	public void showProgressDialog(String message, boolean cancelable) {
		mUiController.showProgressDialog(message, cancelable);
	}
	
	public void dismissProgressDialog() {
		mUiController.dismissProgressDialog();
	}
	
	
	/**
	 * Passes every message on to the default Handler behaviour, so messages sent to this handler
	 * have no effect here.
	 */
	class MyHandler extends Handler {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
}
