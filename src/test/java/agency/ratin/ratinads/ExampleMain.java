/*
 * Drives the example host through a banner and then an interstitial, printing what each one shows
 * instead of asserting. asDevice runs first so that Retrofit callbacks and Picasso work as they
 * would on a device. Every wait pumps the main looper until the awaited image or result has
 * arrived.
 */
package agency.ratin.ratinads;

import agency.ratin.ratinads.example.ExampleActivity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import xyz.foxinia.igdownloader.R;

/**
 * Starts the example host under Robolectric against the ad server named by -Dratinads.url and
 * prints what its screens show; a tap on each ad. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() {
        Robo.asDevice();
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        BannerAdView banner = host.findViewById(R.id.banner);
        // The banner's first child is its cover; it gets a drawable once Picasso has loaded the
        // image.
        ImageView bannerCover = (ImageView) banner.getChildAt(0);
        Robo.waitFor(() -> bannerCover.getDrawable() != null);
        System.out.println("banner: " + (banner.getVisibility() == View.VISIBLE ? "visible" : "hidden") + ", cover " + size(bannerCover.getDrawable()));
        bannerCover.performClick();
        System.out.println("banner tap opens " + Shadows.shadowOf(host).getNextStartedActivity().getData());

        // The intent from the banner tap was already taken above, so the next started intent is
        // the one used to build the interstitial screen.
        Intent shown = Shadows.shadowOf(host).getNextStartedActivity();
        InterstitialActivity interstitial = Robolectric.buildActivity(InterstitialActivity.class, shown).setup().get();
        FrameLayout layout = (FrameLayout) interstitial.container.getChildAt(0);
        ImageView cover = (ImageView) layout.getChildAt(0);
        // Waits for the full 360x640 size, not just any drawable, before printing.
        Robo.waitFor(() -> size(cover.getDrawable()).equals("360x640"));
        System.out.println("interstitial: cover " + size(cover.getDrawable()) + ", close button " + size(((ImageView) layout.getChildAt(1)).getDrawable()));
        cover.performClick();
        System.out.println("interstitial tap opens " + Shadows.shadowOf(interstitial).getNextStartedActivity().getData());
        // Keeps the looper turning for a second so the work started by the last tap can finish
        // before the run ends.
        Robo.pause(1000);
    }

    /**
     * A null drawable prints as "none"; otherwise the result is width by height, such as
     * "360x640".
     */
    private static String size(Drawable d) {
        return d == null ? "none" : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
    }
}
