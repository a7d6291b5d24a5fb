/*
 * Sets the screen background image and color from a properties file under the Java home directory,
 * overridden by command-line options. main loads the native library, resolves the Java home,
 * optionally runs Upgrade, reads the properties with defaults that depend on os.version, and
 * overlays the arguments into a second ImageInfo. After both settings pass extension and file
 * checks, setBackground decodes the image by its extension, waits for it to load, converts it to a
 * native pixmap and hands it to paintBG. The static props, javaHome and image fields are shared
 * between main, saveProps and setBackground, and loadNative must succeed before any native method
 * is called.
 */
import com.novell.awt.nawt.NGraphics;
import com.novell.awt.nawt.NToolkit;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

class SetBG
{
  /**
   * Loaded when the class initializes; a missing bundle or key fails class initialization, before
   * main runs.
   */
  static ResourceBundle resources = ResourceBundle.getBundle
    ("BackgroundStrings", Locale.getDefault());

  final static String noneStr = resources.getString("noneStr");
  final static String errorStr = resources.getString("errorStr");
  final static String nativeErrorStr = resources.getString("nativeErrorStr");

  /**
   * Overwritten on every setBackground call; it only carries the image from decoding to painting.
   */
  static Image image;
  static String javaHome;
  static Properties props;
  static ImageInfo propImageInfo;
  static ImageInfo argImageInfo;

  public static native String getJavaHomeEnv();
  public static native int getOSLanguageID();

  static String[] supportedExts = { 
    ".GIF", ".gif",
    ".JPG", ".jpg",
    ".JPEG", ".jpeg",
    ".XPM", ".xpm",
    ".BMP", ".bmp",
    ".PNG", ".png"
  };

  /**
   * Returns true for the none name or for any name ending in a listed extension; for example
   * "pic.Jpeg" becomes "PIC.JPEG" and matches ".JPEG".
   */
  public static boolean isSupportedImageType(String imageName)
  {
    String capImageName = imageName.toUpperCase();
    if (capImageName.equals(noneStr)) 
    {
      return(true);
    }

    for (int i = 0; i < supportedExts.length; i++) 
    {
      if (capImageName.endsWith(supportedExts[i])) 
      {
        return(true);
      }
    }

    return(false);
  }

  /**
   * Returns 0 on success and -1 when the library cannot be linked, which makes main exit because
   * the native methods would be unusable.
   */
  public static int loadNative()
  {
    int rc = 0;
    try 
    {
      System.loadLibrary("nwbg");
    } 
    catch (UnsatisfiedLinkError e) 
    {
      rc = -1;
    }
    return(rc);
  }

