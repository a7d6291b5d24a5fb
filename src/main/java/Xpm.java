/**
 *   It reads an XPM file through the native library and hands out its color table and pixels.
 */
class Xpm {
    // **********************
    // getXpmImage
    // **********************
    /**
     * @param fileName - null-terminated name of the XPM file; 0 means it was read
     */
    public static native int getXpmImage(byte[] fileName);

    // **********************
    // getXpmWidth
    // **********************
    public static native int getXpmWidth();

    // **********************
    // getXpmHeight
    // **********************
    public static native int getXpmHeight();

    // **********************
    // getXpmNumberOfColors
    // **********************
    public static native int getXpmNumberOfColors();

    // **********************
    // getXpmIndexedColorStr
    // **********************
    public static native String getXpmIndexedColorStr(int index);

    // **********************
    // getColorRGB
    // **********************
    /**
     * Gives the color as 0xRRGGBB, and 0 for a name that is no color, such as None.
     */
    public static native Integer getColorRGB(String colorStr);

    // **********************
    // getXpmPixelData
    // **********************
    /**
     * Fills pixels row-major with the color table index of each pixel.
     */
    public static native int getXpmPixelData(int[] pixels);

    // **********************
    // freeXpmImage
    // **********************
    public static native void freeXpmImage();
}
