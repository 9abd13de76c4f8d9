/*
 * Resolves the activity class from the launch intent, builds it through Robolectric's lifecycle,
 * and then waits through AndroidPart until the recycler has rows and, if a tap is asked for, until
 * audio plays. It then prints the visible texts depth-first and draws the decor view into a
 * bitmap.
 */
package com.melsano.wannaone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: opens a screen under Robolectric as a launcher tap would, prints the texts
 * it shows and writes a PNG of its window. AndroidPart plays Android's part (services, media
 * data). Run from the repository root:
 *   mvn -q -B test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio377215] [-Dtap=0]
 * -Dscreen names the screen (default: the manifest's first launcher screen); -Dtap=N taps row N
 * and waits until it plays; the PNG goes to app/target/<screen>.png (or -Dpng=path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        AndroidPart android = new AndroidPart();
        // An empty screen property falls back to the package manager's launch intent for the app.
        String screen = System.getProperty("screen", "");
        Intent launch;
        if (screen.isEmpty()) {
            launch = android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName());
        } else {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(android.app, screen.contains(".") ? screen : "com.melsano.wannaone." + screen);
        }
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the window is laid out
        // before it is searched or drawn.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // an expandable playlist arrives from its manager's worker thread
        RecyclerView rows = activity.findViewById(R.id.recycler);
        android.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            // The view holder is null for a row that has not been laid out, so only rows within
            // the screen can be tapped.
            rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
            android.await(() -> android.audio.isPlaying());
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        printTexts(window);
        // The qualifiers give 360 by 640 dp at xhdpi, twice the base density, so the full-window
        // bitmap is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/" + type.getSimpleName() + ".png"));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== PNG " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
