import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// The purpose of this class is to perform upgrade of the Java background at 
// startup time.
//
// If background.properties exists and os.version starts with "6", we open
// the file and check the bgimage value, if any.  We check this image and see
// if it is a pre-existing default, and if so we delete the
// background.properties file, so that SetBG falls back to its defaults.
//
// If there is no background.properties, then we check for background.xpm in
// the nwgfx\pixmaps directory under java.home.  If it exists and is not a
// pre-existing default, we create background.properties with values to
// reflect background.xpm.
// 

class Upgrade
{
    static String javaHome;     // java.home value

    /**
     * True if the file name contains NW5_TILE, or if the first read of up to 80 bytes contains
     * NW5_TILE_FORMAT. A missing or unreadable file gives false.
     */
    public static boolean isNW5Tile(File bgFile) 
    {
        boolean result = false;
        FileInputStream stm;
        byte[] buffer = new byte[80];
        int bytesRead;

        // First, see if the image file name contains "nw5_tile"
        if (bgFile.getName().toUpperCase().indexOf("NW5_TILE") != -1)
        {
            return(true);
        }

        // Else, open the file and scan the beginning for NW5_TILE_FORMAT 
        try 
        {
            stm = new FileInputStream(bgFile);

            try 
            {
                bytesRead = stm.read(buffer);
                if (bytesRead > 0) 
                {
                    String temp = new String(buffer, 0, bytesRead);
                    if (temp.toUpperCase().indexOf("NW5_TILE_FORMAT") != -1)
                    {
                        result = true;
                    }
                }
                stm.close();
            } 
            catch (IOException e2) 
            {
                try 
                {
                    stm.close();
                } 
                catch (IOException e4) { ; }
            }
        } 
        catch (FileNotFoundException e1) { ; }

        // Return the result flag when done.
        return(result);
    }

    /**
     * Same test as isNW5Tile for NW_TILE. "NW5_TILE" does not contain "NW_TILE", so the two checks
     * do not overlap.
     */
    public static boolean isOldNWDefault(File bgFile)
    {
        boolean result = false;
        FileInputStream stm;
        byte[] buffer = new byte[80];
        int bytesRead;

        // First, see if the image file name contains "nw_tile"
        if (bgFile.getName().toUpperCase().indexOf("NW_TILE") != -1)
        {
            return(true);
        }

        // Else, open the file and scan the beginning for NW_TILE_FORMAT 
        try 
        {
            stm = new FileInputStream(bgFile);

            try 
            {
                bytesRead = stm.read(buffer);
                if (bytesRead > 0) 
                {
                    String temp = new String(buffer, 0, bytesRead);
                    if (temp.toUpperCase().indexOf("NW_TILE_FORMAT") != -1)
                    {
                        result = true;
                    }
                }
                stm.close();
            } 
            catch (IOException e2) 
            {
                try 
                {
                    stm.close();
                } 
                catch (IOException e4) { ; }
            }
        } 
        catch (FileNotFoundException e1) { ; }

        // Return the result flag when done.
        return(result);
    }

    public static void main(String[] args) 
    {
        upgrade();
    }

    public static void upgrade() 
    {
        // This path comes from the java.home property, not the native value SetBG uses.
        javaHome = System.getProperty("java.home");

        if (javaHome == null) 
        {
            javaHome = new String("sys:/java");
        }

        if (javaHome.endsWith("\\") || javaHome.endsWith("/")) 
        {
            javaHome = new String(javaHome.substring(0, javaHome.length() - 1));
        }

        File props = new File(javaHome + "\\nwgfx\\background.properties");
        File xpm;

        // If a properties file exists, check if upgrade is necessary.  If it
        // is, delete it so that the defaults are used from then on.

        if (props.exists()) 
        {
            // On other versions an existing file is left as it is.
            if (System.getProperty("os.version").startsWith("6")) 
            {
                Properties props6 = new Properties();
                FileInputStream propStream;

                try 
                {
                    propStream = new FileInputStream(javaHome + 
                        "\\nwgfx\\background.properties");
                    props6.load(propStream);
                    // If bgimage is absent, the name Nw_tile.xpm is checked, which isOldNWDefault
                    // matches when that file exists.
                    String bgFile = props6.getProperty("bgimage", javaHome + 
                        "\\nwgfx\\pixmaps\\Nw_tile.xpm");
                    propStream.close();

                    // If it is not a full name, build one.
                    String filePath = bgFile;
                    // A name without NWGFX is taken as relative to the pixmaps directory, e.g.
                    // "background.xpm" becomes javaHome\nwgfx\pixmaps\background.xpm.
                    if (bgFile.toUpperCase().indexOf("NWGFX") == -1) 
                    {
                        filePath = new String(javaHome + "\\nwgfx\\pixmaps\\" +
                            bgFile );
                    }

                    File toCheck = new File(filePath);
                    // The file is deleted only when the image exists and is an old default, so
                    // SetBG then uses its version-6 defaults.
                    if (toCheck.exists() && 
                       (isNW5Tile(toCheck)          || 
                        isOldNWDefault(toCheck) ))
                    {
                        try
                        {
                             File f = new File(javaHome+
                                       "\\nwgfx\\background.properties");
                             f.delete();
                        }
                        catch (SecurityException e4) { ; }
                    }
                } 
                catch (IOException e3) { ; }
            }
            // When a properties file existed, background.xpm is never migrated, whether or not the
            // file was deleted.
            return;
        }

        // No properties file exists so look for old background.

        String xpmStr = new String(javaHome + 
            "\\nwgfx\\pixmaps\\background.xpm");

        // If $javahome\nwgfx\pixmaps\background.xpm exists, is not a 
	// pre-existing default, and there is no background.properties file yet,
	// use the xpm as the new background and save new info in a
	// properties file.

        xpm = new File(xpmStr);
        // Nothing is written if there is no background.xpm or it is an old default.
        if (!xpm.exists()                    || 
	    isNW5Tile(xpm)                   || 
	    isOldNWDefault(xpm) ) 
        {
          return;
        }
 
        Properties savedProps = new Properties();
        // bgcolor is left out, so SetBG falls back to its default color.
        savedProps.put("bgimage", "background.xpm");
        savedProps.put("image.style", "tile");
        savedProps.put("i18n", "false");
 
        try (FileOutputStream out = new FileOutputStream(javaHome +
            	"\\nwgfx\\background.properties"))
        {
            // Write errors are ignored, and the migration is tried again on the next run.
            savedProps.save(out, null);
        } 
        catch (Exception e2) { ; }
    }
}
