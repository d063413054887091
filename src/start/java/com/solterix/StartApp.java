/*
 * Qualifiers fix a 360 x 640 dp medium-density screen, and native graphics mode renders for real,
 * so the image comes out the same on every run. start loads the launcher class by name from the
 * package manager's launch intent and drives it to visible. It then drains the main looper and
 * paints the window decor into a bitmap, with the latest dialog on top if it is still showing.
 * Finally it saves the PNG and prints one summary line, for which firstText supplies the dialog's
 * title.
 */
package com.solterix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.solterix.elm327.Elm327Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric as the phone. It pairs the ELM327 stand-in, starts the manifest's
 * launcher activity (created, started, resumed and shown), and writes a PNG of its screen, with
 * any dialog shown on top of it, to target/start/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The adapter is paired before the launcher is built, so the launcher's start-up finds it
        // already paired.
        Elm327Adapter.pair();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Runs work posted to the main thread during start-up before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // At mdpi one dp is one pixel, so the bitmap is normally 360 x 640.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        String showing = launcher.getSimpleName();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The platform dims the activity behind a dialog and centres the dialog's window.
            View window = dialog.getWindow().getDecorView();
            // Alpha 153 of 255 is a 60 percent black veil over the activity.
            canvas.drawARGB(153, 0, 0, 0);
            // Example: a 320 x 200 dialog window on the 360 x 640 screen is drawn with its corner
            // at (20, 220).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            showing += " under the dialog \"" + firstText(window) + "\"";
        }
        // The relative path resolves against the working directory of the test run.
        File png = new File("target/start/home.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + " with the ELM327 stand-in paired as \"" + Elm327Adapter.NAME + "\"; showing " + showing + "; screen: " + png);
    }

    /**
     * The first text that the view shows, depth first: a dialog's title.
     */
    private static String firstText(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) return ((TextView) view).getText().toString();
        // A leaf that is not text ends this branch with an empty result, so the caller goes on to
        // the next sibling.
        if (!(view instanceof ViewGroup)) return "";
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) return text;
        }
        return "";
    }
}
