/*
 * Runs SetBG and Upgrade through HostRun in a fresh temporary folder, with os.version and other
 * environment pinned per run. The tests then check the exit code, the printed output, the screen
 * pixels and background.properties. load and save read and write that file and are shared with
 * BackgroundTest; the assertion helpers compare screen pixels, with assertNear allowing small
 * color drift.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SetBG and Upgrade, started through stubs/host in a fresh folder. */
class SetBGTest
{
    /**
     * Two-color images are written with TOP above BOTTOM, or the reverse, and BORDER is passed as
     * the border color, so each sampled pixel tells which part was painted.
     */
    static final int TOP = 0xff0000, BOTTOM = 0x0000ff, BORDER = 0x00ff00;

    @TempDir
    File dir;

    static Properties load(File file) throws Exception
    {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            // Properties.load treats backslash as an escape, so saved backslash paths come back
            // unescaped.
            props.load(in);
        }
        return props;
    }

    static void save(File file, String... keysAndValues) throws Exception
    {
        StringBuilder text = new StringBuilder();
        // Values go in as raw text with no escaping, so a caller whose value holds backslashes
        // must double them. Keys and values alternate, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            text.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append('\n');
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static void assertNear(int expected, int actual)
    {
        // Each of the three 8-bit channels must differ by less than 24, which allows for lossy
        // formats such as jpg.
        for (int shift = 0; shift < 24; shift += 8)
            assertTrue(Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 24,
                String.format("expected %06x, was %06x", expected, actual));
    }

    /** A 64x48 image centered on the 1024x768 screen: its top half, bottom half and the border. */
    static void assertCentered(int top, int bottom, int border)
    {
        // A 64x48 image centered on 1024 × 768 covers x 480 to 543 and y 360 to 407. y 370 falls
        // in its top 24 rows, y 400 in its bottom 24, and (10, 10) lies outside the image.
        assertNear(top, HostRun.rgb(512, 370));
        assertNear(bottom, HostRun.rgb(512, 400));
        assertNear(border, HostRun.rgb(10, 10));
    }

    @Test
    void noOptionsPaintsDefaultsAndSavesThemOrPaintsTheSavedSettings() throws Exception
    {
        File props = new File(HostRun.nwgfx(dir), "background.properties");
        // With no properties file and no options, the defaults are expected to be painted and
        // saved.
        HostRun run = HostRun.run(dir, "5.0", "SetBG");
        assertEquals(0, run.exitCode, run.output);
        assertEquals(0x008080, HostRun.rgb(10, 10));
        assertEquals(0x008080, HostRun.rgb(700, 500));
        Properties saved = load(props);
        assertEquals("#0000FF", saved.getProperty("bgcolor"));
        assertTrue(saved.getProperty("bgimage").endsWith("\\nwgfx\\pixmaps\\Nw_tile.xpm"));
        assertEquals("tile", saved.getProperty("image.style"));

        // A saved color with NONE as the image should fill the whole screen with that color.
        save(props, "bgcolor", "#123456", "bgimage", "NONE");
        HostRun.run(dir, "5.0", "SetBG");
        assertEquals(0x123456, HostRun.rgb(700, 500));

        // Version 6 defaults: the 640x480 image centered on #CC0000; -np writes nothing.
        props.delete();
        assertEquals(0, HostRun.run(dir, "6.1", "SetBG", "-np").exitCode);
        assertEquals(0xcc0000, HostRun.rgb(10, 10));
        assertEquals(0xc0c0c0, HostRun.rgb(512, 384));
        assertFalse(props.exists());
    }

    @Test
    void fnPaintsEachImageTypeCenteredOrTiledAndNoneAsTheColor() throws Exception
    {
        for (String type : new String[] { "xpm", "bmp", "png", "gif", "jpg" })
        {
            // jpg is checked like the rest through assertCentered, whose assertNear allows for its
            // loss.
            HostRun.writeImage(new File(HostRun.nwgfx(dir), "pixmaps/img." + type), 64, 48, TOP, BOTTOM);
            // -np keeps this run from writing properties; -fn names a file in pixmaps.
            HostRun run = HostRun.run(dir, "5.0", "SetBG", "-np", "-fn", "img." + type, "-border", "#00ff00", "-center");
            assertEquals(0, run.exitCode, type + ": " + run.output);
            assertCentered(TOP, BOTTOM, BORDER);
        }

        // A name with ':' is taken as it is; the tile starts at the top left corner.
        File full = new File(dir, "sys:/images/tile.png");
        HostRun.writeImage(full, 64, 48, BOTTOM, TOP);
        HostRun.run(dir, "5.0", "SetBG", "-np", "-fn", "sys:\\images\\tile.png", "-tile");
        // x 74 is 10 pixels into the second tile, and tile.png has BOTTOM in rows 0 to 23 and TOP
        // in rows 24 to 47, so y 10 and y 40 show both halves repeated across.
        assertEquals(BOTTOM, HostRun.rgb(74, 10));
        assertEquals(TOP, HostRun.rgb(74, 40));

        HostRun.run(dir, "5.0", "SetBG", "-np", "-fn", "NONE", "-border", "#00ff00");
        // With NONE, the border color fills the screen.
        assertEquals(BORDER, HostRun.rgb(512, 384));
    }

    @Test
    void splashShowsTheOptionImageThenTheSavedSettings() throws Exception
    {
        save(new File(HostRun.nwgfx(dir), "background.properties"), "bgcolor", "#112233", "bgimage", "NONE");
        Process process = HostRun.start(dir, Map.of(), "SetBG", "-np", "-splash", "-fn", "NONE", "-border", "#445566");
        // Samples one pixel as fast as possible while SetBG runs, to catch the option's color
        // shown briefly before the saved settings.
        Set<Integer> seen = new HashSet<>();
        while (process.isAlive())
            seen.add(HostRun.rgb(5, 5));
        assertEquals(0, process.exitValue());
        assertTrue(seen.contains(0x445566), seen.toString());
        // After exit, the saved color remains.
        assertEquals(0x112233, HostRun.rgb(5, 5));
    }

    @Test
    void i18nFindsTheLanguageFolderThenFolder4AndTheDefaultExtensions() throws Exception
    {
        File locale = new File(HostRun.nwgfx(dir), "locale/pixmaps");
        // locale/pixmaps/6pack/<language id> is where version 6.1 with language 7 is expected to
        // find logo; -fn gives no extension.
        HostRun.writeImage(new File(locale, "6pack/7/logo.png"), 64, 48, TOP, BOTTOM);
        HostRun run = HostRun.run(dir, Map.of("JAVA_OPTS", "-Dos.version=6.1", "OS_LANGUAGE_ID", "7"),
            "SetBG", "-np", "-i18n", "-fn", "logo", "-center", "-border", "#00ff00");
        assertEquals(0, run.exitCode, run.output);
        assertCentered(TOP, BOTTOM, BORDER);

        // No 6pack folder before version 6, no folder 9: the English folder 4, from the file's i18n.
        HostRun.writeImage(new File(locale, "4/logo.bmp"), 64, 48, BOTTOM, TOP);
        // BOTTOM and TOP are swapped in logo.bmp, so the assertion below proves that this file,
        // not the earlier png, was painted. The border comes from bgcolor, and i18n comes only
        // from the file because no option is given.
        save(new File(HostRun.nwgfx(dir), "background.properties"),
            "bgcolor", "#00ff00", "bgimage", "logo", "image.style", "center", "i18n", "true");
        run = HostRun.run(dir, Map.of("JAVA_OPTS", "-Dos.version=5.0", "OS_LANGUAGE_ID", "9"), "SetBG", "-np");
        assertEquals(0, run.exitCode, run.output);
        assertCentered(BOTTOM, TOP, BORDER);
    }

    @Test
    void errorsPrintTheMessageAndExit255() throws Exception
    {
        // Each case is the expected message fragment followed by the arguments after SetBG.
        String[][] cases = {
            { "The image type is not supported", "-fn", "picture.tif" },
            { "The image file was not found", "-fn", "missing.gif" },
            { "The -fn option needs", "-fn" },
            { "The -border option needs", "-border" },
        };
        for (String[] c : cases)
        {
            String[] args = new String[c.length];
            args[0] = "SetBG";
            // Copies the arguments after the message, with SetBG in its place at index 0.
            System.arraycopy(c, 1, args, 1, c.length - 1);
            HostRun run = HostRun.run(dir, "5.0", args);
            assertEquals(255, run.exitCode, run.output);
            assertTrue(run.output.contains(c[0]), run.output);
        }
    }

    @Test
    void upgradeDropsOldDefaultsOnVersion6AndMigratesBackgroundXpm() throws Exception
    {
        File props = new File(HostRun.nwgfx(dir), "background.properties");
        // On 6.1, a saved bgimage of Nw_tile.xpm is expected to make Upgrade put Nw_tile.xpm into
        // pixmaps and delete the properties file.
        save(props, "bgimage", "Nw_tile.xpm");
        HostRun.run(dir, "6.1", "Upgrade");
        assertTrue(new File(HostRun.nwgfx(dir), "pixmaps/Nw_tile.xpm").exists());
        assertFalse(props.exists());

        save(props, "bgimage", "mine.gif");
        // Any other image keeps the file.
        HostRun.run(dir, "6.1", "Upgrade");
        assertTrue(props.exists());
        props.delete();

        // An old default under the new name stays unmigrated.
        File xpm = new File(HostRun.nwgfx(dir), "pixmaps/background.xpm");
        // Only the header line the test writes goes into background.xpm, and no properties file is
        // expected afterwards.
        Files.writeString(xpm.toPath(), "/* XPM NW_TILE_FORMAT */\n");
        HostRun.run(dir, "6.1", "Upgrade");
        assertFalse(props.exists());

        // SetBG runs the upgrade first, then paints the migrated image tiled.
        HostRun.writeImage(xpm, 16, 16, TOP, TOP);
        // background.xpm is now a real 16x16 XPM all in TOP, which SetBG's upgrade is expected to
        // save as bgimage.
        HostRun run = HostRun.run(dir, "5.0", "SetBG");
        assertEquals(0, run.exitCode, run.output);
        assertEquals("background.xpm", load(props).getProperty("bgimage"));
        // All 16 × 16 pixels are TOP, so any point of a tiled screen shows TOP.
        assertEquals(TOP, HostRun.rgb(700, 500));
    }
}
