/*
 * Runs the Background dialog through stubs/host in a fresh temporary folder, with BackgroundDriver
 * in front and command words as arguments. The tests check the printed state lines, the screen
 * pixels read by HostRun and the properties file. Each test first writes any saved settings or
 * images it needs under the folder's sys:/java/nwgfx.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings dialog, started through stubs/host and worked by BackgroundDriver. */
class BackgroundTest
{
    @TempDir
    File dir;

    HostRun driveWithLibraries(String libraryPath, String... commands) throws Exception
    {
        // The driver's class name goes first so that Host runs its main, followed by the commands.
        String[] args = new String[commands.length + 1];
        args[0] = "BackgroundDriver";
        System.arraycopy(commands, 0, args, 1, commands.length);
        // os.version is pinned to 5.0 for every run; java.library.path decides whether the native
        // library can be found.
        return HostRun.run(dir, Map.of("CLASSPATH", new File("target/test-classes").getAbsolutePath(),
            "JAVA_OPTS", "-Dos.version=5.0 -Djava.library.path=" + libraryPath), args);
    }

    HostRun drive(String... commands) throws Exception
    {
        // Native libraries are looked up in target.
        return driveWithLibraries(new File("target").getAbsolutePath(), commands);
    }

    String pixmaps()
    {
        // This is the exact text that the dialog shows and saves for the pixmaps folder: the
        // temporary folder joined by /, and the rest joined by backslashes.
        return dir + "/sys:/java\\nwgfx\\pixmaps\\";
    }

    File props()
    {
        return new File(HostRun.nwgfx(dir), "background.properties");
    }

    @Test
    void opensWithTheSavedSettings() throws Exception
    {
        // Of these three entries only b.PNG is expected in the list; a directory named folder.gif
        // and a .txt file are left out.
        HostRun.writeImage(new File(HostRun.nwgfx(dir), "pixmaps/b.PNG"), 8, 8, 0, 0);
        new File(HostRun.nwgfx(dir), "pixmaps/folder.gif").mkdirs();
        new File(HostRun.nwgfx(dir), "pixmaps/notes.txt").createNewFile();
        // Backslashes are doubled because save writes raw text, which Properties.load reads with \
        // as its escape character.
        SetBGTest.save(props(), "bgcolor", "#336699", "bgimage", (pixmaps() + "b.PNG").replace("\\", "\\\\"), "image.style", "center");
        String out = drive("state").output;
        assertTrue(out.contains("field=" + pixmaps() + "b.PNG\n"), out);
        assertTrue(out.contains("color=#336699 preview=ff336699\ncenter=true noimage=false\nenabled=truetruetruetrue\n"), out);
        assertTrue(out.contains("list=[b.PNG, Image_Gesture640x480.gif, Nw_tile.xpm] selected=b.PNG\n"), out);

        SetBGTest.save(props(), "bgimage", "NONE", "image.style", "tile");
        out = drive("state").output;
        // With bgimage NONE, the no-image box is checked and all four image controls are disabled.
        // With no bgcolor saved, the color shown is #0000ff.
        assertTrue(out.contains("field=NONE\ncolor=#0000ff preview=ff0000ff\ncenter=false noimage=true\nenabled=falsefalsefalsefalse\n"), out);
    }

    @Test
    void listEntryAndNoImageSetTheField() throws Exception
    {
        String out = drive("select", "Nw_tile.xpm", "noimage", "false", "state", "noimage", "true", "state", "noimage", "false", "state").output;
        // Splitting on "field=" leaves the text before the first state in states[0], so states[1]
        // to states[3] are the three printed states in order.
        String[] states = out.split("field=");
        assertTrue(states[1].startsWith(pixmaps() + "Nw_tile.xpm\n") && states[1].contains("enabled=truetruetruetrue"), out);
        assertTrue(states[2].startsWith("NONE\n") && states[2].contains("enabled=falsefalsefalsefalse"), out);
        assertTrue(states[3].startsWith(pixmaps() + "Nw_tile.xpm\n") && states[3].contains("enabled=truetruetruetrue"), out);
    }

    @Test
    void browsedFileStaysInTheField() throws Exception
    {
        File image = new File(dir, "sys:/images/mine.xpm");
        HostRun.writeImage(image, 8, 8, 0, 0);
        String out = drive("select", "Nw_tile.xpm", "noimage", "false", "browse", image.getPath(), "state").output;
        assertTrue(out.contains("field=" + image.getPath() + "\n"), out);
        // Browsing to a file outside the list leaves no list entry selected.
        assertTrue(out.contains("selected=null"), out);
    }

    @Test
    void testPaintsWithoutSavingAndEnablesTheButtons() throws Exception
    {
        HostRun run = drive("select", "Nw_tile.xpm", "noimage", "false", "center", "color", "#ff8800", "test", "state");
        // Exit 3 means the driver ran out of commands with the dialog still open, so the test
        // click painted without closing it.
        assertEquals(3, run.exitCode, run.output);
        // The chosen color is expected as the border at (10, 10).
        assertEquals(0xff8800, HostRun.rgb(10, 10));
        assertEquals(0x008080, HostRun.rgb(512, 384));
        assertTrue(run.output.contains("buttons=truetruetrue"), run.output);
        // Test paints without leaving a properties file behind.
        assertFalse(props().exists());
    }

    @Test
    void okPaintsSavesAndExits() throws Exception
    {
        HostRun run = drive("select", "Nw_tile.xpm", "noimage", "false", "tile", "color", "#00ff00", "ok");
        assertEquals(0, run.exitCode, run.output);
        assertEquals(0x008080, HostRun.rgb(512, 384));
        java.util.Properties saved = SetBGTest.load(props());
        assertEquals("#00ff00", saved.getProperty("bgcolor"));
        assertEquals(pixmaps() + "Nw_tile.xpm", saved.getProperty("bgimage"));
        assertEquals("tile", saved.getProperty("image.style"));
        // OK also writes i18n as false, though no command touched it.
        assertEquals("false", saved.getProperty("i18n"));
    }

    @Test
    void cancelAndClosingPaintTheSavedSettingsAndExit() throws Exception
    {
        SetBGTest.save(props(), "bgcolor", "#123456", "bgimage", "NONE");
        for (String command : new String[] { "cancel", "close" })
        {
            // Both runs start from the same saved #123456, choose white and test-paint it, then
            // cancel or close; the saved color must be back on screen afterwards.
            HostRun run = drive("color", "#ffffff", "test", command);
            assertEquals(0, run.exitCode, run.output);
            assertEquals(0x123456, HostRun.rgb(10, 10));
        }
    }

    @Test
    void testWithoutNwbgShowsTheErrorDialogAndEnablesTheButtons() throws Exception
    {
        // /nowhere holds no native library, so the test click must report the load failure.
        String out = driveWithLibraries("/nowhere", "error", "state").output;
        // The break before "loaded." fits StrFormat.formatLine's 50-character width: the line up
        // to "be" is 47 characters, and adding " loaded." would make 55.
        assertTrue(out.contains("error=Background Error|The native background library nwbg could not be\nloaded."), out);
        assertTrue(out.contains("buttons=truetruetrue"), out);
    }
}
