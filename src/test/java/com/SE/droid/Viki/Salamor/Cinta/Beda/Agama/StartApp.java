/*
 * Runs one screen of the app as a command rather than as a check. The screen class is looked up by
 * simple name in this test's package and started through Screens. It then gets about three seconds
 * of repeated service runs and main-thread idling before its decor view is laid out at 480 by 800.
 * The visible text is collected depth-first and printed, and a PNG is drawn only when
 * Robolectric's native graphics mode is active.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start command: launches a screen (-Dscreen=SimpleName, StartActivity by default) with a bound
 * AudioService, runs the services it starts, prints the text it shows and, where the pom's profile
 * sets robolectric.graphicsMode=NATIVE (Linux x86-64), saves target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startsScreenShowsItsTextAndSavesScreenshot() throws Exception {
        String name = System.getProperty("screen", "").trim();
        // A missing or blank property falls back to StartActivity, the only screen whose text is
        // asserted at the end.
        if (name.isEmpty()) name = "StartActivity";
        // asSubclass fails at once if the name resolves to a class that is not an Activity.
        Activity screen = Screens.start(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).get();
        // Thirty rounds of 100 ms give work started by the screen about three seconds. Each round
        // first runs the services started so far, then drains the main thread.
        for (int i = 0; i < 30; i++) {
            Screens.runStartedServices();
            Thread.sleep(100);
            Screens.idle();
        }
        View root = screen.getWindow().getDecorView();
        // An explicit EXACTLY measure and layout are needed because no real window sizes the
        // views. The bitmap uses the same 480 by 800 size, so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Screens.idle();

        List<String> text = new ArrayList<>();
        collectText(root, text);
        System.out.println("[" + name + "]");
        for (String line : text) System.out.println("  " + line);

        // The mode is read from Robolectric's configuration for this run, so the same test works
        // with or without native graphics.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/" + name + ".png");
            // mkdirs creates target/screenshots the first time it is needed.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
            assertTrue(png.length() > 0);
        } else {
            System.out.println("no screenshot taken: native graphics runs on Linux x86-64 only");
        }
        // The launcher must show the titles of all three screens.
        if (name.equals("StartActivity")) {
            for (int id : new int[] {R.string.Audio454343_activity_title, R.string.Audio454368_activity_title,
                    R.string.Custompage764703_activity_title}) {
                assertTrue(text.contains(screen.getString(id)));
            }
        }
    }

    /**
     * Walks the view tree depth-first and skips a hidden view together with all of its children. A
     * WebView adds its URL, and each non-empty TextView adds its text, which includes buttons
     * since they are TextViews.
     */
    private static void collectText(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) out.add("web page: " + ((WebView) view).getUrl());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
