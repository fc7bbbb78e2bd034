/*
 * Runs the whole plug-in story once as a printed walkthrough with no assertions. It offers camera
 * sizes, starts the activity with listeners on the four camera events, plugs devices in, asks for
 * and answers permission, starts a preview, captures and decodes a JPEG, then stops, unplugs and
 * destroys. Every step goes through KioskHost, which prints each call, its settled result and each
 * event, so the printed log is the output to read.
 */
package com.mirorio.kiosk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Base64;
import android.view.TextureView;

import com.getcapacitor.JSObject;
import com.jiangdg.utils.Size;
import com.jiangdg.uvc.UVCCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/**
 * The app at work, from its start: MainActivity under Robolectric, with the web layer, the user and the system
 * played by KioskHost. Run with: mvn test -Dtest=KioskExample
 */
@RunWith(RobolectricTestRunner.class)
public class KioskExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to standard output, so the plug-in's log lines appear
        // between the printed steps.
        ShadowLog.stream = System.out;
        // MJPEG offers two sizes and YUYV one; the decoded capture below prints which size the
        // preview streamed at.
        UVCCamera.offerSizes(UVCCamera.FRAME_FORMAT_MJPEG, new Size(1920, 1080), new Size(1280, 720));
        UVCCamera.offerSizes(UVCCamera.FRAME_FORMAT_YUYV, new Size(640, 480));

        KioskHost host = new KioskHost(System.out, "usbCameraAttached", "usbCameraDetached",
                "usbCameraPermissionGranted", "usbCameraError");
        System.out.println("MainActivity started: " + host.activity + " in " + host.activity.getPackageName());

        // The camera has the miscellaneous device class and one video interface, so only its
        // interface marks it as video; the keyboard is HID with no interfaces at all.
        UsbDevice camera = KioskHost.device(1, UsbConstants.USB_CLASS_MISC, UsbConstants.USB_CLASS_VIDEO);
        UsbDevice keyboard = KioskHost.device(2, UsbConstants.USB_CLASS_HID);
        System.out.println("plug in a UVC camera (id 1) and a keyboard (id 2)");
        host.plug(camera);
        host.plug(keyboard);
        host.call("listUsbCameras", new JSObject());

        // The first request is denied, so the second asks again and is granted; the third names id
        // 99, which was never plugged in, and the tests expect it to be rejected with "USB UVC
        // camera was not found".
        host.call("requestPermission", new JSObject().put("deviceId", 1));
        host.answerPermission(camera, false);
        host.call("requestPermission", new JSObject().put("deviceId", 1));
        host.answerPermission(camera, true);
        host.call("requestPermission", new JSObject().put("deviceId", 99));

        // The tests expect x and y as the TextureView's left and top margins and width and height
        // as its size, with scaleX -1 unless isMirrored is false.
        host.call("startPreview", new JSObject().put("deviceId", 1).put("x", 10).put("y", 20)
                .put("width", 320).put("height", 240));
        TextureView view = host.preview();
        System.out.println("TextureView " + view.getLayoutParams().width + "x" + view.getLayoutParams().height
                + " at " + view.getLeft() + "," + view.getTop() + ", scaleX " + view.getScaleX()
                + ", index " + ((android.view.ViewGroup) view.getParent()).indexOfChild(view));
        // Plays the render thread delivering the preview's surface; the tests also do this before
        // any capture.
        host.surfaceReady();

        KioskHost.Result capture = host.call("capture", new JSObject().put("quality", 85));
        String dataUrl = capture.data.getString("dataUrl");
        // Cuts at the first comma to drop the "data:image/jpeg;base64," prefix, then decodes the
        // Base64 body into the raw JPEG bytes that ImageIO reads.
        byte[] jpeg = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        System.out.println("captured JPEG of " + jpeg.length + " bytes, decoded as " + image.getWidth() + "x" + image.getHeight());

        host.call("stopPreview", new JSObject());
        System.out.println("TextureView after stopPreview: " + host.preview());
        // The tests expect this capture after stopPreview to be rejected with "Camera is not
        // running".
        host.call("capture", new JSObject());

        System.out.println("pull out the camera");
        host.unplug(camera);

        System.out.println("destroy the activity");
        // Destroying the activity reaches the plug-in's handleOnDestroy through the bridge; the
        // tests expect the listing that follows to be empty.
        host.controller.pause().stop().destroy();
        host.call("listUsbCameras", new JSObject());
    }
}
