/*
 * Tests BaseActivity's progress dialog, through a VideoPlayerActivity, and MyApplication's toasts.
 * The tests expect a counted dialog: each show raises a count, each dismiss or a cancel lowers it,
 * only one dialog is ever on screen, and it closes when the count returns to zero.
 * TestSupport.idle runs the posted work between calls, and the toast test checks that text,
 * string-resource and bitmap toasts appear, that a null bitmap shows none, and that a call from a
 * worker thread still shows.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: the counted progress dialog of BaseActivity and the application's toasts. */
@RunWith(RobolectricTestRunner.class)
public class ProgressAndToastTest {
    private BaseActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // A concrete BaseActivity is needed to call the dialog methods.
        activity = Robolectric.setupActivity(VideoPlayerActivity.class);
    }

    @Test
    public void nestedShowsOpenOneDialogThatClosesWhenDismissesMatch() {
        activity.showProgressDialog("Loading", true);
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's window takes the activity's visible frame.
        Rect frame = new Rect();
        // The activity's visible frame is read so the dialog window's size can be compared with
        // it.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        assertEquals(frame.width(), dialog.getWindow().getDecorView().getWidth());
        assertEquals(frame.height(), dialog.getWindow().getDecorView().getHeight());
        TextView message = dialog.findViewById(R.id.tv_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Loading", message.getText().toString());

        // A second show, without text, opens no second dialog: one dialog is shown in total.
        activity.showProgressDialog(false);
        TestSupport.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Two shows need two dismisses, so the dialog stays after the first one.
        activity.dismissProgressDialog();
        TestSupport.idle();
        assertTrue(dialog.isShowing());
        activity.dismissProgressDialog();
        TestSupport.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissesQueuedTogetherEachCount() {
        activity.showProgressDialog(true);
        TestSupport.idle();
        activity.showProgressDialog(true);
        TestSupport.idle();
        // Both dismisses are made before idling, so they run together; each still counts, and 2
        // shows minus 2 dismisses is 0.
        activity.dismissProgressDialog();
        activity.dismissProgressDialog();
        TestSupport.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancelCountsAsADismissAndExtraDismissesAreIgnored() {
        // A dismiss with nothing shown must not take the count below zero, or the next show would
        // be cancelled out. The count stays 0, the show makes it 1, and the dialog appears.
        activity.dismissProgressDialog();
        activity.showProgressDialog(R.string.app_name, true);
        TestSupport.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The string-resource form shows the resolved text of app_name.
        assertEquals("Moment", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // A cancel counts as one dismiss, bringing the count back to 0, so the next show opens a
        // dialog of its own.
        dialog.cancel();
        TestSupport.idle();
        assertFalse(dialog.isShowing());

        activity.showProgressDialog(true);
        TestSupport.idle();
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next.isShowing());
        // A show without a message hides the message view.
        assertEquals(View.GONE, next.findViewById(R.id.tv_message).getVisibility());
        activity.dismissProgressDialog();
        TestSupport.idle();
        assertFalse(next.isShowing());
    }

    @Test
    public void toastsOfTextStringIdAndImageFromAnyThread() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.showToast("Saved");
        TestSupport.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        app.showToast(R.string.app_name);
        TestSupport.idle();
        assertEquals("Moment", ShadowToast.getTextOfLatestToast());

        // The toast's view is an ImageView holding this same Bitmap object, so assertSame can
        // check it.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        app.showToast(bitmap);
        TestSupport.idle();
        ImageView image = (ImageView) ShadowToast.getLatestToast().getView();
        assertSame(bitmap, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap());
        int shown = ShadowToast.shownToastCount();
        // A null bitmap shows no toast, so the shown count is unchanged.
        app.showToast((Bitmap) null);
        TestSupport.idle();
        assertEquals(shown, ShadowToast.shownToastCount());

        // The call comes from another thread, and the toast appears once the main looper is idled.
        Thread worker = new Thread(() -> app.showToast("From a worker"));
        worker.start();
        worker.join();
        TestSupport.idle();
        assertEquals("From a worker", ShadowToast.getTextOfLatestToast());
    }
}
