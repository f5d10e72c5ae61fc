/*
 * Shows the splash drawable centred on white, then starts MainActivity without a transition and
 * closes itself.
 */
package com.elnolio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SplashActivity extends Activity {

    /**
     * finish() removes this activity from the back stack, so pressing back from MainActivity does
     * not return to the splash.
     */
    private final Runnable launchMain = () -> {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splashView = new ImageView(this);
        splashView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        splashView.setBackgroundColor(Color.WHITE);
        splashView.setImageResource(R.drawable.splash);
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(splashView);

        // Posting to the view runs the launch after this first frame's setup, instead of during
        // onCreate.
        splashView.post(launchMain);
    }
}
