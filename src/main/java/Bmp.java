import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Loads an uncompressed 4, 8 or 24-bit Windows bitmap with a 40-byte info header into an AWT
 * Image. All header fields are little-endian. Each call to loadBitmap overwrites the parse state
 * held in these fields, so one instance should serve one load at a time.
 */
class Bmp
{

    /**
     * The file header and the info header are read back to back. The pixel readers then continue
     * from wherever the stream stands, so these two lengths fix where the color table and pixels
     * are taken from.
     */
    int HEADER_LENGTH  = 14;
    int INFO_LENGTH    = 40;

    byte[] header;
    byte[] infoHeader;
    int imageWidth;

    int imageHeight;
    int imageSize;
    int imageBitsPerPixel;

    int imagePlanes;

    int[] pixelData;


    public Bmp()
    {
    }


/***********************************************************************************************************************/

    //**************************
    // getColorsUsed
    //**************************

    private int getColorsUsed()
    {
    int colorsUsed = 0;


        // Colors-used count at info header offsets 32 to 35. Zero means the table size follows
        // from the bit depth, as worked out in readColorMap.
        colorsUsed = (infoHeader[35] & 255) << 24 |
                     (infoHeader[34] & 255) << 16 |
                     (infoHeader[33] & 255) << 8  |
                      infoHeader[32] & 255;


        return colorsUsed;
    }


    //**************************
    // hasValidLayout
    //**************************

    private boolean hasValidLayout(long fileLength)
    {
        // Rejects headers whose dimensions could not fit in the file, before any reader allocates
        // or indexes by them. This must run after a negative height has been made positive.
        if(imageWidth <= 0 || imageHeight <= 0 || imageSize <= 0 || imageSize > fileLength)
            return false;

        // Each row is padded to a multiple of 4 bytes. For example, width 5 at 24 bpp gives (120 +
        // 31) / 32 * 4 = 16 bytes. The long cast keeps width * bpp from overflowing int.
        long rowBytes = (((long)imageWidth * imageBitsPerPixel + 31) / 32) * 4;

        if(rowBytes * imageHeight > fileLength)
            return false;

        // A 4 or 8-bit table may not list more entries than 2^bpp, so at most 16 or 256.
        if(imageBitsPerPixel != 24 && getColorsUsed() > (1 << imageBitsPerPixel))
            return false;

        return true;
    }


    //**************************
    //getFileSize
    //**************************

    private int getFileSize(byte[] fileSizeArray)
        {
        int fileSize = 0;


            fileSize =(fileSizeArray[5] & 255) << 24 |
                      (fileSizeArray[4] & 255) << 16 |
                      (fileSizeArray[3] & 255) << 8  |
                       fileSizeArray[2] & 255;

        return fileSize;
        }


//*********************
//getImageBitsPerPixel
//*********************

    private int getImageBitsPerPixel()
        {
        // Bit count at info offsets 14 and 15, 16 bits wide.
        int bitsPerPixel =  (infoHeader[15] & 255) << 8 |
                             infoHeader[14] & 255;

        return bitsPerPixel;
        }


//*********************
//getImageHeight
//*********************

    private int getImageHeight()
       {
       int height = 0;

        // Height at offsets 8 to 11, read as a signed int. A negative value marks rows stored
        // top-down, which loadBitmap detects and undoes.
        height = (infoHeader[11] & 255) << 24 |
                 (infoHeader[10] & 255) << 16 |
                 (infoHeader[9] & 255) << 8 |
                 infoHeader[8] & 255;

        return height;
       }


//*********************
//getImagePlanes
//*********************

    private int getImagePlanes()
        {
        int planes = 0;

        // Planes at offsets 12 and 13. The value is stored only and is not checked anywhere here.
        planes = (infoHeader[13] & 255)<<8 | infoHeader[12] & 255;


        return planes;
        }

//*********************
//getImageSize
//*********************


