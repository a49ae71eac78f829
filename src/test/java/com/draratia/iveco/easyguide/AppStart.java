/*
 * Starts the app the way a device launcher would, under Robolectric with native drawing, then
 * reports its first screen: the visible texts of the screen and of any dialog go to standard
 * output, and a PNG of both goes to target/start.png. start() prepares the backend first, so its
 * URL is already in the default preferences when the launcher activity is created. It then idles
 * the main looper until a dialog appears or time runs out. After that, print() walks each view
 * tree and draw() paints the screen with the dialog centred over it.
 */
package com.draratia.iveco.easyguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;


/**
 * The host's part of starting the app, as Android would: the launcher activity of the manifest,
 * with the stand-ins running. Prints the texts of the first screen and of its dialog, and writes
 * a picture of them to target/start.png. Run with: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        backend();
        // The launch intent comes from the package manager, so the activity under test is whatever
        // the manifest declares as launcher, not a class named here.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The activity class is loaded by name from the intent's component; setup() runs it
        // through create, start and resume before the wait begins.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The start ends on its first screen, or on a dialog.
        long end = System.currentTimeMillis() + 15_000;
        // Idling runs work that other threads posted back to the main looper. The loop stops at
        // the first dialog or after 15 seconds; a timeout does not fail the test, it only means
        // the screen is reported without a dialog.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picture is taken from the views as laid out by now; the dialog may be null, in which
        // case only the screen is drawn.
        Bitmap picture = draw(activity.getWindow().getDecorView(), dialog);
        if (dialog != null) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/start.png");
    }

    /**
     * A depth-first walk in child order; an INVISIBLE or GONE view skips its whole subtree, and
     * text views with empty text print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Bitmap draw(View screen, Dialog dialog) {
        // The bitmap has the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Dims the screen with black at alpha 120 of 255 before the dialog is drawn on top.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            // Centres the dialog. For example, a 480x800 screen and a 400x300 dialog give a shift
            // of (40, 250); save and restore keep the shift to the dialog's drawing only.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
