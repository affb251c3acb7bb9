/*
 * Starts the main activity on an AppHost, runs the pending work to the end, prints a text summary
 * of the screen and saves the drawn window as a PNG. describeScreen walks the toolbar, the
 * attached rows of the track list and the player bar. AppStartTest reuses it to compare the screen
 * with an expected string. The host is built before the activity, so its shadows and binder
 * mappings are already in place when the activity starts.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): launches Audio292936 on the host, lets the started services finish,
 * prints what the main screen shows and writes the rendered screen to target/screen.png. Its
 * name keeps it out of the test run; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws IOException {
        final AppHost host = new AppHost();
        final Audio292936 activity = Robolectric.buildActivity(Audio292936.class).setup().get();
        // Without this, work the activity queued at start would still be pending when the screen
        // is read.
        host.settle();
        System.out.println(describeScreen(activity));

        final View screen = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its size sets the bitmap's size. Native
        // graphics mode makes the draw produce real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /** The toolbar title, each track row's texts and the player bar, one line each. */
    static String describeScreen(final Audio292936 activity) {
        final StringBuilder text = new StringBuilder();
        text.append("Toolbar: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has attached as children are listed, so tracks outside the
        // visible area do not appear.
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append("\nTrack ").append(i + 1).append(": ")
                    .append(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        }
        text.append("\nPlayer: ").append(String.join(" | ",
                texts(activity.findViewById(R.id.music_controls), new ArrayList<>())));
        text.append("\nShows: ").append(
                activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play");
        return text.toString();
    }

    private static List<String> texts(final View view, final List<String> into) {
        // A hidden view adds nothing, and neither does anything under it. Texts are gathered depth
        // first, in child order. A visible but empty TextView still adds an empty entry, which is
        // why the start screen's player line begins with an empty field.
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }
}
