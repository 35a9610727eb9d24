package com.raldanix.realtime.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;

public class MainActivity extends Activity implements View.OnClickListener{

	/**
	 * Static, so it survives this activity being finished and created again within the same
	 * process.
	 */
	public static String spl="nonvisto";
    private static final String TAG = "MainActivity";

    // Use a compound button so either checkbox or switch widgets work.
    private CompoundButton autoFocus;
    private CompoundButton useFlash;
    private TextView statusMessage;
    private TextView textValue;
    private ProgressBar progressBar;
    private TextView scrittaLogo;
    private Button bottone;

    private static final int RC_OCR_CAPTURE = 9003;
    private Handler handler = new Handler();
    int progress=0;

    /**
     * Initializes the UI, showing the splash screen on the first launch.
     */
    @Override
    protected void onCreate(Bundle icicle) {
       super.onCreate(icicle);
        setContentView(R.layout.activity_main);
     // First launch: show the splash screen and close this activity.
     if(spl=="nonvisto") {
            spl = "visto";
            Intent splash = new Intent(MainActivity.this, Splash.class);
            startActivity(splash);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            statusMessage = findViewById(R.id.status_message);
            textValue = findViewById(R.id.text_value);
            progressBar = findViewById(R.id.progressBars);
            scrittaLogo = findViewById(R.id.scritta_logo);
            scrittaLogo.setShadowLayer(1, 0, 0, Color.BLACK);
            autoFocus = findViewById(R.id.auto_focus);
            useFlash = findViewById(R.id.use_flash);
            bottone = findViewById(R.id.read_text);
            // The button stays hidden and is clicked at once, so the capture screen opens without
            // user input.
            bottone.setVisibility(View.INVISIBLE);
            findViewById(R.id.read_text).setOnClickListener(this);
            bottone.performClick();
        }
    }

    @Override
    public void onClick(View v) {
        // The checkbox states are passed to the capture activity as the "AutoFocus" and "UseFlash"
        // extras.
        if (v.getId() == R.id.read_text) {
            // launch Ocr capture activity.
            scrittaLogo.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            bottone.setVisibility(View.VISIBLE);
            Intent intent = new Intent(this, OcrCaptureActivity.class);
            intent.putExtra("AutoFocus", autoFocus.isChecked());
            intent.putExtra("UseFlash", useFlash.isChecked());
            startActivityForResult(intent, RC_OCR_CAPTURE);
           }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.  The <var>resultCode</var> will be
     * {@link #RESULT_CANCELED} if the activity explicitly returned that,
     * didn't return any result, or crashed during its operation.
     * <p/>
     * <p>You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p/>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     * @see #createPendingResult
     * @see #setResult(int)
     */
    @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Any result from the capture screen, success or not, closes this activity.
       if (requestCode == RC_OCR_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                finish();
            } else  {
               finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    public static String nuovo_documento;
      public static String nome_documento;
}
