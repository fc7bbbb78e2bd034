/*
 * Capacitor plugin that lets the web layer list USB video-class cameras, ask for USB permission,
 * show a live camera preview in a TextureView placed beneath the WebView, and grab one frame as a
 * JPEG data URL. Starting a preview follows a chain: startPreview builds the view on the UI
 * thread, its surface callback runs startCameraInternal to record the device and surface and
 * request permission, and the monitor's onConnect stores the control block and calls
 * startUvcCamera to open the camera, pick a size and stream into the surface. capture installs a
 * one-shot frame callback, while the stop paths tear down the camera and control block and reject
 * any waiting capture. State shared by USB callbacks, the UI thread and the frame thread lives in
 * volatile fields, and pendingCapture is guarded by the plugin's lock.
 */
package com.mirorio.kiosk;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.jiangdg.usb.USBMonitor;
import com.jiangdg.utils.Size;
import com.jiangdg.uvc.IFrameCallback;
import com.jiangdg.uvc.UVCCamera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The annotation name is the identifier the web side uses to reach these plugin methods.
 */
@CapacitorPlugin(name = "UsbUvcCamera")
public class UsbUvcCameraPlugin extends Plugin {

    /**
     * Created in load and set to null by handleOnDestroy; device lookups then find nothing, and
     * listings come back empty.
     */
    private volatile USBMonitor usbMonitor;
    /**
     * Non-null only while a camera is open; startUvcCamera sets it, and stopCameraInternal or a
     * failed start clears it.
     */
    private volatile UVCCamera uvcCamera;
    private volatile TextureView textureView;
    /**
     * Set by onConnect and read by startUvcCamera; cleared when the camera stops or fails to
     * start.
     */
    private volatile USBMonitor.UsbControlBlock usbCtrlBlock;
    /**
     * Set once the TextureView's surface exists; onConnect opens the camera only while this is
     * non-null.
     */
    private volatile SurfaceTexture activeSurfaceTexture;
    /**
     * -1 means no preview device; onDetach compares against it to decide whether the running
     * preview must stop.
     */
    private volatile int activeDeviceId = -1;
    /**
     * 640x480 until startUvcCamera picks the stream size; capture reads these to interpret frame
     * bytes, so they must match what the camera streams.
     */
    private volatile int previewWidth = 640;
    private volatile int previewHeight = 480;
    /**
     * The capture waiting for its frame. Its frame, a newer capture or a stop takes it under the
     * plugin's lock, so each capture settles once.
     */
    private PluginCall pendingCapture;

