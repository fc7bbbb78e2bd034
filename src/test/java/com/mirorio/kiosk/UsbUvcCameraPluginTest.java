/*
 * Checks each job of the USB camera plug-in through the same KioskHost driver, using a fresh
 * activity and a silent host for every test. Each test starts with MJPEG offering only 640x360 and
 * YUYV offering nothing, so a capture reports 640x360 unless a test offers other sizes. The
 * preview helper plugs in and grants the camera, starts the preview and makes its surface
 * available. Assertions then read the events list, the view tree around the WebView, or the result
 * of capture.
 */
package com.mirorio.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.jiangdg.utils.Size;
import com.jiangdg.uvc.UVCCamera;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UsbUvcCameraPluginTest {

    /**
     * These are the same devices that KioskExample uses: id 1 is a miscellaneous-class device with
     * a video interface, and id 2 is an HID device with no interfaces.
     */
    private final UsbDevice camera = KioskHost.device(1, UsbConstants.USB_CLASS_MISC, UsbConstants.USB_CLASS_VIDEO);
    private final UsbDevice keyboard = KioskHost.device(2, UsbConstants.USB_CLASS_HID);
    private KioskHost host;

    @Before
    public void setUp() {
        UVCCamera.offerSizes(UVCCamera.FRAME_FORMAT_MJPEG, new Size(640, 360));
        // YUYV gets no sizes, so the capture tests expect the single MJPEG size, 640x360.
        UVCCamera.offerSizes(UVCCamera.FRAME_FORMAT_YUYV);
        host = new KioskHost(null, "usbCameraAttached", "usbCameraDetached", "usbCameraPermissionGranted", "usbCameraError");
    }

    /**
     * Arguments alternate between key and value, so options("deviceId", 1) gives {"deviceId":1};
     * an odd count throws ArrayIndexOutOfBoundsException and a key that is not a String throws
     * ClassCastException.
     */
    private static JSObject options(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return options;
    }

    /** Plugs the camera in, grants it, and starts its preview up to the stream. */
    private void preview(Object... keysAndValues) {
        host.plug(camera);
        host.answerPermission(camera, true);
        // deviceId is put after the given pairs, so it always ends up as 1.
        JSObject options = options(keysAndValues).put("deviceId", 1);
        assertNull(host.call("startPreview", options).error);
        host.surfaceReady();
    }

    private KioskHost.Result capture() {
        return host.call("capture", options("quality", 80));
    }

    // Job 1
    @Test
    public void appStartLoadsPluginAndRegistersUsbMonitor() {
        // Asserts that a receiver for attach broadcasts is registered as soon as the app starts,
        // before any device is plugged in.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
        assertNotNull(host.call("listUsbCameras", new JSObject()).data);
    }

    // Job 2
    @Test
    public void attachAndDetachEventsComeForVideoDevicesOnly() {
        host.plug(camera);
        host.plug(keyboard);
        host.unplug(keyboard);
        host.unplug(camera);
        // The expected JSON for the camera: 4660 is the vendor 0x1234 from KioskHost.device,
        // product 1 is its id, and hasPermission is false because plug adds devices without
        // permission.
        String payload = "{\"deviceId\":1,\"vendorId\":4660,\"productId\":1,\"label\":\"USB UVC Camera\",\"hasPermission\":false}";
        // List equality checks the order as well as the content, and that the keyboard produced no
        // event at all.
        assertEquals(Arrays.asList("usbCameraAttached " + payload, "usbCameraDetached " + payload), host.events);
    }

    // Job 3
    @Test
    public void listFlagsVideoClassOnDeviceOrOnAnInterface() throws Exception {
        host.plug(camera);
        host.plug(keyboard);
        // Device 3 has the video class on the device itself and no interfaces, which is the other
        // way a device counts as UVC.
        host.plug(KioskHost.device(3, UsbConstants.USB_CLASS_VIDEO));
        JSONArray cameras = host.call("listUsbCameras", new JSObject()).data.getJSONArray("cameras");
        // All three devices are listed, the keyboard included; only the isUvc flag tells them
        // apart.
        assertEquals(3, cameras.length());
        for (int i = 0; i < cameras.length(); i++) {
            int id = cameras.getJSONObject(i).getInt("deviceId");
            assertEquals("device " + id, id != 2, cameras.getJSONObject(i).getBoolean("isUvc"));
        }
    }

    // Job 4
    @Test
    public void requestPermissionResolvesAndGrantFiresEvent() {
        host.plug(camera);
        assertNull(host.call("requestPermission", options("deviceId", 1)).error);
        host.answerPermission(camera, true);
        // Entry 0 is the attach event from plug, so the permission event is at index 1.
        assertTrue(host.events.get(1).startsWith("usbCameraPermissionGranted {\"deviceId\":1,"));
        assertTrue(host.events.get(1).endsWith("\"hasPermission\":true}"));
    }

    @Test
    public void permissionDenialAndUnknownDeviceFail() {
        host.plug(camera);
        host.call("requestPermission", options("deviceId", 1));
        host.answerPermission(camera, false);
        assertTrue(host.events.get(1).startsWith("usbCameraError {\"deviceId\":1,"));
        assertTrue(host.events.get(1).endsWith("\"message\":\"USB camera permission was denied\"}"));
        // An unknown id is rejected by the call itself, with no event.
        assertEquals("USB UVC camera was not found", host.call("requestPermission", options("deviceId", 99)).error);
    }

    // Job 5
    @Test
    public void startPreviewPlacesMirroredViewUnderTransparentWebViewAndStreams() {
        // The WebView's background is made white first, so the transparency check below can only
        // pass if startPreview cleared it.
        host.activity.getBridge().getWebView().setBackgroundColor(Color.WHITE);
        preview("x", 10, "y", 20, "width", 320, "height", 240);
        TextureView view = host.preview();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // x and y become the left and top margins, and width and height become the view's size.
        assertEquals(Arrays.asList(10, 20, 320, 240), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        // A scaleX of -1 flips the view horizontally, which is the expected default.
        assertEquals(-1f, view.getScaleX(), 0f);
        FrameLayout parent = (FrameLayout) view.getParent();
        // The view must sit one index below the WebView in the same FrameLayout, which puts it
        // directly beneath the WebView in drawing order.
        assertEquals(parent.indexOfChild(host.activity.getBridge().getWebView()) - 1, parent.indexOfChild(view));
        assertEquals(Color.TRANSPARENT, shadowOf(host.activity.getBridge().getWebView()).getBackgroundColor());
        // The view is 320 wide, but capture reports 640, the width of the stream.
        assertEquals(640, capture().data.optInt("width"));
    }

    @Test
    public void secondStartPreviewReplacesTheFirstAndMayBeUnmirrored() {
        preview();
        preview("isMirrored", false);
        // Only the WebView and one TextureView remain, so the second start removed the first view.
        assertEquals(2, ((FrameLayout) host.preview().getParent()).getChildCount());
        assertEquals(1f, host.preview().getScaleX(), 0f);
    }

    @Test
    public void previewSizeRule() {
        // Each case takes three rows: the MJPEG sizes, the YUYV sizes and the expected capture
        // size. Case 0 offers MJPEG 640x480 and 1280x720 with YUYV 800x600 and expects 1280x720.
        // Case 1 offers MJPEG 1024x576 and 1280x720 and no YUYV, and expects 1280x720. Case 2
        // offers only YUYV 320x240 and 1280x720 and expects 1280x720. Case 3 offers only YUYV
        // 320x240 and 160x120 and expects 320x240. Case 4 offers nothing and expects 640x480.
        Size[][] mjpegYuyvChosen = {
                {new Size(640, 480), new Size(1280, 720)}, {new Size(800, 600)}, {new Size(1280, 720)},
                {new Size(1024, 576), new Size(1280, 720)}, {}, {new Size(1280, 720)},
                {}, {new Size(320, 240), new Size(1280, 720)}, {new Size(1280, 720)},
                {}, {new Size(320, 240), new Size(160, 120)}, {new Size(320, 240)},
                {}, {}, {new Size(640, 480)},
        };
        // Every case calls preview() again on the same host, so each case after the first starts
        // over a preview that is already running.
        for (int i = 0; i < mjpegYuyvChosen.length; i += 3) {
            UVCCamera.offerSizes(UVCCamera.FRAME_FORMAT_MJPEG, mjpegYuyvChosen[i]);
            UVCCamera.offerSizes(UVCCamera.FRAME_FORMAT_YUYV, mjpegYuyvChosen[i + 1]);
            preview();
            JSObject frame = capture().data;
            // Only the first size in the third row is read.
            Size chosen = mjpegYuyvChosen[i + 2][0];
            // The message names the case, such as "case 3" for the rows that start at index 9.
            assertEquals("case " + i / 3, chosen.width + "x" + chosen.height, frame.optInt("width") + "x" + frame.optInt("height"));
        }
    }

    // Job 6
    @Test
    public void captureGivesJpegOfPreviewSize() throws Exception {
        // Before any preview has started, capture is rejected.
        assertEquals("Camera is not running", capture().error);
        preview();
        JSObject result = capture().data;
        String dataUrl = result.getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,", the prefix checked just above.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decode(dataUrl.substring(23), Base64.DEFAULT)));
        assertEquals(Arrays.asList(640, 360), Arrays.asList(result.getInt("width"), result.getInt("height")));
        // The reported size and the decoded JPEG's size must both equal the offered 640x360.
        assertEquals(Arrays.asList(640, 360), Arrays.asList(image.getWidth(), image.getHeight()));

        // Two captures and a stop, sent before a frame arrives: each call settles.
        CountDownLatch settled = new CountDownLatch(3);
        // These calls go straight to the bridge, not through KioskHost.call, which would idle the
        // looper and wait after each one; here all three are sent before anything is run.
        for (String method : new String[] {"capture", "capture", "stopPreview"}) {
            host.activity.getBridge().callPluginMethod("UsbUvcCamera", method, new PluginCall(options(), (data, error) -> settled.countDown()));
        }
        // Only the settling is checked, within five seconds; the order and outcome of the three
        // calls are not.
        assertTrue(settled.await(5, TimeUnit.SECONDS));
    }

    // Job 7
    @Test
    public void stopPreviewRemovesViewAndStopsCamera() {
        preview();
        assertNull(host.call("stopPreview", new JSObject()).error);
        // After stopPreview no TextureView is left beside the WebView.
        assertNull(host.preview());
        assertEquals("Camera is not running", capture().error);
    }

    @Test
    public void pullingOutThePreviewingDeviceAloneTearsThePreviewDown() {
        preview();
        host.plug(keyboard);
        host.unplug(keyboard);
        // Detaching the keyboard and an unknown video device (id 3) must leave the preview
        // running; only the camera's own detach ends it.
        host.unplug(KioskHost.device(3, UsbConstants.USB_CLASS_VIDEO));
        assertNotNull(host.preview());
        assertNull(capture().error);
        host.unplug(camera);
        assertNull(host.preview());
        assertEquals("Camera is not running", capture().error);
    }

    // Job 8
    @Test
    public void destroyedActivityLeavesEmptyList() throws Exception {
        host.plug(camera);
        // The camera stays in ShadowUsbManager, yet the test expects an empty list and no receiver
        // left once the activity is destroyed.
        host.controller.pause().stop().destroy();
        assertEquals(0, host.call("listUsbCameras", new JSObject()).data.getJSONArray("cameras").length());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
    }
}