    private int getImageSize(int w, int h, int bpp)
       {
       int size;


       // Image size at offsets 20 to 23. Zero is accepted and replaced by the padded row length
       // times h. For example, w 5 at 8 bpp gives (40 + 31) & ~31 = 64 bits, so 8 bytes per row.
       size =  (infoHeader[23] & 255) << 24 |
               (infoHeader[22] & 255) << 16 |
               (infoHeader[21] & 255) << 8 |
               (infoHeader[20] & 255) ;

      if(size == 0)
        size =  (((w * bpp + 31) & ~31) >> 3) * h;  // 32-bit aligned scan line in bytes * height

      return(size);
      }


//*********************
//getImageWidth
//*********************


       private int getImageWidth()
        {
        // Width at offsets 4 to 7, read as a signed int. A non-positive width is rejected later by
        // hasValidLayout.
        int width =  (infoHeader[7] & 255) << 24 |
                 (infoHeader[6] & 255) << 16 |
                 (infoHeader[5] & 255) << 8 |
                 infoHeader[4] & 255;

        return width;
        }


//*********************
//getInfoHeaderSize
//*********************



        private int  getInfoHeaderSize()
           {
           int size ;


           // Info header size at offsets 0 to 3. loadBitmap accepts only 40.
           size = (infoHeader[3] & 255) << 24 |
                  (infoHeader[2] & 255) << 16 |
                  (infoHeader[1] & 255) << 8 |
                  (infoHeader[0] & 255) << 0;


           return size;
           }


//***********************
//invertImage
//***********************


   private int[] invertImage(int[] pixels, int w, int h)
      {
      // Reverses the row order. pixels must hold at least w * h entries. With h 3, output row 0 is
      // input row 2.
      int[]  inverted;


      inverted = new int[pixels.length];

      for (int i=0; i<h; i++)
         {
         for (int j=0; j<w; j++)
            {
            inverted[(i*w) + j] = pixels[((h-1-i)*w) + j];
            }
         }

   return inverted;
      }

//***********************
//isBMType
//***********************

    // Checks the header for the BM type indicator

    private boolean isBMType()
       {
       boolean isBM = false;


       if(((char)header[0] != 'B') || ((char)header[1] != 'M'))
         isBM = false;
       else
         isBM = true;

       return isBM;
       }


//******************************
//isImageCompressed
//******************************

    // Checks that this image has no compression. We do not support
    // BMPs for RLE encoding. The value on indices 16 up to and including
    // 19 must be zero.

    protected boolean isImageCompressed()
      {
      boolean compressed = true;

      int value = (infoHeader[19]<<24) | (infoHeader[18]<<16) |
                  (infoHeader[17]<<8) | infoHeader[16];

      if(value == 0) compressed = false;


      return compressed;
      }

//******************************
// isSupportedDepth
//******************************

      // Method returns true if we support the BMP depth. Only
      // 4, 8 and 24 bit BMPs are supported.


      protected boolean isSupportedDepth(int depth)
        {
        boolean supported = true;


        if( (depth !=  4) &&     // BMP_4_BIT
            (depth !=  8) &&     // BMP_8_BIT
            (depth != 24))   // BMP_24_BIT
            supported = false;


        return supported;
        }


       //************************
       // loadBitmap
       //************************

    // To process the bitmap, we need to read the bmp header and surrounding
    // information from the file. We must also insure that this is indeed
    // a BMP file. Once the header is parsed and some diagnostics are done
    // we will pass the stream to a formatted read method according to the
    // bits per pixel found in the header.

