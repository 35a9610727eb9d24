/*
 * Shows the splash layout, then after SPLASH_TIME starts MainActivity with a fade and finishes
 * itself, so back does not return to the splash.
 */
package com.raldanix.realtime.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the app's name for a moment on the first launch, then starts MainActivity again.
 */
public class Splash extends Activity {

    /**
     * Delay in milliseconds, 1.5 seconds.
     */
    private static final int SPLASH_TIME = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(Splash.this, MainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }, SPLASH_TIME);
    }
}
