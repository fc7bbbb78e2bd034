// Stand-in for IFrameCallback of the UVC camera library (com.jiangdg), which no registry here serves.
package com.jiangdg.uvc;

import java.nio.ByteBuffer;

/** Receives the preview's frames in the pixel format asked for. */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