  public static void main(String[] args) 
  {
    boolean i18n = false;
    boolean splash = false;

    boolean center;
    String borderColor;

    if (loadNative() != 0) 
    {
      System.out.println(nativeErrorStr);
      System.exit(-1);
    }

    // The native lookup may return null, in which case a fixed default directory is used.
    javaHome = getJavaHomeEnv();

    if (javaHome == null) {
        javaHome = new String("sys:/java");
    }

    // Drops one trailing separator, so "sys:/java/" becomes "sys:/java" and the appended "\\nwgfx"
    // paths do not double it.
    if (javaHome.endsWith("\\") || javaHome.endsWith("/")) 
    {
      javaHome = new String(javaHome.substring(0, javaHome.length() - 1));
    }

    // If the argument "-np" is given, then we do not want to upgrade
    boolean noUpgrade = false;
 
    if (args.length > 0)
    {
        // A separate scan for -np is needed because the upgrade has to run before the properties
        // file is read below.
        for (int idx = 0; idx < args.length; idx++) 
        {
            if (args[idx].equals("-np")) 
            {
                noUpgrade = true;
                break;
            }
        }
    } 

    if (! noUpgrade) {
        Upgrade.upgrade();
    }

    props = new Properties();
    boolean cmdLine = false;

    String background, style, i18nState, languageID;
    // Any IOException, including a missing file, leaves props empty so every getProperty below
    // falls back to its default.
    try (FileInputStream in = new FileInputStream(javaHome + "\\nwgfx\\background.properties"))
    {
      props.load(in);
    } 
    catch (IOException e) 
    {
      cmdLine = true;
    }

    // If system version is NW6
    
    if (System.getProperty("os.version").startsWith("6")) 
    {
      // When os.version starts with "6", the defaults are a centered image with a red border
      // instead of a tiled image with a blue border.
      borderColor = props.getProperty("bgcolor", "#CC0000");
      background = props.getProperty("bgimage", javaHome + "\\nwgfx\\pixmaps\\Image_Gesture640x480.gif");
      style = props.getProperty("image.style", "center");
    } 
    else 
    {
      borderColor = props.getProperty("bgcolor", "#0000FF");
      background = props.getProperty("bgimage", javaHome + "\\nwgfx\\pixmaps\\Nw_tile.xpm");
      style = props.getProperty("image.style", "tile");
    }

    // Only the exact style "tile" tiles; "center" or any other value centers the image.
    center = (style.equals("tile") ? false : true);
    i18nState = props.getProperty("i18n", "false");
    if (i18nState.equals("true")) 
    {
      i18n = true;
    }

    languageID = String.valueOf(getOSLanguageID());
    propImageInfo = new ImageInfo(background, center, borderColor, i18n, languageID, javaHome);
    String propBackground = background;

    // No properties file could be loaded, so write one with the current values
    if (cmdLine && ! noUpgrade) 
    {
      // Only the values taken from the properties or their defaults are saved; command-line
      // options parsed below are never written.
      saveProps(borderColor, background, style, i18nState);
    }

    if (args.length > 0) 
    {
      // Each branch advances idx itself; -border and -fn consume two slots and exit with -1 if
      // their value is missing, while unknown options such as -np are skipped.
      for (int idx = 0; idx < args.length; ) 
      {
        if (args[idx].equals("-border")) 
        {
          idx += 1;
          if (idx >= args.length) 
          {
            System.out.println(resources.getString("bcArgErrStr"));
            System.exit(-1);
          }
          borderColor = args[idx];
          idx += 1;
        } 
        else if (args[idx].equals("-fn")) 
        {
          idx += 1;
          if (idx >= args.length) 
          {
            System.out.println(resources.getString("fnArgErrStr"));
            System.exit(-1);
          }
          background = args[idx];
          idx += 1;
        } 
        else if (args[idx].equals("-i18n")) 
        {
          idx += 1;
          i18n = true;
        } 
        else if (args[idx].equals("-center")) 
        {
          idx += 1;
          center = true;
        } 
        else if (args[idx].equals("-tile")) 
        {
          idx += 1;
          center = false;
        } 
        else if (args[idx].equals("-splash")) 
        {
          idx += 1;
          splash = true;
        } 
        else 
        {
          idx += 1;
        }
      }
      // Built whenever any argument is present, even just -np, in which case it holds the same
      // values as propImageInfo.
      argImageInfo = new ImageInfo(background, center, borderColor, i18n, languageID, javaHome);
    }

    // The extension check is skipped for the none name and for i18n images.
    if (!propImageInfo.getImageName().equals(noneStr) && 
      !propImageInfo.getI18N() &&
      !isSupportedImageType(propImageInfo.getImageName()))
    {
      System.out.println(resources.getString("extErrStr"));
      System.exit(-1);
    }

    if (argImageInfo != null) 
    {
      if (!argImageInfo.getImageName().equals(noneStr) &&
        !argImageInfo.getI18N() &&
        !isSupportedImageType(argImageInfo.getImageName()))
      {
        System.out.println(resources.getString("extErrStr"));
        System.exit(-1);
      }
    }

    // Both settings are checked before anything is painted, so a bad argument file also aborts
    // without changing the background.
    if (!propImageInfo.imageFileExist())
    {
      System.out.println(resources.getString("fileErrStr"));
      System.out.println(propBackground);
      System.exit(-1);
    }

    if (argImageInfo != null)
    {
      if (!argImageInfo.imageFileExist())
      {
        System.out.println(resources.getString("fileErrStr"));
        System.out.println(background);
        System.exit(-1);
      }
    }

    // if splash specified, display splash screen for
    // 1 second and revert to desired background and color
    if (splash) 
    {
      // -splash is itself an argument, so argImageInfo is non-null here; the argument image shows
      // for one second and then the properties image replaces it.
      setBackground(argImageInfo);
      try 
      {
        Thread.sleep(1000);                 // 1 second
      } catch (InterruptedException e) { }
      setBackground(propImageInfo);
    } 
    else 
    {
      if (argImageInfo != null)
      {
        setBackground(argImageInfo);
      }
      else
      {
        setBackground(propImageInfo);
      }
    }
    System.exit(0);
  }

  public static native int paintBG(boolean image, boolean center, 
    int pixmap, String color);

  /**
   * Writes into the shared props so entries already loaded are kept; write failures are ignored.
   */
  static void saveProps(String borderColor, String background, String style, String i18n) 
  {
    props.put("bgcolor", borderColor);
    props.put("bgimage", background);
    props.put("image.style", style);
    props.put("i18n", i18n);
    try (FileOutputStream out = new FileOutputStream(javaHome +
        "\\nwgfx\\background.properties"))
    {
      props.save(out, null);
    } 
    catch (Exception e) { }
  }

