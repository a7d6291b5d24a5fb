/*
 * Shared by the tests. start and run launch stubs/host in a given folder with extra environment
 * and merged stdout and stderr. rgb reads the real screen through one Robot kept for the JVM's
 * life. writeImage and bmp build small two-color images in XPM, BMP or any ImageIO format. A
 * finished run is kept as its exit code and all its output text.
 */
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Starts the programs through stubs/host in a folder, as a user would, reads the root window's
 * pixels and writes the small images the tests use.
 */
class HostRun
{
    static final File HOST = new File("stubs/host").getAbsoluteFile();
    // Held for the whole run: the X server resets the root window when its last client leaves.
    static final Robot ROBOT;
    static
    {
        try
        {
            ROBOT = new Robot();
        }
        catch (AWTException e)
        {
            // Without a Robot no screen check can work, so class loading fails at once.
            throw new IllegalStateException(e);
        }
    }

    final int exitCode;
    final String output;

    HostRun(int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    static Process start(File dir, Map<String, String> env, String... args) throws IOException
    {
        // The host script comes first, then the class name and its arguments.
        List<String> command = new ArrayList<>(List.of(HOST.getPath()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Entries are added to the inherited environment, replacing any of the same name.
        builder.environment().putAll(env);
        return builder.start();
    }

    static HostRun run(File dir, Map<String, String> env, String... args) throws Exception
    {
        Process process = start(dir, env, args);
        // A run that takes over 30 s is killed and waited for, so exitValue below does not throw.
        if (!process.waitFor(30, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor();
        // Output is read only after the process has ended.
        return new HostRun(process.exitValue(), new String(process.getInputStream().readAllBytes()));
    }

    /** Runs with os.version pinned. */
    static HostRun run(File dir, String osVersion, String... args) throws Exception
    {
        return run(dir, Map.of("JAVA_OPTS", "-Dos.version=" + osVersion), args);
    }

    static int rgb(int x, int y)
    {
        // The alpha byte is masked off so that results compare with plain 0xRRGGBB values.
        return ROBOT.getPixelColor(x, y).getRGB() & 0xffffff;
    }

    static File nwgfx(File dir)
    {
        // The nwgfx folder under a directory literally named sys: inside dir.
        return new File(dir, "sys:/java/nwgfx");
    }

    /** Writes a width x height image whose top half is top and bottom half is bottom. */
    static void writeImage(File file, int width, int height, int top, int bottom) throws IOException
    {
        file.getParentFile().mkdirs();
        String name = file.getName().toLowerCase();
        if (name.endsWith(".xpm"))
        {
            // The XPM values line gives width, height, 2 colors and 1 character per pixel; color a
            // is top and b is bottom.
            StringBuilder xpm = new StringBuilder("/* XPM */\nstatic char *img[] = {\n\"" + width + " " + height + " 2 1\",\n");
            xpm.append(String.format("\"a c #%06x\",\n\"b c #%06x\"", top, bottom));
            // Rows before height / 2 use a: for 48 rows that is rows 0 to 23. With an odd height,
            // the middle row goes to bottom.
            for (int y = 0; y < height; y++)
                xpm.append(",\n\"").append((y < height / 2 ? "a" : "b").repeat(width)).append('"');
            Files.writeString(file.toPath(), xpm.append("\n};\n"));
            return;
        }
        int[] pixels = new int[width * height];
        // The same split as the XPM rows: the first width × (height / 2) pixels are top.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = i < width * (height / 2) ? top : bottom;
        if (name.endsWith(".bmp"))
        {
            Files.write(file.toPath(), bmp(24, false, width, height, pixels, 0));
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        // Any other extension is passed to ImageIO as the format name, such as png, gif or jpg.
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
    }

    /**
     * An uncompressed-layout BMP of the given depth, rows bottom-up or top-down, with the image
     * size field left 0 and, below 24 bits, a color table of the colors used.
     */
    static byte[] bmp(int bpp, boolean topDown, int width, int height, int[] pixels, int compression)
    {
        List<Integer> table = new ArrayList<>();
        if (bpp < 24)
            for (int p : pixels)
                if (!table.contains(p))
                    table.add(p);
        // Rows are padded to a multiple of 4 bytes. For example, 5 pixels at 4 bits are 20 bits,
        // and (20 + 31) / 32 × 4 = 4 bytes.
        int rowBytes = (width * bpp + 31) / 32 * 4;
        int offset = 54 + table.size() * 4;
        // allocate zero-fills, so the padding and the unused low nibble of an odd last 4-bit pixel
        // stay 0.
        ByteBuffer b = ByteBuffer.allocate(offset + rowBytes * height).order(ByteOrder.LITTLE_ENDIAN);
        // File header: signature, total size, reserved, and the pixel data offset, which lies past
        // the 54 header bytes and the table.
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(offset);
        // Info header of 40 bytes; a negative height marks top-down rows.
        b.putInt(40).putInt(width).putInt(topDown ? -height : height).putShort((short) 1).putShort((short) bpp);
        // Compression as given, image size 0, two resolution fields, then the table's entry count
        // at byte 46 and 0 important colors.
        b.putInt(compression).putInt(0).putInt(2835).putInt(2835).putInt(table.size()).putInt(0);
        // Each entry, written as a little-endian int, lays out blue, green, red, 0.
        for (int c : table)
            b.putInt(c & 0xffffff);
        for (int row = 0; row < height; row++)
        {
            // Bottom-up files store the last image row first.
            int y = topDown ? row : height - 1 - row;
            int start = b.position();
            for (int x = 0; x < width; x++)
            {
                int p = pixels[y * width + x];
                // 24-bit pixels are written blue, green, red. At 4 bits, an even x starts a byte
                // with its index in the high nibble, and an odd x ORs its index into the low
                // nibble of that same byte.
                if (bpp == 24)
                    b.put((byte) p).put((byte) (p >> 8)).put((byte) (p >> 16));
                else if (bpp == 8)
                    b.put((byte) table.indexOf(p));
                else if (x % 2 == 0)
                    b.put((byte) (table.indexOf(p) << 4));
                else
                    b.put(b.position() - 1, (byte) (b.get(b.position() - 1) | table.indexOf(p)));
            }
            // Skips to the next row, leaving the padding zero.
            b.position(start + rowBytes);
        }
        return b.array();
    }
}
