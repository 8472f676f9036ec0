/*
 * Integer helpers for blending one ARGB color over another.
 */
package unnamed;

import android.graphics.Color;

public final class ColorMath {
    /** Source-over composite of top over bottom. Fully transparent on both gives 0. */
    public static int blend(int top, int bottom) {
        int topAlpha = Color.alpha(top);
        int bottomAlpha = Color.alpha(bottom);
        // For example, a half-transparent red (alpha 128) over opaque white gives 255 - 127*0/255
        // = 255.
        int alpha = 0xff - (0xff - topAlpha) * (0xff - bottomAlpha) / 0xff;
        if (alpha == 0) {
            return 0;
        }
        return Color.argb(alpha,
                channel(Color.red(top), topAlpha, Color.red(bottom), bottomAlpha, alpha),
                channel(Color.green(top), topAlpha, Color.green(bottom), bottomAlpha, alpha),
                channel(Color.blue(top), topAlpha, Color.blue(bottom), bottomAlpha, alpha));
    }

    public static int channel(int top, int topAlpha, int bottom, int bottomAlpha, int alpha) {
        // Each channel is weighted by its alpha and then divided by alpha*255 to un-premultiply.
        // In the red-over-white case, green is 255*255*127/(255*255) = 127, so the result is
        // 0xFFFF7F7F.
        return (0xff * top * topAlpha + bottom * bottomAlpha * (0xff - topAlpha)) / (alpha * 0xff);
    }
}