    /**
     * Registers one USB monitor for the plugin's lifetime and turns its callbacks into listener
     * events, each carrying cameraPayload fields.
     */
    @Override
    public void load() {
        Log.d("UsbUvcCameraPlugin", "Plugin loaded, registering USBMonitor...");
        usbMonitor = new USBMonitor(getContext(), new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                Log.d("UsbUvcCameraPlugin", "USB Device attached: " + device.getDeviceName());
                // Devices that are not video class raise no attach or detach event.
                if (isUvcDevice(device)) {
                    notifyListeners("usbCameraAttached", cameraPayload(device));
                }
            }

            @Override
            public void onDetach(UsbDevice device) {
                Log.d("UsbUvcCameraPlugin", "USB Device detached: " + device.getDeviceName());
                if (isUvcDevice(device)) {
                    // Only the detach of the camera being previewed stops it, posted to the UI
                    // thread because stopPreviewInternal removes a view.
                    if (device.getDeviceId() == activeDeviceId) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopPreviewInternal();
                            }
                        });
                    }
                    notifyListeners("usbCameraDetached", cameraPayload(device));
                }
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                Log.d("UsbUvcCameraPlugin", "USB Device connected/opened: " + device.getDeviceName());
                // Stored before the checks below because startUvcCamera reads the control block
                // from this field rather than from a parameter.
                usbCtrlBlock = ctrlBlock;
                notifyListeners("usbCameraPermissionGranted", cameraPayload(device));
                // Without a surface, nothing is opened here; the camera needs a texture to stream
                // into.
                if (activeSurfaceTexture == null) {
                    Log.d("UsbUvcCameraPlugin", "onConnect: no active surface yet, camera will start when surface is ready");
                    return;
                }
                // A second connect for an already running camera would otherwise destroy and
                // reopen it.
                if (uvcCamera != null) {
                    Log.d("UsbUvcCameraPlugin", "onConnect: camera already running, skipping duplicate startUvcCamera");
                    return;
                }
                startUvcCamera(device);
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                Log.d("UsbUvcCameraPlugin", "USB Device disconnected: " + device.getDeviceName());
                if (ctrlBlock != null) {
                    ctrlBlock.close();
                }
            }

            @Override
            public void onCancel(UsbDevice device) {
                Log.w("UsbUvcCameraPlugin", "USB Device connection cancelled/denied: " + device.getDeviceName());
                // Denial is reported as an error event carrying the device fields plus a message.
                JSObject payload = cameraPayload(device);
                payload.put("message", "USB camera permission was denied");
                notifyListeners("usbCameraError", payload);
            }
        });
        usbMonitor.register();
    }

    @Override
    protected void handleOnDestroy() {
        // After this, findUvcDevice returns null, so requestPermission rejects and listUsbCameras
        // resolves with an empty list.
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
    }

    @PluginMethod
    public void listUsbCameras(PluginCall call) {
        // Every attached USB device is returned, not just cameras, with isUvc marking the
        // video-class ones.
        JSArray cameras = new JSArray();
        if (usbMonitor != null) {
            List<UsbDevice> devices = usbMonitor.getDeviceList();
            Log.d("UsbUvcCameraPlugin", "listUsbCameras: found " + devices.size() + " total USB devices");
            for (UsbDevice device : devices) {
                boolean isUvc = isUvcDevice(device);
                Log.d("UsbUvcCameraPlugin", "Device: Name=" + device.getDeviceName() + 
                        ", VID=" + device.getVendorId() + ", PID=" + device.getProductId() + 
                        ", Class=" + device.getDeviceClass() + ", Subclass=" + device.getDeviceSubclass() +
                        ", IsUVC=" + isUvc);
                JSObject payload = cameraPayload(device);
                payload.put("isUvc", isUvc);
                cameras.put(payload);
            }
        } else {
            Log.w("UsbUvcCameraPlugin", "listUsbCameras: usbMonitor is null!");
        }
        JSObject result = new JSObject();
        result.put("cameras", cameras);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        Log.d("UsbUvcCameraPlugin", "requestPermission called for deviceId: " + deviceId);
        // The lookup matches on device id only, so an id for any attached USB device is accepted
        // here.
        UsbDevice device = findUvcDevice(deviceId);
        if (device == null) {
            call.reject("USB UVC camera was not found");
            return;
        }

        // Resolves as soon as the request is made; the user's answer arrives later as a
        // usbCameraPermissionGranted or usbCameraError event.
        usbMonitor.requestPermission(device);
        call.resolve();
    }

    @PluginMethod
    public void startPreview(PluginCall call) {
        int deviceId = call.getInt("deviceId", -1);
        int x = call.getInt("x", 0);
        int y = call.getInt("y", 0);
        // Position and size are used as layout margins and dimensions, so they are in view pixels.
        int width = call.getInt("width", 640);
        int height = call.getInt("height", 480);
        // Mirroring flips only the on-screen view; captured frames come from the camera callback
        // and are not flipped.
        boolean isMirrored = call.getBoolean("isMirrored", true);

        Log.d("UsbUvcCameraPlugin", "startPreview: deviceId=" + deviceId + ", x=" + x + ", y=" + y + ", w=" + width + ", h=" + height);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A running preview is torn down first, so at most one TextureView is in the
                    // hierarchy.
                    if (textureView != null) {
                        stopPreviewInternal();
                    }

                    // Get the Capacitor WebView
                    WebView webView = getBridge().getWebView();
                    // If the WebView has no parent, no view is added and the call still resolves.
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    if (parent != null) {
                        // Adding the TextureView at the WebView's own index puts it behind the
                        // WebView, so video shows only where the page is transparent.
                        int index = parent.indexOfChild(webView);

                        // Create TextureView
                        textureView = new TextureView(getContext());
                        
                        // Layout params for placement
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                        params.leftMargin = x;
                        params.topMargin = y;
                        textureView.setLayoutParams(params);
                        if (isMirrored) {
                            textureView.setScaleX(-1f);
                        }

                        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
                                Log.d("UsbUvcCameraPlugin", "onSurfaceTextureAvailable: w=" + w + ", h=" + h);
                                // The camera chain starts only here, after the surface exists,
                                // because startUvcCamera needs a SurfaceTexture to stream into.
                                startCameraInternal(deviceId, surfaceTexture);
                            }

                            @Override
                            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
                            }

                            @Override
                            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                Log.d("UsbUvcCameraPlugin", "onSurfaceTextureDestroyed");
                                stopCameraInternal();
                                // Returning true lets the TextureView release the surface texture
                                // itself.
                                return true;
                            }

                            @Override
                            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                            }
                        });

                        // Insert TextureView below WebView
                        parent.addView(textureView, index, params);
                        
                        // Set WebView background to transparent to see TextureView
                        webView.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // Resolving means the view was placed; streaming begins later, after
                    // permission and onConnect.
                    call.resolve();
                } catch (Exception e) {
                    call.reject("Failed to start preview: " + e.getMessage());
                }
            }
        });
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        Log.d("UsbUvcCameraPlugin", "stopPreview called");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopPreviewInternal();
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void capture(PluginCall call) {
        Log.d("UsbUvcCameraPlugin", "capture called");
        // The volatile field is read once, so a stop that nulls it mid-call does not affect this
        // capture's camera reference.
        final UVCCamera camera = uvcCamera;
        if (camera == null) {
            call.reject("Camera is not running");
            return;
        }

        // Passed to compressToJpeg, which takes 0 to 100.
        int quality = call.getInt("quality", 90);

        // A capture still waiting for its frame loses its callback below, so it is rejected.
        synchronized (this) {
            if (pendingCapture != null) {
                pendingCapture.reject("Capture was replaced by a newer capture");
            }
            pendingCapture = call;
        }

        // Set frame callback to capture a single frame
        camera.setFrameCallback(new IFrameCallback() {
            @Override
            public void onFrame(ByteBuffer frame) {
                // onFrame can fire again before the callback is cleared, and a newer capture or a
                // stop may have taken the call, so it is checked and taken under the plugin's lock.
                synchronized (UsbUvcCameraPlugin.this) {
                    if (pendingCapture != call) return;
                    pendingCapture = null;
                    // Clear frame callback immediately to avoid multiple frames
                    camera.setFrameCallback(null, 0);
                }

                try {
                    // Frames are delivered as NV21
                    byte[] data = new byte[frame.remaining()];
                    frame.get(data);

                    // Convert NV21 to JPEG
                    YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), quality, out);

                    byte[] jpegBytes = out.toByteArray();
                    // NO_WRAP keeps the Base64 text on one line so the data URL stays valid.
                    String base64Data = Base64.encodeToString(jpegBytes, Base64.NO_WRAP);

                    JSObject result = new JSObject();
                    result.put("dataUrl", "data:image/jpeg;base64," + base64Data);
                    // The reported size is the camera's frame size, not the on-screen view size.
                    result.put("width", previewWidth);
                    result.put("height", previewHeight);
                    call.resolve(result);
                } catch (Exception e) {
                    // The call was already taken from pendingCapture above, so only this path
                    // settles it.
                    call.reject("Failed to capture: " + e.getMessage());
                }
            }
        }, UVCCamera.PIXEL_FORMAT_NV21);
    }

    /**
     * The device and surface are recorded before the lookup, so onConnect sees the surface even if
     * the lookup fails; in that case no permission is requested and the camera does not start.
     */
    private void startCameraInternal(int deviceId, SurfaceTexture surfaceTexture) {
        this.activeDeviceId = deviceId;
        this.activeSurfaceTexture = surfaceTexture;
        
        UsbDevice device = findUvcDevice(deviceId);
        if (device == null) {
            Log.w("UsbUvcCameraPlugin", "startCameraInternal: device " + deviceId + " not found!");
            return;
        }

        // Request permission - the onConnect listener will trigger startUvcCamera when granted
        Log.d("UsbUvcCameraPlugin", "startCameraInternal: requesting permission for device: " + device.getDeviceName());
        usbMonitor.requestPermission(device);
    }

    private void startUvcCamera(UsbDevice device) {
        // Both inputs come from different callbacks, and the camera cannot open or render without
        // both.
        if (usbCtrlBlock == null || activeSurfaceTexture == null) {
            Log.w("UsbUvcCameraPlugin", "startUvcCamera abort: usbCtrlBlock or activeSurfaceTexture is null!");
            return;
        }

        try {
            Log.d("UsbUvcCameraPlugin", "startUvcCamera: opening UVC camera JNI...");
            // Any previous camera is released before a new one takes the control block.
            if (uvcCamera != null) {
                uvcCamera.destroy();
            }
            uvcCamera = new UVCCamera();
            uvcCamera.open(usbCtrlBlock);

            // Query supported preview sizes/formats
            List<Size> mjpegSizes = null;
            // Each size query has its own try, so a failure for one format still leaves the other
            // format's list usable.
            try {
                mjpegSizes = uvcCamera.getSupportedSizeList(UVCCamera.FRAME_FORMAT_MJPEG);
            } catch (Exception e) {
                Log.w("UsbUvcCameraPlugin", "Failed to get MJPEG size list: " + e.getMessage());
            }

            List<Size> yuyvSizes = null;
            try {
                yuyvSizes = uvcCamera.getSupportedSizeList(UVCCamera.FRAME_FORMAT_YUYV);
            } catch (Exception e) {
                Log.w("UsbUvcCameraPlugin", "Failed to get YUYV size list: " + e.getMessage());
            }

            // Log supported sizes for debugging
            if (mjpegSizes != null) {
                for (Size sz : mjpegSizes) {
                    Log.d("UsbUvcCameraPlugin", "MJPEG Size option: " + sz.width + "x" + sz.height);
                }
            }
            if (yuyvSizes != null) {
                for (Size sz : yuyvSizes) {
                    Log.d("UsbUvcCameraPlugin", "YUYV Size option: " + sz.width + "x" + sz.height);
                }
            }

            // Default values
            int chosenFormat = UVCCamera.FRAME_FORMAT_MJPEG;
            previewWidth = 640;
            previewHeight = 480;

            // Try to find the best match (prefer 1280x720, MJPEG before YUYV, else the first listed size)
            boolean foundMatch = false;

            // 1. Try MJPEG sizes
            if (mjpegSizes != null && !mjpegSizes.isEmpty()) {
                chosenFormat = UVCCamera.FRAME_FORMAT_MJPEG;
                for (Size sz : mjpegSizes) {
                    if (sz.width == 1280 && sz.height == 720) {
                        previewWidth = 1280;
                        previewHeight = 720;
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    // Use the first MJPEG size
                    previewWidth = mjpegSizes.get(0).width;
                    previewHeight = mjpegSizes.get(0).height;
                    foundMatch = true;
                }
            }

            // 2. If no MJPEG found, try YUYV
            if (!foundMatch && yuyvSizes != null && !yuyvSizes.isEmpty()) {
                chosenFormat = UVCCamera.FRAME_FORMAT_YUYV;
                for (Size sz : yuyvSizes) {
                    if (sz.width == 1280 && sz.height == 720) {
                        previewWidth = 1280;
                        previewHeight = 720;
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    previewWidth = yuyvSizes.get(0).width;
                    previewHeight = yuyvSizes.get(0).height;
                }
            }

            Log.d("UsbUvcCameraPlugin", "startUvcCamera: setting preview size: " + previewWidth + "x" + previewHeight + ", format: " + chosenFormat);
            // The texture buffer is sized to the stream so each frame fills it, and the view then
            // scales it to its layout size.
            activeSurfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
            uvcCamera.setPreviewSize(previewWidth, previewHeight, chosenFormat);

            // Set preview display to our SurfaceTexture
            uvcCamera.setPreviewTexture(activeSurfaceTexture);

            // Start rendering the stream
            uvcCamera.startPreview();
            Log.d("UsbUvcCameraPlugin", "startUvcCamera: UVC camera preview started successfully.");
        } catch (Exception e) {
            Log.e("UsbUvcCameraPlugin", "Error starting UVC camera: " + e.getMessage(), e);
            // Clearing the camera and control block lets a later onConnect pass its guard and try
            // again.
            if (uvcCamera != null) {
                try {
                    uvcCamera.destroy();
                } catch (Exception ignored) {}
                uvcCamera = null;
            }
            usbCtrlBlock = null;
        }
    }

    /**
     * Removes a view, so callers post it to the UI thread.
     */
    private void stopPreviewInternal() {
        stopCameraInternal();
        // Removing the view can fire onSurfaceTextureDestroyed, which runs stopCameraInternal
        // again; each step there checks for null first, so the repeat does nothing.
        if (textureView != null) {
            WebView webView = getBridge().getWebView();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(textureView);
            }
            textureView = null;
        }
    }

    /**
     * Runs when the preview or surface ends or the device detaches. The preview is stopped before
     * destroy, the control block is closed, any waiting capture is rejected, and the device id and
     * surface are reset.
     */
    private void stopCameraInternal() {
        if (uvcCamera != null) {
            try {
                uvcCamera.stopPreview();
                uvcCamera.destroy();
            } catch (Exception ignored) {
            }
            uvcCamera = null;
        }
        if (usbCtrlBlock != null) {
            try {
                usbCtrlBlock.close();
            } catch (Exception ignored) {
            }
            usbCtrlBlock = null;
        }
        // A capture still waiting gets no frame now.
        synchronized (this) {
            if (pendingCapture != null) {
                pendingCapture.reject("Camera is not running");
                pendingCapture = null;
            }
        }
        activeSurfaceTexture = null;
        activeDeviceId = -1;
    }

    /**
     * Matches only on device id; the video-class check is left to callers.
     */
    private UsbDevice findUvcDevice(int deviceId) {
        if (usbMonitor == null) {
            return null;
        }
        for (UsbDevice device : usbMonitor.getDeviceList()) {
            if (device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    private boolean isUvcDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        // Video class (14) on the device itself or on any of its interfaces
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO) {
            return true;
        }

        for (int index = 0; index < device.getInterfaceCount(); index++) {
            if (device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null device gives an empty object. The label falls back to a fixed text when the device
     * has no product name, and hasPermission is false once the monitor is gone.
     */
    private JSObject cameraPayload(UsbDevice device) {
        JSObject camera = new JSObject();
        if (device == null) {
            return camera;
        }
        camera.put("deviceId", device.getDeviceId());
        camera.put("vendorId", device.getVendorId());
        camera.put("productId", device.getProductId());
        camera.put("label", device.getProductName() != null ? device.getProductName() : "USB UVC Camera");
        camera.put("hasPermission", usbMonitor != null && usbMonitor.hasPermission(device));
        return camera;
    }
}
