import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
*    Instances of this class will hold information about a background image
*/

public class ImageInfo 
{

  String imageName;
  String borderColor;
  String languageID;
  String javaHome;
  boolean center;
  boolean i18n;
  
  
  //File names with these extensions are treated as image files
  
  static String[] defaultExts = {".bmp",".xpm",".png",".gif",".jpg",".jpeg"};
  
  /**
   * Loaded when the class is initialized. A missing bundle or key makes class initialization fail.
   */
  static ResourceBundle resources = 
    ResourceBundle.getBundle("BackgroundStrings", 
        Locale.getDefault());

  /**
   * The "none" name marks no image. It is exempt from path completion and always counts as
   * existing.
   */
  static final String noneStr = resources.getString("noneStr");

  
  
 
  
  /**
   * iName and bColor must not be null, since new String(null) throws. langID and javaH may be
   * null. imageName holds the completed path once this returns.
   */
  public ImageInfo(String iName,boolean Ctr,String bColor,boolean i18n, String langID,String javaH)
  {
     center = Ctr;
     imageName = new String(iName);
     borderColor = new String(bColor);
     this.i18n = i18n;
     
     if(langID != null)
        languageID = new String(langID);
        
     if(javaH != null)   
        javaHome = new String(javaH);
        
     completeImagePathName();
  }
 
  //This method is called to set the fully qualified path name of the image 
  //for this instance of the ImageInfo object. The image name specified 
  //may not necessarily be fully qualified; only the file name
  //may be specified ( for example mylogo.bmp,spike ). In such cases, the  
  //actual file name is constructed by prepending the rest of the directory 
  //path required.
  //
  //Wherever a file named is expected, directory separators in the path names
  //are Windows specific as this serves only the purpose of changing the background
  //image.

  public void completeImagePathName()
  {
     
     // A name containing ':' is taken as a full drive path and left as is, as is every name when
     // javaHome is null. Other names get a Windows-style path under javaHome.
     if(javaHome != null && !imageName.equals(noneStr) && imageName.indexOf(":") == -1)
     {
     	if(!i18n)
            imageName = new String(javaHome+"\\nwgfx\\pixmaps\\"+
                                              imageName);
        else
        {
           //traverse the i18n directory and get to the file

           String nativeLangDir = new String(javaHome +
              "\\nwgfx\\locale\\pixmaps\\");
           
           //the following code is required for 6pack since it requires an OS specific
           //subdirectory

           String osPlatform = getPlatformName();
        
           if(osPlatform != null)
           {
              String newnativeLangDir = new String(javaHome +
                 "\\nwgfx\\locale\\pixmaps\\" +
                 osPlatform + "\\");

              // The platform subdirectory is used only if it exists on disk.
              if(new File(newnativeLangDir).isDirectory())
                 nativeLangDir = newnativeLangDir;
              
           }

           // Looks in the subdirectory named by the OS language ID.
           imageName = findImageFile(nativeLangDir,
              String.valueOf(SetBG.getOSLanguageID()),
              imageName);
           
        }
     }
     
     
  }
    
  //This method takes as input the name of a file, with or without an
  //extension, and looks for it in the given directory. Without an
  //extension, each of the default extensions is tried. Returns the
  //file name found, or null.
  
  private String findCompleteImageName(String nativeLangDir,
     String incompleteImageName)
  {
     String completeImageName = null;
     
     if(nameHasExtension(incompleteImageName))
     {
        File imageFile = new File(nativeLangDir,incompleteImageName);
        if(imageFile.isFile())
           completeImageName = incompleteImageName;
     }
     else
     {
        // Extensions are tried in defaultExts order and the first existing file wins, so "logo"
        // finds logo.bmp before logo.png.
        for(int i=0;i<defaultExts.length;i++)
        {
           String candidateName = new String(incompleteImageName +
              defaultExts[i]);
           File imageFile = new File(nativeLangDir,
              candidateName); 
           if(imageFile.isFile())
           {
              completeImageName = candidateName;
              break;
           }
        }
     }
        
     
     return completeImageName;
  }
  
  private boolean nameHasExtension(String iName)
  {
     boolean retVal = false;
     
     // Any dot counts as an extension, even one inside the name.
     if(iName.indexOf(".") != -1)
        retVal = true;
     
     return retVal;
  }
 
  //This method tries to look for a image file in one of 
  //the localized directories 
    
  private String findImageFile(String nativeLangDir, String languageID,
     String imageName)
  {
     String newlanguageDir = new String(nativeLangDir + languageID);
     String temp = findCompleteImageName(newlanguageDir,imageName);
     
     // When the localized directory lacks the file, directory "4" is tried, unless that was
     // already the one searched.
     if(temp == null)
     {
        //check if an english version exists
        
        if(!languageID.equals("4"))
        {
           newlanguageDir = new String(nativeLangDir+"4");
           temp = findCompleteImageName(newlanguageDir,imageName);
        }
     
     }

     // A file found in neither directory keeps its given name.
     temp = new String(newlanguageDir+"\\"+(temp != null ? temp : imageName));
     
     return temp;
  }
  
  public String getBorderColor()
  {
     return borderColor;
  }
  
  public boolean getCenter()
  {
     return center;
  }
  public boolean getI18N()
  {
     return i18n;
  }
  public String getImageName()
  {
     return imageName;
  }
  
  //This method gets the OS platform name; This is required only
  //for 6pack as each support language has a subdirectory name that
  //correspodns to the OS platform being run on. 
  
  private String getPlatformName()
  {
     String retVal;
     String osVersion = System.getProperty("os.version");
         
     // Only os.version values outside these prefixes get the "6pack" subdirectory.
     if(osVersion.startsWith("4"))      //4.0 is NT
        retVal = null;
     else if ( osVersion.equals("5.0") || osVersion.startsWith("5.00") ||
               osVersion.startsWith("5.01") || osVersion.startsWith("5.10")) 
        retVal = null;
     else
        retVal = new String("6pack");

     return retVal;
  }
 
  //returns true if the file specified by this object exists
  
  public boolean imageFileExist()
  {
     boolean retVal = true;
     
     if(!imageName.equals(noneStr))
     {
        File imageFile = new File(imageName);
     
        retVal = imageFile.exists();
     }
           
        
     return retVal;
  }

  public void setImageName(String imageName)
  {
     this.imageName = new String(imageName);
  }
}