  /**
   * Decoding depends only on the file extension; the image then goes through a MediaTracker,
   * becomes a native pixmap and is painted, with the pixmap and frame released afterward.
   */
  public static void setBackground(ImageInfo ii) 
  {
    boolean error = false;
    Component c = null;
    MediaTracker tracker;
    int pixmap = 0;

    String background = ii.getImageName();
    String borderColor = ii.getBorderColor();
    boolean center = ii.getCenter();

    // The none name paints the color alone, with no pixmap.
    if (background.equals(noneStr)) 
    {
      paintBG(false, center, 0, borderColor);
      return;
    }

    // Null-terminated copy of the file name for the native loaders
    byte[] b = background.getBytes();
    // Uses the platform default charset for the bytes.
    byte[] byteString = new byte[b.length + 1];
    String capBackground = background.toUpperCase();
    for (int i = 0; i < b.length; i++) 
    {
      byteString[i] = b[i];
    }
    byteString[b.length] = 0;

    // First try XPM.
    image = null;
    if (capBackground.endsWith(".XPM")) 
    {
      // A zero return means the file loaded; the width, height, color and pixel getters then read
      // that loaded state, so they must all run before freeXpmImage.
      if (Xpm.getXpmImage(byteString) == 0) 
      {
        int width = Xpm.getXpmWidth();
        int height = Xpm.getXpmHeight();
        int colors = Xpm.getXpmNumberOfColors();
        int[] colorMap = new int[colors];

        for (int idx = 0; idx < colors; idx++) 
        {
          String colorStr = Xpm.getXpmIndexedColorStr(idx);
          Integer rgb = Xpm.getColorRGB(colorStr);
          colorMap[idx] = new Color(rgb.intValue()).getRGB();
        }
        // xpmImage holds color-map indices in row-major order; for a 4x2 image cnt runs from 0 to
        // 7 and each index is replaced by its ARGB value.
        int[] xpmImage = new int[width*height];
        int[] pixels = new int[width*height];
        Xpm.getXpmPixelData(xpmImage);
        Xpm.freeXpmImage();
        int cnt = 0;
        for (int h = 0; h < height; h++) 
        {
          for (int w = 0; w < width; w++) 
          {
            // map the image pixels using the colormap
            pixels[cnt] = colorMap[xpmImage[cnt]];
            cnt++;
          }
        }
        image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels, 0, width));
      }
    }
    // Try BMP after trying XPM.
    else if (capBackground.endsWith(".BMP")) 
    {
      image = new Bmp().loadBitmap(background);
    }
    // Try PNG after trying XPM.
    else if (capBackground.endsWith(".PNG")) 
    {
      image = (new Png(byteString)).getImage();
    }
    else
    {
      // Anything other than XPM, BMP or PNG.
      image = Toolkit.getDefaultToolkit().getImage(background);
    }

    if (image != null) 
    {
      // The canvas serves as the tracker's component and later as the source of the graphics
      // context.
      c = new Canvas();
      tracker = new MediaTracker(c);
      tracker.addImage(image, 1);
      try 
      {
        tracker.waitForID(1);
      } catch (InterruptedException e) { }
      // On an error the message is printed and nothing is painted.
      if (tracker.isErrorID(1)) 
      {
        error = true;
        System.out.println(errorStr);
      }
    } 
    else 
    {
      System.out.println(errorStr + ": " + background);
      error = true;
    }

    if (!error) 
    {
      // Now we can do what we really want; draw the image on native

      NToolkit toolkit = (NToolkit)Toolkit.getDefaultToolkit();
      c.setSize(image.getWidth(null), image.getHeight(null));
      Frame frame = new Frame();
      frame.add(c);
      frame.pack();
      // pack lays out the frame and can change the canvas bounds, so the image size is applied
      // again.
      c.setSize(image.getWidth(null), image.getHeight(null));
      NGraphics gc = (NGraphics)c.getGraphics();
      // Pending drawing is flushed before the image is converted into a native pixmap.
      toolkit.sync();
      pixmap = toolkit.getNativePixmapFromImage(gc, image);
      if (center) 
      {
        paintBG(true, true, pixmap, borderColor);
      } 
      else 
      {
        // Tiling passes an empty color, so the border color is used only when centering.
        paintBG(true, false, pixmap, "");
      }
      toolkit.freeNativePixmap(pixmap);
      frame.dispose();
    }
  }

  // Sets the background from an image name, layout and border color
  public static void setBackground(String background, boolean center, String borderColor) 
  {
    // Uses no i18n, language ID or Java home, so only the image name, layout and color matter.
    ImageInfo ii = new ImageInfo(background, center, borderColor, false, null, null);
    setBackground(ii);
  }
}
