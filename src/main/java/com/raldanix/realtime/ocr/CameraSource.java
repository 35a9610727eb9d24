/*
 * Opens the device camera, applies the requested focus and torch modes, and hands every preview
 * frame to a vision Detector as an NV21 frame. start must run before any frame arrives, because it
 * sets both the camera field and the preview size that onPreviewFrame reads. stop removes the
 * callback, releases the camera and nulls the field. Until the next start, focusOnTouch and zoom
 * then do nothing.
 */
package com.raldanix.realtime.ocr;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and hands each preview frame to the detector.
 */
public class CameraSource implements Camera.PreviewCallback {

    private final Detector<?> detector;
    private final boolean autoFocus;
    private final boolean useFlash;
    /**
     * Null before start and after stop; the null checks in stop, focusOnTouch and zoom rely on
     * this.
     */
    Camera camera;
    private Camera.Size previewSize;

    public CameraSource(Detector<?> detector, boolean autoFocus, boolean useFlash) {
        this.detector = detector;
        this.autoFocus = autoFocus;
        this.useFlash = useFlash;
    }

    /**
     * Opens the camera and starts its preview on the given surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        // With no argument, Camera.open opens the first back-facing camera. When the camera cannot
        // be opened it throws a RuntimeException, which OcrCaptureActivity catches and logs.
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        if (autoFocus && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // getSupportedFlashModes returns null on a device without a flash, hence the null check
        // before contains.
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (useFlash && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        camera.setParameters(parameters);
        // Read after setParameters. start never sets a preview size, so this is the camera's own,
        // and onPreviewFrame uses it as the width and height of every frame.
        previewSize = parameters.getPreviewSize();
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void stop() {
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame is handed to the
            // detector from a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Wraps the callback's buffer without copying it. NV21 is the camera's default preview
        // format, which start leaves unchanged.
        detector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                .build());
    }

    /**
     * Runs one autofocus, then hands focus back to the mode that was set.
     */
    public void focusOnTouch() {
        if (camera != null) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    camera.cancelAutoFocus();
                }
            });
        }
    }

    /**
     * Zooms one step in when the scale factor grows, one step out when it shrinks.
     */
    public void zoom(float scaleFactor) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // Any scale factor above 1 steps in, and any other factor, exactly 1 included, steps
            // out; the size of the gesture never changes the step. Example: zoom 0 and factor 0.9
            // give -1, which the range check below rejects, so nothing changes.
            int zoom = parameters.getZoom() + (scaleFactor > 1 ? 1 : -1);
            if (parameters.isZoomSupported() && zoom >= 0 && zoom <= parameters.getMaxZoom()) {
                parameters.setZoom(zoom);
                camera.setParameters(parameters);
            }
        }
    }
}
