/*
 * Runs the capture screen. A TextRecognizer whose processor is this activity receives frames from
 * a CameraSource, which starts when the preview surface is created and stops when it is destroyed.
 * Each detection replaces testo with the blocks lying wholly inside DrawView's crop bounds, joined
 * top to bottom. The button appends that text to MainActivity's document before opening Documento.
 * Without camera permission the activity asks for it and recreates itself once it is granted; a
 * pinch zooms the camera one step per scale event.
 */
package com.raldanix.realtime.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The capture screen: the camera preview under DrawView's crop frame. The text recognised inside
 * the frame goes into the document when the button is pressed.
 */
public class OcrCaptureActivity extends Activity implements SurfaceHolder.Callback, Detector.Processor<TextBlock> {

    private static final String TAG = "OcrCaptureActivity";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Static, so DrawView reaches them without a reference to this activity.
     */
    public static CameraSource mCameraSource;
    public static ScaleGestureDetector scaleGestureDetector;
    /**
     * Back presses so far; Documento sets it to 0 again.
     */
    public static int backButtonCount = 0;

    private SurfaceView preview;
    /**
     * The text of the blocks inside the crop frame in the latest frame, top to bottom.
     */
    private volatile String testo = "";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.ocr_capture);
        preview = findViewById(R.id.preview);

        TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        textRecognizer.setProcessor(this);
        // The focus and flash choices come from the starting intent's extras and default to off
        // when absent.
        mCameraSource = new CameraSource(textRecognizer, getIntent().getBooleanExtra("AutoFocus", false),
                getIntent().getBooleanExtra("UseFlash", false));
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mCameraSource.zoom(detector.getScaleFactor());
                // Returning true marks the event as handled, so the next scale factor is measured
                // from this event and each onScale call moves the zoom by a single step.
                return true;
            }
        });
        // The camera is started only from surfaceCreated, so registering here ties the camera's
        // lifetime to the preview surface.
        preview.getHolder().addCallback(this);

        findViewById(R.id.to_document).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null document is replaced by the current text. Otherwise the text is
                // appended on a new line, and an empty capture leaves the document unchanged.
                // Example: document "A" and testo "B" give "A", a newline, then "B".
                if (TextUtils.isEmpty(MainActivity.nuovo_documento)) {
                    MainActivity.nuovo_documento = testo;
                } else if (!testo.isEmpty()) {
                    MainActivity.nuovo_documento = MainActivity.nuovo_documento + "\n" + testo;
                }
                startActivity(new Intent(OcrCaptureActivity.this, Documento.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Without this permission the camera fails to open in surfaceCreated; the answer to the
        // request decides whether the activity is rebuilt.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before the first entry is read.
        if (requestCode == RC_HANDLE_CAMERA_PERM && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Recreating builds a new surface, so surfaceCreated runs again and starts the camera
            // now that it may be opened.
            recreate();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // RuntimeException is caught too, because opening or configuring the camera reports
            // failure that way; the activity then stays open without a preview.
            mCameraSource.start(holder);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start the camera", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraSource.stop();
    }

    /**
     * Keeps the blocks that lie inside DrawView's crop frame. Their boxes come in frame pixels
     * and the frame's edges in view pixels.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        SparseArray<TextBlock> items = detections.getDetectedItems();
        Frame.Metadata frame = detections.getFrameMetadata();
        // Converts frame pixels to view pixels by the ratio of preview size to frame size.
        // Example: a 1080-pixel-wide view over a 720-pixel-wide frame gives 1.5, so a box edge at
        // 100 is compared at 150.
        float scaleX = (float) preview.getWidth() / frame.getWidth();
        float scaleY = (float) preview.getHeight() / frame.getHeight();
        ArrayList<TextBlock> inside = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Rect box = items.valueAt(i).getBoundingBox();
            // A block is kept only when all four of its edges lie inside the crop bounds; a block
            // that crosses any edge is dropped whole.
            if (box.left * scaleX >= DrawView.partesinistra && box.top * scaleY >= DrawView.partesuperiore
                    && box.right * scaleX <= DrawView.partedestra && box.bottom * scaleY <= DrawView.parteinferiore) {
                inside.add(items.valueAt(i));
            }
        }
        // Orders the kept blocks by top edge so the text reads top to bottom. Blocks with equal
        // tops keep their detection order, because Collections.sort is stable.
        Collections.sort(inside, new Comparator<TextBlock>() {
            @Override
            public int compare(TextBlock a, TextBlock b) {
                return a.getBoundingBox().top - b.getBoundingBox().top;
            }
        });
        StringBuilder text = new StringBuilder();
        for (TextBlock block : inside) {
            // A newline goes only between blocks, never before the first one.
            text.append(text.length() > 0 ? "\n" : "").append(block.getValue());
        }
        // Replaced on every detection, so a frame with no block inside the crop bounds leaves an
        // empty string.
        testo = text.toString();
    }

    @Override
    public void release() {
    }

    @Override
    public void onBackPressed() {
        // The count is static, so it survives across instances of this activity until Documento
        // sets it back to 0. The first press only warns; the next one finishes with SUCCESS.
        if (backButtonCount >= 1) {
            setResult(CommonStatusCodes.SUCCESS);
            finish();
        } else {
            Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
    }
}
