/*
 * Gives an activity helpers for orientation, visible window size, toasts and a progress dialog
 * that counts how many times it is shown. Show and dismiss requests are posted as messages to
 * MyHandler, so dialog work runs on the handler's thread in the order requested. The handler
 * counts shows, creates the dialog only on the first, and closes it when dismisses bring the count
 * back to zero. A user cancel posts the same dismiss message.
 */
package com.cyvelix.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class UIController {
	private Activity mActivity;
	public MyHandler mHandler;
	private static final int MSG_SHOW_PROGRESS_DIALOG = 10001;
	/**
	 * The two message codes, 10001 and 10002, that MyHandler switches on.
	 */
	private static final int MSG_DISMISS_PROGRESS_DIALOG = MSG_SHOW_PROGRESS_DIALOG + 1;

	public UIController(Activity activity) {
		mActivity = activity;
		mHandler = new MyHandler(mActivity);
	}

	public boolean isPort() {
		Configuration sConfiguration = mActivity.getResources().getConfiguration();
		// Any orientation other than landscape, undefined included, counts as portrait.
		return sConfiguration.orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	protected int getWindowWidth() {
		// Measures the part of the window not covered by system decorations such as the status
		// bar.
		Rect outRect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		return outRect.width();
	}

	protected int getWindowHeight() {
		Rect outRect = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		return outRect.height();
	}

	public void showToast(int msg) {
		MyApplication.getInstance().showToast(msg);
	}

	public void showToast(String msg) {
		MyApplication.getInstance().showToast(msg);
	}

	public void showProgressDialog(boolean cancelable) {
		// A null message leaves the message text at the layout's default visibility.
		this.showProgressDialog(null, cancelable);
	}

	/**
	 * 显示进度对话框
	 * 
	 * @param message
	 *            ：对话框内容
	 * @param cancelable
	 *            ：是否可以取消
	 */
	public void showProgressDialog(int message, boolean cancelable) {
		this.showProgressDialog(mActivity.getString(message), cancelable);
	}

	/**
	 * 显示进度对话框
	 * 
	 * @param message
	 *            ：对话框内容
	 * @param cancelable
	 *            ：是否可以取消
	 */
	public void showProgressDialog(String message, boolean cancelable) {
		// Only a show still in the queue is replaced, so two quick calls before the handler runs
		// count once and one dismiss closes the dialog.
		mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
		Message msg = mHandler.obtainMessage(MSG_SHOW_PROGRESS_DIALOG);
		msg.getData().putString("message", message);
		msg.getData().putBoolean("cancelable", cancelable);
		mHandler.sendMessage(msg);
	}

	/*
	 * 关闭进度对话框
	 */
	public void dismissProgressDialog() {
		// Every dismiss is queued, so each one takes one show off the counter.
		Message msg = mHandler.obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
		mHandler.sendMessage(msg);
	}

	public class MyHandler extends Handler implements DialogInterface.OnCancelListener {
		private Dialog mProgressDialog;
		/**
		 * Number of handled shows minus dismisses; the dismiss branch keeps it from going below
		 * zero.
		 */
		private int mProgressDialogFlag = 0;
		private Activity mActivity;

		public MyHandler(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESS_DIALOG:
				mProgressDialogFlag++;
				// The dialog is built only when the count goes from 0 to 1; later shows just raise
				// the count, and their message and cancelable values are ignored.
				if (mProgressDialogFlag < 2) {
					String message = msg.getData().getString("message");
					boolean cancelable = msg.getData().getBoolean("cancelable");
					mProgressDialog = createProgressDialog(message, cancelable);
					mProgressDialog.show();
					WindowManager.LayoutParams sLayoutParams = mProgressDialog
							.getWindow().getAttributes();
					// The size is applied after show() and stretches the dialog over the whole
					// visible window area.
					sLayoutParams.width = getWindowWidth();
					sLayoutParams.height = getWindowHeight();
					mProgressDialog.getWindow().setAttributes(sLayoutParams);

				}
				break;
			case MSG_DISMISS_PROGRESS_DIALOG:
				// A dismiss that arrives with the count at zero is ignored.
				if (mProgressDialogFlag > 0) {
					mProgressDialogFlag--;
					// After two shows and one dismiss the count is 1 and the dialog stays open.
					if (mProgressDialogFlag < 1 && mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
				break;

			default:
				break;
			}
		}

		public Dialog createProgressDialog(String message,
				boolean cancelable)
		{
			View contentView = LayoutInflater.from(mActivity).inflate(
					R.layout.layout_dialog_progress, null);
			TextView tvMessage = (TextView) contentView
					.findViewById(R.id.tv_message);
			View layoutProgress = contentView.findViewById(R.id.layout_progress);
			// The progress area is at least one sixth of the screen height, e.g. 1920 / 6 = 320px.
			layoutProgress.setMinimumHeight(mActivity.getResources().getDisplayMetrics().heightPixels/6);
			Dialog sDialog = new Dialog(mActivity, R.style.MProgressDiaolg);
			sDialog.setContentView(contentView);
			sDialog.setCancelable(cancelable);
			// Only a cancelable dialog gets the listener, so only it can feed a cancel back into
			// the counter.
			if (cancelable) {
				sDialog.setOnCancelListener(this);
			}
			if (message != null) {
				tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(message);
			}

			return sDialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// A user cancel goes through the same queue as dismissProgressDialog and counts as one
			// dismiss.
			Message msg = obtainMessage(MSG_DISMISS_PROGRESS_DIALOG);
			sendMessage(msg);
		}
	}
}
