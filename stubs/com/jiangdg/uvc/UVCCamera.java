// Plain stand-in for UVCCamera of the UVC camera library (com.jiangdg): the native driver and the camera
// device itself, which can't be had here. It streams a plain grey picture at the preview size.
package com.jiangdg.uvc;

import android.graphics.SurfaceTexture;

import com.jiangdg.usb.USBMonitor;
import com.jiangdg.utils.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_NV21 = 5;

    /** The sizes that the plugged-in camera offers in each frame format; whoever plugs it in sets them. */
    private static final Map<Integer, List<Size>> offeredSizes = new HashMap<>();

    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width;
    private int height;
    private SurfaceTexture previewTexture;
    private volatile IFrameCallback frameCallback;
    private volatile Thread streaming;

    public static void offerSizes(int frameFormat, Size... sizes) {
        offeredSizes.put(frameFormat, Arrays.asList(sizes));
    }

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public List<Size> getSupportedSizeList(int frameFormat) {
        return new ArrayList<>(offeredSizes.getOrDefault(frameFormat, new ArrayList<>()));
    }

    /**
     * The frame format is ignored and no size is refused, where the library throws
     * IllegalArgumentException for a size the camera can't deliver.
     */
    public void setPreviewSize(int width, int height, int frameFormat) {
        this.width = width;
        this.height = height;
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    /** Streams frames from a thread of its own, as the driver does, until stopPreview. */
    public synchronized void startPreview() {
        if (ctrlBlock == null || previewTexture == null || streaming != null) {
            return;
        }
        streaming = new Thread(this::stream, "UVCCamera");
        streaming.setDaemon(true);
        streaming.start();
    }

    /** Frames go to the callback as NV21 of the preview size until the callback is cleared with null. */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        // The pixelFormat argument is never read, unlike the library, which converts frames to the
        // format asked for.
        frameCallback = callback;
    }

    public synchronized void stopPreview() {
        Thread thread = streaming;
        streaming = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        frameCallback = null;
        ctrlBlock = null;
    }

    private void stream() {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        while (streaming == Thread.currentThread()) {
            IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onFrame(ByteBuffer.wrap(frame).asReadOnlyBuffer());
            }
            try {
                // Frames come every 33 ms, whatever frame rate the camera offers.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
