/*
 * Drives the app the way a user would under Robolectric. It keeps its own stack of
 * ActivityControllers, because started activities are only recorded as intents. run opens the
 * launcher activity, then calls tap and follow for each tap. follow advances the main looper; when
 * the top activity starts an in-app activity or finishes, it moves the stack, and open calls
 * follow again for the new screen. show records each screen as it is left or settles: visible
 * texts, dialog texts, new toasts and a PNG.
 */
package com.cyvelix.moment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import videofeed.ApiServer;

/**
 * Runs the app under Robolectric, its host, as a user starts it: from the launcher intent, with the
 * API stand-in of stubs/ running. It follows each activity that the app opens, taps the views named
 * in the system property "taps" (comma-separated id names, "back" for the Back key), and prints
 * each screen's visible texts and writes a PNG of it under target/screens/.
 * Not a test: run it with mvn -q test -Dtest=AppLauncher -Dtaps=...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {
    /**
     * The top is the activity in front; those below are stopped and come back when it finishes.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /**
     * Numbers the screens across the run, so the third screen, if it is a MainActivity, is written
     * as 03-MainActivity.png.
     */
    private int mScreens;
    /**
     * Toasts already printed, compared against ShadowToast's running count so each new toast adds
     * one entry.
     */
    private int mToasts;

    @Test
    public void run() throws Exception {
        // The server is started before the first activity so its first loads can reach it.
        ApiServer server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String taps = System.getProperty("taps", "");
        // An empty property splits to one empty string, which the blank check skips. Taps do
        // nothing once the stack is empty.
        for (String tap : taps.split(",")) {
            if (mStack.isEmpty() || tap.trim().isEmpty()) {
                continue;
            }
            System.out.println("> tap " + tap.trim());
            tap(tap.trim());
            follow();
        }
        server.stop();
    }

    private void open(Intent intent) throws Exception {
        // Only intents with a component reach here; the named class is loaded and must be an
        // Activity.
        Class<? extends Activity> klass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!mStack.isEmpty()) {
            // The screen being left is paused and stopped before the new one is built on top.
            mStack.peek().pause().stop();
        }
        // setup runs the new activity through create, start, resume and becoming visible.
        mStack.push(Robolectric.buildActivity(klass, intent).setup());
        follow();
    }

    /** Lets the app run, its clock advancing, until it opens or closes a screen or 20 s have passed. */
    private void follow() throws Exception {
        // 40 rounds of 500 ms of looper time make the 20 s limit; the short real sleep lets other
        // threads post their results to the main looper.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(25);
            Activity current = mStack.peek().get();
            // getNextStartedActivity removes the intent it returns, so each start is handled once.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                show();
                // An activity that starts the next one and also finishes is destroyed first, so
                // Back won't return to it.
                if (current.isFinishing()) {
                    mStack.pop().pause().stop().destroy();
                }
                open(next);
                return;
            } else if (next != null) {
                System.out.println("(opens outside the app: " + next.getAction() + " " + next.getData() + ")");
            }
            if (current.isFinishing()) {
                show();
                mStack.pop().pause().stop().destroy();
                if (mStack.isEmpty()) {
                    System.out.println("(the app has closed)");
                    return;
                }
                // The screen below returns to the front through restart and resume.
                mStack.peek().restart().resume();
            }
        }
        // Reached when nothing opened or closed within 20 s: the screen is shown as it stands.
        show();
    }

    private void tap(String name) {
        Activity activity = mStack.peek().get();
        // A showing dialog gets the key or click instead of the activity, since it sits on top.
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        if (name.equals("back")) {
            // Back is sent as a down then an up, because the key is acted on at the up after a
            // matching down.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (dialogShown) {
                    dialog.dispatchKeyEvent(event);
                } else {
                    activity.dispatchKeyEvent(event);
                }
            }
            return;
        }
        // App ids are tried first, then framework ids such as button1 in alert dialogs;
        // getIdentifier gives 0 when there is none.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        View view = find(dialogShown ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), id);
        if (view == null) {
            System.out.println("(no view " + name + " on this screen)");
        } else {
            view.performClick();
        }
    }

    private static View find(View view, int id) {
        // Depth-first, first match. Only a view that is shown and has some visible area counts, so
        // an off-screen view with the same id is passed over.
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() throws Exception {
        Activity activity = mStack.peek().get();
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append(" | dialog:");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // Adds one entry for each toast shown since the last screen, then catches the counter up.
        for (; mToasts < ShadowToast.shownToastCount(); mToasts++) {
            texts.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        String name = String.format("%02d-%s", ++mScreens, activity.getClass().getSimpleName());
        System.out.println("== " + name + ":" + texts);
        // A decor with no size yet can't back a bitmap, so no picture is written for it.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // try-with-resources closes the file even when compress throws.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts and texts with no visible area are left out; hidden subtrees were cut off by
        // the isShown check above.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