       public Image loadBitmap(String fileName)
          {
          // Returns null on every rejected header and on any exception. Nothing seeks, so the
          // color table and the pixels are read straight after the 54 header bytes.
          FileInputStream fileStream = null;
          Image image;

          boolean flipped = false;


          try
            {
            fileStream = new FileInputStream(fileName);


            // Allocate space for the header.

            header = new byte[HEADER_LENGTH];


            // Now read the header.

            fileStream.read(header, 0, HEADER_LENGTH);


            // Now read the file info header.

            infoHeader = new byte[INFO_LENGTH];
            fileStream.read(infoHeader, 0, INFO_LENGTH);


           // Is this really a BMP style file? If not, close and return null.

           if(!isBMType())
            {
            fileStream.close();
            return null;
            }


           // Does this header have the usual 40 bytes of goodies?

           if(getInfoHeaderSize() != INFO_LENGTH)
            {
            fileStream.close();
            return null;
            }


           // Is the damn thing compressed? We wouldn't know how to deal
           // with it anyway. bail.

           if(isImageCompressed())
            {
            System.out.println("Exit, image is compressed");
            fileStream.close();
            return null;
            }


           // Is this an image format that we support?

           imageBitsPerPixel = getImageBitsPerPixel();

           if(!isSupportedDepth(imageBitsPerPixel))
            {
            fileStream.close();
            return null;
            }


           // Snatch some other cool info from the header.

           imageWidth = getImageWidth();
           imageHeight = getImageHeight();
           imagePlanes = getImagePlanes();


           // The readers always turn bottom-up rows into top-down order. A top-down file therefore
           // comes out upside down and is inverted again after reading.
           if(imageHeight < 0)
            {
            flipped = true;
            imageHeight *= -1;
            }

           imageSize = getImageSize(imageWidth, imageHeight, imageBitsPerPixel);


           // The dimensions, the color table and the pixel data must all
           // fit into what the file actually holds.

           if(!hasValidLayout(fileStream.getChannel().size()))
            {
            fileStream.close();
            return null;
            }


           // Ok... He're's the beef. Based on bpp, extract the actual image from the bitmap.
           // File stream is at the correct file offset to read the color maps and pixel
           // information

           if(imageBitsPerPixel == 24)
            {
            readTrueColorImage(fileStream);
            }

           else if(imageBitsPerPixel == 8)
            {
            if(!read256ColorImage(fileStream))
              return null;
            }
            else if(imageBitsPerPixel == 4)
              {
              if(!read16ColorImage(fileStream))
                return null;
              }

           else
            {
            System.out.print("Not a 24, 8 or 4-bit Windows Bitmap");
            System.out.println(" aborting...");
            fileStream.close();
            return null;
            }


            fileStream.close();



            // If the image was flipped, flip it back.

            if(flipped == true)
                pixelData = invertImage(pixelData, imageWidth, imageHeight);


            // Now it's gotta be made into an image and returned.

            image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imageWidth, imageHeight , pixelData, 0, imageWidth));

            }


            /* Caught exception :-( */

           catch(Exception e)
              {
              // Any exception, including I/O or index errors from the readers, ends with a printed
              // trace, the file closed and a null image.
              System.out.println("Caught exception in loadbitmap! " + e);
              e.printStackTrace(System.out);
              try
                {
                if(fileStream != null)
                  fileStream.close();
                }
              catch(IOException ioe)
                {
                }
              return null;
              }


          // Finally, return the lovely memory image...


          return image;

        }


   //**********************
   // main for regression testing
   //**********************


   public static void main(String[] args)
       {
       Image image;


       // This is for testing

       Bmp bitmap = new Bmp();

       // An optional first argument names the file to show.
       if(args.length > 0)
          image = bitmap.loadBitmap(args[0]);
       else
          image = bitmap.loadBitmap(new String("c:\\test.bmp"));


       if(image != null)
        {

        bitmap.showIt(image);
        }


       return;
       }

//**********************************************************************************************************************/
//**********************************************************************************************************************/
//**********************************************************************************************************************/



