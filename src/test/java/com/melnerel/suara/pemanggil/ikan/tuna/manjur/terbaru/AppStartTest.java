/*
 * Checks the first screen the app shows after start, and the sizing rule of AspectRatioImageView.
 * The launch test reuses AppHost and AppLauncher.describeScreen, so the expected text follows that
 * method's one-line-per-part format. The sizing tests build views from attribute sets with a
 * 200x100 drawable, measure them with exact specs and read the result back as width x height.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchedScreenShowsToolbarShippedTracksAndPlayerBar() {
        final AppHost host = new AppHost();
        final Audio292936 activity = Robolectric.buildActivity(Audio292936.class).setup().get();
        host.settle();

        // The fourth row yields a single visible text. The player line holds an empty title and
        // two times of 0 ms, which TimeFormatter renders as 0:00.
        assertEquals("Toolbar: Suara Pemanggil Ikan Tuna\n"
                + "Track 1: Tuna Caller 1 | Low tone\n"
                + "Track 2: Tuna Caller 2 | Middle tone\n"
                + "Track 3: Tuna Caller 3 | High tone\n"
                + "Track 4: Tuna Caller 4\n"
                + "Player:  | 0:00 | 0:00\n"
                + "Shows: play", AppLauncher.describeScreen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        // The shuffle and repeat indicators must be on screen through every ancestor, not just
        // marked visible themselves.
        assertTrue(activity.findViewById(R.id.indicator_shuffle).isShown());
        assertTrue(activity.findViewById(R.id.indicator_repeat).isShown());
    }

    /**
     * adjust picks the side to derive, as the cases below show: 1 derives height from width, 2
     * derives width from height, 3 does both. widthRatio limits the width against the view whose
     * id parentViewId names.
     */
    private static AspectRatioImageView view(final String adjust, final String widthRatio) {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@id/music_controls")
                .build();
        final AspectRatioImageView view =
                new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so any size other than the one offered comes from the view's own
     * ratio rule.
     */
    private static String measure(final View view, final int width, final int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * Each expected size follows from the 2:1 drawable. For example, with mode 1 the 300 width
     * gives a height of 150, not the 500 offered.
     */
    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        // Both adjusted: the 200x100 drawable fits 400x400 at 400x200
        assertEquals("400x200", measure(view("3", "1.0"), 400, 400));
        // Height from width, width from height
        assertEquals("300x150", measure(view("1", "1.0"), 300, 500));
        // Mode 2 doubles the 300 height to a width of 600, below the 700 offered.
        assertEquals("600x300", measure(view("2", "1.0"), 700, 300));

        // A parent 300 wide with a width ratio of 0.5 caps the width at 150
        final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent carries the id that parentViewId names, so this is the parent the width ratio
        // is measured against.
        parent.setId(R.id.music_controls);
        final AspectRatioImageView capped = view("3", "0.5");
        parent.addView(capped);
        // The parent is never measured or laid out, so its 300 width exists only in these layout
        // params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        // Half of 300 caps the width at 150, and the 2:1 ratio then gives a height of 75, although
        // 400x400 is offered.
        assertEquals("150x75", measure(capped, 400, 400));
    }
}
