package net.mivorio.dev622020.app613952;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The custom views' own rules, in the About layout that uses them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private Activity activity;
    private View about;

    @Before
    public void inflateAbout() throws Exception {
        activity = Launcher.open(Launcher.tap(Launcher.start(), "About"));
        about = activity.getLayoutInflater().inflate(R.layout.about_layout, new FrameLayout(activity), false);
    }

    @Test
    public void bannerFollowsItsImageRatioCappedByHalfItsAncestor() {
        View banner = about.findViewById(R.id.mivorio_banner);
        measure(about);
        // 200x50 image over 480 - 2 x 16 padding; the ancestor has no size yet, so no cap
        assertEquals(112, banner.getMeasuredHeight());
        banner.requestLayout();
        measure(about);
        // capped at half the measured ancestor: 240 wide
        assertEquals(60, banner.getMeasuredHeight());

        // Shown where no ancestor has its id: the climb ends at the window's root, with no cap.
        ((ViewGroup) banner.getParent()).removeView(banner);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);
        measure(banner);
        assertEquals(120, banner.getMeasuredHeight());
    }

    @Test
    public void logoIsTintedWithItsTintAttribute() {
        ImageView logo = (ImageView) about.findViewById(R.id.mivorio_logo);
        assertEquals(new PorterDuffColorFilter(0xFFFF6F00, PorterDuff.Mode.SRC_IN), logo.getColorFilter());
    }

    @Test
    public void panelIsGoneWhenItsAnimationEnds() {
        SlidingPanel panel = (SlidingPanel) about.findViewById(R.id.about_mivorio);
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static void measure(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    }
}
