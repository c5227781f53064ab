/*
 * Gives each format a fixed int code, which frame processing reports as its format.
 */
package types;

/** Frame formats, valued as Android's PixelFormat and ImageFormat constants. */
public enum PixelFormat {
    RGBA_8888(1),
    YUV_420_888(0x23),
    YUV_NV21(0x11);

    public final int intValue;

    PixelFormat(int intValue) {
        this.intValue = intValue;
    }
}
