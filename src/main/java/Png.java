import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

/**
 *   It reads the PNG and generates the data array for the image.
 */
class Png {
    // **********************
    // pngInit
    // **********************
    public static native int pngInit(byte[] pngData);

    // **********************
    // getPngWidth
    // **********************
    public static native int getPngWidth();
    int imageWidth;

    // **********************
    // getPngHeight
    // **********************
    public static native int getPngHeight();
    int imageHeight;

    /**
     * Stays null when the native decoder rejects the data.
     */
    Image image = null;

    // **********************
    // getPngPixelData
    // **********************
    public static native int getPngPixelData(int[] pixels);
    /**
     * @param byteArray - byte array containing the PNG image whose file
     *                    data has been read into memory
     */
    public Png(byte[] byteArray) {
        // pngInit returning 0 means success. Width, height and pixels come from static native
        // state, so they must be fetched after pngInit and in this order.
        if(pngInit(byteArray) == 0)
        {
            imageWidth = getPngWidth();
            imageHeight = getPngHeight();

            // Filled row-major, with one packed int per pixel and a stride equal to the width.
            int []pixelArray = new int[imageWidth * imageHeight];
            getPngPixelData(pixelArray);

            image = Toolkit.getDefaultToolkit().createImage
                    (new MemoryImageSource(imageWidth, imageHeight, pixelArray, 0, imageWidth));
        }
    }

    // **********************
    // getImage
    // **********************
    public Image getImage() { return image; }

}
