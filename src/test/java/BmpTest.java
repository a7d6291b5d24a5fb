/*
 * Checks Bmp.loadBitmap against BMP files built by HostRun.bmp at 4, 8 and 24 bits in both row
 * orders. It also checks the null result for layouts that the loader refuses, and that the Bmp
 * program, started as its own process, shows a file on screen.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BmpTest
{
    // 5x3: odd width, so every depth pads its rows.
    static final int W = 5, H = 3;
    static final int[] PIXELS = new int[W * H];
    /**
     * Each row shifts the color sequence by one (row 0 starts at colors[0], row 1 at colors[1]),
     * so swapped rows or a wrong row order change the result. Five colors fit a 4-bit table.
     */
    static
    {
        int[] colors = { 0xff0000, 0x00ff00, 0x0000ff, 0x123456, 0xffffff };
        for (int i = 0; i < PIXELS.length; i++)
            PIXELS[i] = 0xff000000 | colors[(i + i / W) % colors.length];
    }

    @TempDir
    File dir;

    Image load(byte[] data) throws Exception
    {
        // Every call overwrites the same file in the temporary folder.
        File file = new File(dir, "t.bmp");
        Files.write(file.toPath(), data);
        return new Bmp().loadBitmap(file.getPath());
    }

    @Test
    void loadsEachDepthBottomUpAndTopDown() throws Exception
    {
        for (int bpp : new int[] { 4, 8, 24 })
            for (boolean topDown : new boolean[] { false, true })
            {
                Image image = load(HostRun.bmp(bpp, topDown, W, H, PIXELS, 0));
                int[] pixels = new int[W * H];
                // PixelGrabber returns default-model ARGB, which matches PIXELS because every
                // entry carries alpha ff.
                assertTrue(new PixelGrabber(image, 0, 0, W, H, pixels, 0, W).grabPixels());
                assertArrayEquals(PIXELS, pixels, bpp + " bits, top-down " + topDown);
            }
    }

    @Test
    void rejectsCompressedOtherDepthsOversizedTablesAndRowsPastTheEnd() throws Exception
    {
        // Compression 1 in the header.
        assertNull(load(HostRun.bmp(8, false, W, H, PIXELS, 1)));
        assertNull(load(HostRun.bmp(16, false, W, H, PIXELS, 0)));
        byte[] table = HostRun.bmp(4, false, W, H, PIXELS, 0);
        // Byte 46 is the colors-used field in the header that HostRun.bmp writes: the 14-byte file
        // header plus 32 bytes of the info header come before it. 17 entries is more than a 4-bit
        // index can reach.
        table[46] = 17;
        assertNull(load(table));
        // A width of 1000 whose rows the file can't hold.
        byte[] wide = HostRun.bmp(24, false, W, H, PIXELS, 0);
        // Bytes 18 and 19 are the low bytes of the little-endian width: 0x3e8.
        wide[18] = (byte) 0xe8;
        wide[19] = 3;
        assertNull(load(wide));
    }

    @Test
    void viewerShowsTheFile() throws Exception
    {
        int[] pixels = new int[40 * 40];
        Arrays.fill(pixels, 0xffff00ff);
        File file = new File(dir, "view.bmp");
        Files.write(file.toPath(), HostRun.bmp(24, false, 40, 40, pixels, 0));
        // Runs Bmp from target/classes with the JDK's own toolkit, not through stubs/host.
        Process viewer = new ProcessBuilder("java", "-cp", "target/classes", "Bmp", file.getPath()).start();
        try
        {
            boolean shown = false;
            // Polls the top-left 400x300 screen area up to 200 times, 50 ms apart, for any pixel
            // of the fill color, with alpha ignored.
            for (int i = 0; i < 200 && !shown; i++)
            {
                Thread.sleep(50);
                int[] screen = HostRun.ROBOT.createScreenCapture(new Rectangle(0, 0, 400, 300)).getRGB(0, 0, 400, 300, null, 0, 400);
                shown = Arrays.stream(screen).anyMatch(p -> (p & 0xffffff) == 0xff00ff);
            }
            assertTrue(shown);
        }
        finally
        {
            // The viewer is killed whether or not it showed the image.
            viewer.destroyForcibly();
        }
    }
}
