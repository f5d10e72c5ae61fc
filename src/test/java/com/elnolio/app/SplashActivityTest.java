/*
 * Builds SplashActivity and checks that its first content child is an ImageView showing
 * R.drawable.splash on opaque white. After one main-looper idle, it must have started MainActivity
 * and be finishing.
 */
package com.elnolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsSplashImageThenStartsMainAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // Checks which resource the drawable came from instead of comparing pixels.
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) image.getBackground()).getColor());

        // The hand-off to MainActivity is posted, so nothing starts until the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