//*******************************
//     read16ColorImage
//******************************

    // Reads a 4-bit (16 color) image, two pixels per byte, through
    // the color map.

    public boolean read16ColorImage(FileInputStream fileStream) throws IOException
            {
            // Two pixels per byte, high nibble first, each looked up in the color table.
            boolean pass = true;
            int[] colorMap;
            int skip = 0;

            colorMap = readColorMap(fileStream, imageBitsPerPixel);


            // We must take into account that the BMP might end on an odd tribble. Chances
            // are, it will.

            if((imageWidth % 8) == 0 || (imageWidth % 8) > 6)
              skip = 0;

            else if((imageWidth % 8) <= 2)
              skip = 3;

            else if((imageWidth % 8) <= 4)
              skip = 2;

            else
              skip = 1;



            if(colorMap == null)
            {
            fileStream.close();
            return false;
            }

            pixelData = new int[imageWidth * imageHeight];

            byte[] bitmapImageData = new byte [((imageWidth + 1)/2 + skip) * imageHeight];

            fileStream.read(bitmapImageData, 0, ((imageWidth + 1)/2 + skip) * imageHeight);

            int iBmIdx = 0;
            int iJavaIdx = 0;
            int iRowSize;
            byte byteTemp;

            for (int iRow = 0; iRow < imageHeight; iRow++)
    	        {
    	        iRowSize = 0;
    	        // Source rows are stored bottom-up, so the last stored row is read first while
    	        // pixelData fills top to bottom.
    	        iBmIdx = (imageHeight -1 - iRow) * ((imageWidth + 1)/2 + skip);
    	        for (int iCol = 0; iCol < imageWidth  ; iCol++ )
    		    {
    		    // Each pass consumes one byte. The breaks stop at the row width, so an odd width
    		    // leaves the last low nibble unused.
    		    byteTemp = bitmapImageData[iBmIdx + iCol];
                pixelData[iJavaIdx++] = colorMap[(byteTemp >> 4) & 0x0f];
                iRowSize++;

                if ( iRowSize == imageWidth )
                    break;

                pixelData[iJavaIdx++] = colorMap[byteTemp & 0x0f];
    		    iRowSize++;
    		    if(iRowSize == imageWidth)
                    break;
    		    }
    	        }


            return pass;
            }


