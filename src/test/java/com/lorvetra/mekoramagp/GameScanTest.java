/*
 * Checks that QR codes reach the engine as raw bytes by three routes: a photo found in the cache
 * when the GL surface comes up, an image picked or photographed through an outside activity, and
 * the ActivityCapture camera screen. Test images are drawn from CODE with ZXing's QR writer and
 * saved as PNG through ImageIO. assertScanned compares the latest scan_finished and
 * image_picker_finished calls recorded by ShadowMekorama. The camera test feeds preview frames
 * straight into the shadow camera and reads the result the screen returns.
 */
package com.lorvetra.mekoramagp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

/** Scan of a picked image or a photo, and the live camera scan screen. */
@RunWith(RobolectricTestRunner.class)
public class GameScanTest {

    /**
     * The scanned bytes are compared exactly, so characters such as colon, slash and ampersand
     * must come back unchanged.
     */
    private static final byte[] CODE = "lvl:tower-7/a&b".getBytes(StandardCharsets.UTF_8);

    @Before
    public void clear() {
        ShadowMekorama.calls.clear();
    }

    private static BitMatrix qr(int width, int height) throws Exception {
        return new QRCodeWriter().encode(new String(CODE, StandardCharsets.UTF_8), BarcodeFormat.QR_CODE, width, height);
    }

    private static byte[] png(int size) throws Exception {
        BitMatrix m = qr(size, size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void assertScanned(byte[] expected, boolean picked) {
        List<Object[]> scans = ShadowMekorama.callsOf("scan_finished");
        // Only the last call is checked: argument 0 holds the bytes and argument 1 their length,
        // so a failed scan is null with length 0.
        assertArrayEquals(expected, (byte[]) scans.get(scans.size() - 1)[0]);
        assertEquals(expected == null ? 0 : expected.length, scans.get(scans.size() - 1)[1]);
        List<Object[]> finished = ShadowMekorama.callsOf("image_picker_finished");
        // Argument 0 of image_picker_finished tells whether an image came back at all.
        assertEquals(picked, finished.get(finished.size() - 1)[0]);
    }

    @Test
    public void pickedImagesAndPhotosAreScanned() throws Exception {
        GameHost host = new GameHost();
        Mekorama game = host.start(true);
        try {
            // a photo left in the cache is scanned when the GL surface comes up
            File left = new File(game.getCacheDir(), "photo.jpg");
            Files.write(left.toPath(), png(300));
            host.runGlThread(800, 480, 1);
            assertEquals(1, ShadowMekorama.callsOf("image_picker_resume").size());
            assertScanned(CODE, true);
            assertFalse(left.exists());

            File picked = new File(game.getFilesDir(), "picked.png");
            Files.write(picked.toPath(), png(300));
            File text = new File(game.getFilesDir(), "notes.txt");
            Files.write(text.toPath(), "no image here".getBytes());
            game.image_picker(false);
            Intent chooser = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            // The result carries a plain file URI; unlike the cache photo, the picked file is
            // kept.
            shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            assertScanned(CODE, true);
            assertTrue(picked.exists());
            game.image_picker(false);
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
            // A text file scans to null bytes, yet the picker still reports true because a file
            // came back.
            assertScanned(null, true);
            game.image_picker(false);
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            // A cancelled pick adds no scan: the count stays at three, and the fourth
            // image_picker_finished reports false.
            assertEquals(3, ShadowMekorama.callsOf("scan_finished").size());
            assertEquals(false, ShadowMekorama.callsOf("image_picker_finished").get(3)[0]);

            // the camera app writes its photo where EXTRA_OUTPUT points
            game.image_picker(true);
            Intent camera = shadowOf(game).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals(ProviderUtil.getFileProviderName(game), output.getAuthority());
            // the provider's "cache" root is the cache folder (opening the uri here needs a JVM opened up to ParcelFileDescriptor)
            assertTrue(output.getPath().startsWith("/cache/"));
            // substring(7) drops "/cache/" from the URI path, and a 600 px code is written where
            // the provider maps it, doing the camera app's part.
            Files.write(new File(game.getCacheDir(), output.getPath().substring(7)).toPath(), png(600));
            shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
            assertScanned(CODE, true);
            // The photo under the cache is named photo.jpg and is deleted once scanned.
            assertFalse(new File(game.getCacheDir(), "photo.jpg").exists());

            // a cancelled camera leaves no photo to scan when the GL surface comes up again
            game.image_picker(true);
            shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
            // The call record was last cleared before this test, so a total of one
            // image_picker_resume means the second surface start found no photo.
            host.runGlThread(800, 480, 1);
            assertEquals(1, ShadowMekorama.callsOf("image_picker_resume").size());
            // Finished calls so far: resume, pick, text, cancel, camera and cancelled camera; the
            // sixth, index 5, is false.
            assertEquals(false, ShadowMekorama.callsOf("image_picker_finished").get(5)[0]);
            assertEquals(6, ShadowMekorama.callsOf("image_picker_finished").size());
        } finally {
            host.stop();
        }
    }

    @Test
    public void cameraScreenReturnsTheFirstCodeSeen() throws Exception {
        ActivityCapture capture = Robolectric.buildActivity(ActivityCapture.class, new Intent()).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy so the loop isn't affected if the callbacks change the holder's
        // list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            // 640 by 480 is only the surface size; the frames below use the camera's own preview
            // size.
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        // camera is private in the CameraUtil singleton; it is read by reflection here and checked
        // again for null after release.
        Field f = CameraUtil.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(CameraUtil.getInstance());
        ShadowCamera device = shadowOf(camera);
        assertTrue(device.isPreviewing());
        // The screen sets a 90 degree display rotation on the camera.
        assertEquals(90, device.getDisplayOrientation());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes: a 640 by 480
        // preview gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A uniform mid-grey frame holds no code, so the screen must stay open.
        java.util.Arrays.fill(frame, (byte) 128);
        device.invokePreviewCallback(frame);
        assertFalse(capture.isFinishing());

        BitMatrix m = qr(size.width, size.height);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        device.invokePreviewCallback(frame);
        // The first frame with a code finishes the screen with RESULT_OK, puts the payload under
        // data and releases the camera.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertArrayEquals(CODE, shadowOf(capture).getResultIntent().getByteArrayExtra("data"));
        assertTrue(device.isReleased());
        assertNull(f.get(CameraUtil.getInstance()));
    }
}
