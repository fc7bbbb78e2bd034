// Fills a gap of Robolectric, the Android host here: its YuvImage.compressToJpeg writes nothing, where the
// platform's JPEG encoder writes the frame. This shadow converts the NV21 frame and encodes it as a real JPEG.
package org.robolectric.shadows;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // A YUY2 image gives false here, where the platform encodes it too.
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        // The image's strides are ignored, and a rectangle outside the image is not rejected,
        // unlike the platform, which throws IllegalArgumentException.
        byte[] data = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int frameSize = width * realYuvImage.getHeight();
        int[] colors = new int[rectangle.width() * rectangle.height()];
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                int row = rectangle.top + y;
                int column = rectangle.left + x;
                int luma = data[row * width + column] & 0xff;
                int chroma = frameSize + (row / 2) * width + (column & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                colors[y * rectangle.width() + x] = 0xff000000
                        | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8
                        | clamp(luma + 1.772 * u);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