//*******************************
//read256ColorImage
//******************************

    // Used to read the image data from the bmp file. The stream
    // will come in having its offset at the location of the image
    // data.


   public boolean read256ColorImage(FileInputStream fileStream) throws IOException
  {
  // Padding per row is taken from the header size rather than computed. For example, size 8 * h
  // with width 5 gives offset 3.
  int offset;
  int[] colors;

  // This is the fun part, read the file contents into an array

  colors = readColorMap(fileStream, imageBitsPerPixel);


  // A sanity check to insure that we have a valid color map.

  if(colors == null)
    {
    fileStream.close();
    return false;
    }


  // In some cases, there will be an extra byte on the end of
  // the canvas array. This is because each scan line has to
  // be word aligned. So figure out the extra and deal with
  // ignoring the bugger on the end.

  offset = (imageSize / imageHeight) - imageWidth;



  // Allocate space for the pixel data.
  pixelData = new int[imageWidth * imageHeight];


  // Slurp the bitmap image data.
  byte[]  bitmapImageData = new byte[(imageWidth + offset)*imageHeight];
  fileStream.read(bitmapImageData, 0, (imageWidth + offset)*imageHeight);


  // Get to work, transfer the pixels over, flipping the image in
  // the process!

  int index = 0;

  // Pixel bytes are masked to 0..255. A color table shorter than 256 entries can therefore raise
  // an index error, which is caught here and returns false.
  try
    {
    for(int y = 0; y < imageHeight; y++)
       {
        for(int x = 0; x < imageWidth ; x++)
         {
         // The canvas default is flipped. So, make it NOT flipped
         // by making the last row the first, and skipping
         // backwards.

          pixelData[x + (imageWidth * (imageHeight - y - 1))] =
            colors[255 & bitmapImageData[index]];


          index++;
         }

        // Skips the padding bytes at the end of each stored row.
        index += offset;
       }
    }

  catch(ArrayIndexOutOfBoundsException e)
     {
     fileStream.close();
     return false;
     }


  // Normal termination!

  return true;

  }



    //*******************************
    //      readColorMap
    //*******************************

    // Before we deal with the image pixel data, we need to
    // read the color table. This method does that for 4 and 8
    // bit images.

    protected int[] readColorMap(FileInputStream fileStream, int bitsPerPixel)
       {
       int numColors;
       int colorsUsed;

        // With colors-used zero the table has 2^bpp entries. At 8 bpp that is 256 entries, or 1024
        // bytes.
        colorsUsed = getColorsUsed();

       if(colorsUsed > 0)
        numColors = colorsUsed;

       else
          // Figure out the number of colors based on the bpp. 2 ^ BPP

        numColors = 1 << bitsPerPixel;



       // Each table entry is 4 bytes, stored as blue, green, red, reserved.
       int bytesPerEntry = 4;
       int[] colors = new int[numColors];


       // Read the colors from the file based on the big
       // 2 ^ bpp above...

       byte[] tmpArray = new byte[numColors * bytesPerEntry];

       try
        {
        fileStream.read(tmpArray, 0, (numColors * bytesPerEntry));

        // Extract the info read for the colors and convert them
        // to Java style color info... Fill in the colors[] array
        // that we need.

        int offSet = 0;
        for(int colcnt = 0; colcnt < numColors; colcnt++)
          {
          int RR = (tmpArray[offSet + 2] & 255) << 16;
          int GG = (tmpArray[offSet + 1] & 255) << 8 ;
          int BB = tmpArray[offSet + 0] & 255;

          // Packed as opaque ARGB, the layout MemoryImageSource takes with its default color
          // model.
          colors[colcnt] = 255<<24 | RR | GG | BB;

          offSet += bytesPerEntry;
          }

        }




        catch(IOException e) {
            // Callers treat null as a failed read, close the stream and return false.
            return null;
        }



   return(colors);
  }


   /***************************************************************************
   *                           readTrueColorImage                             *
   ***************************************************************************/

   public boolean readTrueColorImage(FileInputStream fileStream) throws IOException
    {
    // See the comments in read256ColorImage method about the actual gyst.
    // A Bmp whose scan line length is not a multiple of 4 bytes
    // must add extra length to the end of the scanline to pad it
    // for word alignement.
    int  offset;


    // In some cases, there will be an extra byte on the end of
    // the canvas array. This is because each scan line has to
    // be word aligned. So figure out the extra and deal with
    // ignoring the bugger on the end.

    offset = (imageSize / imageHeight) - (imageWidth * 3);

    // Big batch of pixels to create.

    pixelData = new int[imageHeight * imageWidth];

    byte[] tmpArray = new byte[(imageWidth + offset) * 3 * imageHeight];

    fileStream.read(tmpArray, 0, (imageWidth + offset) * 3 * imageHeight);


    // Three bytes per pixel, stored as blue, green, red.
    int off = 0;


    // Again with the flipping... Booooo.. here we go...

    for(int y = 0; y < imageHeight; y++)
       {
       for(int x = 0; x < imageWidth; x++)
            {
            // Correct orientation... opposite Y

            pixelData[(x + (imageWidth * (imageHeight - y - 1)))] =
                                (255<<24) |
                                ((tmpArray[off + 2] & 255)  << 16) |
                                ((tmpArray[off + 1] & 255)  << 8)  |
                                 (tmpArray[off]     & 255);

            off += 3;
            }
        // Skips row padding. For example, width 5 gives 15 data bytes in a 16-byte row, so offset
        // 1.
        off += offset;
   }

   return true;
  }


     public void showIt(Image bmp)
       {
	   // Test display for main only.
	   JFrame frame = new JFrame("BMP Image Test");
       JButton holder = new JButton("test", new ImageIcon(bmp));
       frame.addWindowListener(new MyWindowListener(this));

       frame.getContentPane().add(holder, "Center");
       frame.pack();

       frame.show();
       return;

}

 static class MyWindowListener extends WindowAdapter
      {
          private final Bmp bmp;
          public MyWindowListener(Bmp bmp) {
              this.bmp = bmp;
          }

          public void windowClosed(WindowEvent e)
                 {
                 System.out.println(" windowClosed: ");
                 return ;
                 }


        /**
         * Closing the test window ends the whole JVM.
         */
        public void windowClosing(WindowEvent e)
                 {

                 System.exit(0);

                 return ;
                 }


    }
}
