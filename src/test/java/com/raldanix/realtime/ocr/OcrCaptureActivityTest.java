/*
 * Tests OcrCaptureActivity by driving its DrawView with touches and reading back the frame
 * corners, which live in static DrawView fields. Mock text blocks fed to receiveDetections must
 * reach the document text in MainActivity.nuovo_documento only when they lie inside the frame, and
 * in top-to-bottom order. Other tests cover a double back press and a pinch that zooms the camera
 * and then requests autofocus. Because the touched state and the back-press count are static,
 * setUp resets them before each test builds a fresh activity.
 */
package com.raldanix.realtime.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrCaptureActivityTest {

    private OcrCaptureActivity activity;
    private DrawView drawView;

    @Before
    public void setUp() {
        // Statics outlive each test, so these are reset to make the first touch in every test seed
        // the corners again and the back count start at zero.
        DrawView.inizio = true;
        OcrCaptureActivity.backButtonCount = 0;
        activity = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get();
        drawView = activity.findViewById(R.id.draw_view);
    }

    private void touch(int action, int x, int y) {
        drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private Bitmap draw() {
        // Under native graphics mode the pixels are really drawn, so the shaded area outside the
        // frame can be read back.
        Bitmap bitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        drawView.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void firstTouchSeedsTheCornersAndDraggingOneMovesItsDiagonalPair() {
        // A first touch at (540, 540) seeds the corners; dragging to (600, 650) leaves left and
        // top at 340 and puts right and bottom 20 past the finger, at 620 and 670.
        touch(MotionEvent.ACTION_DOWN, 540, 540);
        touch(MotionEvent.ACTION_MOVE, 600, 650);
        Bitmap bitmap = draw();
        assertEquals(340, DrawView.partesinistra);
        assertEquals(340, DrawView.partesuperiore);
        assertEquals(620, DrawView.partedestra);
        assertEquals(670, DrawView.parteinferiore);
        // Outside the frame the overlay is opaque black, and inside it stays transparent.
        assertEquals(Color.BLACK, bitmap.getPixel(100, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(450, 450));
    }

    @Test
    public void aBallIsHitAroundItsCentreAndASecondFrameDragsItsOwnCorners() {
        // The touch lands 18 px from the (540, 540) used above, yet the drag still moves the right
        // corner to 620, so a ball is hit anywhere near its centre.
        touch(MotionEvent.ACTION_DOWN, 522, 522);
        touch(MotionEvent.ACTION_MOVE, 600, 650);
        draw();
        assertEquals(620, DrawView.partedestra);

        // A second activity gives a new DrawView. Its first touch seeds its own corners, and the
        // touch at (165, 165) then grabs one of them.
        drawView = Robolectric.buildActivity(OcrCaptureActivity.class).setup().get().findViewById(R.id.draw_view);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 165, 165);
        touch(MotionEvent.ACTION_MOVE, 300, 400);
        draw();
        assertEquals(120, DrawView.partesinistra);
        assertEquals(320, DrawView.partedestra);
        assertEquals(420, DrawView.parteinferiore);
    }

    /**
     * Each block is 150 px wide, from x 350 to 500, and 30 px tall, starting at the given top.
     */
    private TextBlock block(String value, int top) {
        TextBlock block = mock(TextBlock.class);
        when(block.getValue()).thenReturn(value);
        when(block.getBoundingBox()).thenReturn(new Rect(350, top, 500, top + 30));
        return block;
    }

    @Test
    public void onlyTheTextInsideTheFrameGoesToTheEditorAfterTheTextThere() {
        touch(MotionEvent.ACTION_DOWN, 540, 540);
        draw();
        int width = drawView.getWidth();
        int height = drawView.getHeight();
        // NV21 needs width × height × 3 / 2 bytes, a full-size luma plane plus a half-size chroma
        // plane.
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.allocate(width * height * 3 / 2), width, height, ImageFormat.NV21).build();
        SparseArray<TextBlock> blocks = new SparseArray<>();
        // Keys are given out of vertical order: the block at top 20 lies outside the 340-based
        // frame, and "first" (top 360) sits above "second" (top 450).
        blocks.put(0, block("second", 450));
        blocks.put(1, block("outside", 20));
        blocks.put(2, block("first", 360));
        activity.receiveDetections(new Detector.Detections<>(blocks, frame.getMetadata(), true));
        // Set after the detections arrive, so the click must append to existing text instead of
        // replacing it.
        MainActivity.nuovo_documento = "earlier";

        activity.findViewById(R.id.to_document).performClick();
        // Only the inside blocks are kept, sorted by top rather than by key, each on its own line
        // after the earlier text.
        assertEquals("earlier\nfirst\nsecond", MainActivity.nuovo_documento);
        assertEquals(Documento.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceClosesTheCaptureScreen() {
        // The first press only shows the toast; the second, while the count is still set, finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press the back button once again to close the application.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds a multi-pointer event centred on (400, 300): pointer 0 sits spread px to the left and
     * every other pointer spread px to the right.
     */
    private MotionEvent pinch(int action, int pointers, float spread, long time) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 400 + (i == 0 ? -spread : spread);
            coords[i].y = 300;
        }
        return MotionEvent.obtain(0, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndALiftedFingerFocusesTheCamera() {
        // The fake holder never creates a surface by itself, so each callback is called by hand to
        // open the camera that mCameraSource then holds.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = OcrCaptureActivity.mCameraSource.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Zoom support and a maximum of 10 are set on the camera, since its default parameters
        // have no zoom range to move through.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 10);
        camera.setParameters(parameters);

        drawView.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 1, 100, 0));
        // The second finger goes down with pointer index 1 packed into the action bits.
        drawView.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 10));
        // The spread grows to 160, 220 and 280 px at 30, 50 and 70 ms, so the fingers move apart
        // and the zoom should rise above 0.
        for (int step = 1; step <= 3; step++) {
            drawView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 2, 100 + 60 * step, 10 + 20 * step));
        }
        assertTrue(camera.getParameters().getZoom() > 0);

        // Pinching alone must not request focus; only the lifted finger does.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        touch(MotionEvent.ACTION_UP, 400, 300);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
