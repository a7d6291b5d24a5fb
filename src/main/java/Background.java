/*
 * Builds a Swing panel for choosing a background color or image, reads its starting state from
 * background.properties under the nwgfx folder of java.home, and saves it back there on OK. The
 * color tab wraps a JColorChooser with a custom preview. The image tab lists image files from the
 * pixmaps folder and offers a browse button, a no-image checkbox and tile/center radio buttons.
 * Test, OK and browse selections all end up in browsefield, which run and save read. Test and OK
 * start a worker thread that calls SetBG with the chosen values, and OK then saves and exits.
 * Cancel and closing the window call SetBG.main and exit without saving.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * The panel is its own listener for the buttons, the color selection model, the checkbox and the
 * list, and it is also the Runnable that testit hands to the worker thread.
 */
public class Background extends JPanel implements ActionListener, Runnable, ChangeListener, ListSelectionListener
{
	/**
	 * Looked up once when the class loads, so a missing bundle or key throws a
	 * MissingResourceException before any panel exists.
	 */
	static ResourceBundle resources = ResourceBundle.getBundle("BackgroundStrings", Locale.getDefault());
	static final String tileStr = resources.getString("tileStr");
    	static final String centerStr = resources.getString("centerStr");
    	static final String noneStr = resources.getString("noneStr");
    	static final String colorStr = resources.getString("colorStr");
    	static final String colorHelpStr = resources.getString("colorHelpStr");
    	static final String imageStr = resources.getString("imageStr");
    	static final String imageHelpStr = resources.getString("imageHelpStr");
    	static final String testStr = resources.getString("testStr");
    	static final String applyStr = resources.getString("applyStr");
    	static final String bgStr = resources.getString("bgStr");
    	static final String previewStr = resources.getString("previewStr");
    	static final String noimageStr = resources.getString("noimageStr");
    	static final String browseStr = resources.getString("browseStr");
    	static final String imgDescStr = resources.getString("imgDescStr");
    	static final String OKStr = resources.getString("OKStr");
    	static final String dlgTitleStr = resources.getString("dlgTitleStr");
    	static final String cancelStr = resources.getString("cancelStr");

    // Supported image extensions, NB: case-insensitive
    static String[] supportedExts = { ".GIF", ".gif", ".JPG", ".jpg", ".JPEG", ".jpeg", ".XPM", ".xpm", ".BMP", ".bmp", ".PNG", ".png" };

	// Constructor
	public Background()
	{
		// Initial color, used for both the chooser and the preview swatch.
		Color c;
		
		// A trailing separator is stripped so that later concatenations such as javaHome +
		// "\\nwgfx" don't double it; for example "C:\java\" becomes "C:\java".
		javaHome = System.getProperty("java.home");        
		if (javaHome == null)
			javaHome = new String("sys:/java");
		if (javaHome.endsWith("\\") || javaHome.endsWith("/"))
			javaHome = new String(javaHome.substring(0, javaHome.length()-1));

		// Starting folder for the file chooser; each approved browse replaces it with the folder
		// last shown.
		browserPath = new String(javaHome + "\\nwgfx\\pixmaps");

		props = new Properties();
		// If the file is missing or unreadable, props stays empty and every getProperty below
		// falls back to its default.
		try (FileInputStream in = new FileInputStream(javaHome + "\\nwgfx\\background.properties"))
		{
			props.load(in);
        	}
		catch(IOException ioe)
		{
		}

    	String defColorStr = "#0000ff";
		
		try
		{
			// Color.decode parses "#rrggbb" text and throws NumberFormatException on malformed
			// values.
			c = Color.decode(props.getProperty("bgcolor", defColorStr));
		}
		catch(NumberFormatException nfe)
		{
		  	// The packed RGB int 255 is 0x0000ff (red 0, green 0, blue 255), the same blue as
		  	// defColorStr.
		  	c = new Color(255);
		}

		jcc = new JColorChooser();
		jcc.setColor(c.getRed(), c.getGreen(), c.getBlue());

		prevpanel = new JPanel();
		prevpanel.setLayout(new BorderLayout());
		prevcolorpanel = new JPanel();
        prevpanel.setBorder(BorderFactory.createTitledBorder(previewStr));
		prevcolorpanel.setBackground(c);
		prevcolorpanel.setPreferredSize(new Dimension(50, 50));
		prevpanel.setPreferredSize(new Dimension(50, 50));
		prevpanel.add(prevcolorpanel, BorderLayout.CENTER);
		// Color changes reach stateChanged, whose else branch copies the color into
		// prevcolorpanel; the preview panel replaces the chooser's default one.
		jcc.getSelectionModel().addChangeListener(this);
		jcc.setPreviewPanel(prevpanel);

        setLayout(new BorderLayout());
		imagepanel = new JPanel();
		imagepanel.setLayout(new BorderLayout());
		radiopanel = new JPanel();
		radiopanel.setLayout(new GridLayout(2, 1));
		// Any stored style other than exactly "tile" selects center.
		if(props.getProperty("image.style", "tile").equals("tile"))
		{
			tileradio = new JRadioButton(tileStr, true);	
		        centerradio = new JRadioButton(centerStr, false);
		}
		else
		{
			tileradio = new JRadioButton(tileStr, false);	
		        centerradio = new JRadioButton(centerStr, true);
		}
        // The group keeps the two radio buttons mutually exclusive.
        bgroup = new ButtonGroup();
		bgroup.add(tileradio);	
		bgroup.add(centerradio);	
		radiopanel.add(tileradio);
		radiopanel.add(centerradio);
        imagepanel.add(radiopanel, BorderLayout.EAST);
		disablecheckbox = new JCheckBox(noimageStr);
		imagepanel.add(disablecheckbox, BorderLayout.NORTH);
		lst = new JList();
		lst.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listpane = new JScrollPane(lst);
		listmodel = new DefaultListModel();
		imagepanel.add(listpane, BorderLayout.CENTER);
		// Fills listmodel before it is attached to the list.
		getImageList();
		lst.setModel(listmodel);
        browsepanel = new JPanel();
		browsepanel.setLayout(new BorderLayout());
        browsebutton = new JButton(browseStr);
		browsepanel.add(browsebutton, BorderLayout.EAST);
		browsefield = new JTextField();
		// Not editable, so its text changes only through the list, the browse dialog or the
		// checkbox.
		browsefield.setEditable(false);
		browsepanel.add(browsefield, BorderLayout.CENTER);
		imagepanel.add(browsepanel, BorderLayout.SOUTH);

		// noneStr serves both as the default and as the stored marker for no image.
		String currImg = new String(props.getProperty("bgimage", noneStr));
		if(!currImg.equals(noneStr))
		{
			browsefield.setText(currImg);
			disablecheckbox.setSelected(false);
			// The list holds bare file names, so a path inside pixmaps is cut to its name; for
			// example javaHome\nwgfx\pixmaps\sky.gif becomes sky.gif. Any other path gives indexOf
			// -1, so nothing is selected, but the field still shows the full path.
			if(currImg.startsWith(new String(javaHome + "\\nwgfx\\pixmaps\\")))
				currImg = currImg.substring(currImg.lastIndexOf("\\")+1);
			int inx = listmodel.indexOf(currImg);
			if(inx != -1)
			{
				lst.setSelectedIndex(inx);
				lst.ensureIndexIsVisible(inx);
			}
		}
		else
		{
			browsefield.setText(noneStr);
			disablecheckbox.setSelected(true);
			browsebutton.setEnabled(false);
			lst.setEnabled(false);
			tileradio.setEnabled(false);
			centerradio.setEnabled(false);
		}
		previoustext = new String(browsefield.getText());
		// Listeners are added only after the initial state is set, so setSelectedIndex above does
		// not run valueChanged.
		disablecheckbox.addChangeListener(this);
		lst.addListSelectionListener(this);
        browsebutton.addActionListener(this);

		jtp = new JTabbedPane();
		jtp.addTab(colorStr, null, jcc, colorHelpStr);
		jtp.addTab(imageStr, null, imagepanel, imageHelpStr);

		this.add(jtp, BorderLayout.CENTER);

		buttonpanel = new JPanel();
		buttonpanel.setLayout(new GridLayout(1, 3));
		testbutton = new JButton(testStr);
		OKbutton = new JButton(OKStr);
		cancelbutton = new JButton(cancelStr);
		buttonpanel.add(testbutton);
		buttonpanel.add(OKbutton);
		buttonpanel.add(cancelbutton);
		
		this.add(buttonpanel, BorderLayout.SOUTH);
		testbutton.addActionListener(this);
		OKbutton.addActionListener(this);
		cancelbutton.addActionListener(this);
	}
	public void actionPerformed(ActionEvent e)
	{
		// Both flags are reset on every event, so only the button handled here decides where run
		// returns focus.
		testclicked = false;
		OKclicked = false;
		Component src = (Component)e.getSource();
		if(src == testbutton)
		{
    		// The wait cursor and disabled buttons stay in place until run, on the worker thread,
    		// undoes them.
    		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	Toolkit.getDefaultToolkit().sync();
			testbutton.setEnabled(false);
			OKbutton.setEnabled(false);
			cancelbutton.setEnabled(false);
			testclicked = true;
			testit(false);
		}
		else if(src == OKbutton)
		{
    		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        	Toolkit.getDefaultToolkit().sync();
			testbutton.setEnabled(false);
			OKbutton.setEnabled(false);
			cancelbutton.setEnabled(false);
			OKclicked = true;
			// Waits at most 2000 ms for the worker, then saves and exits whether or not the worker
			// has finished.
			testit(true);
			save();
			System.exit(0);
		}
		else if(src == cancelbutton)
		{
			// Cancel exits without calling save, so background.properties is left unchanged.
			SetBG.main(new String[0]); 
			System.exit(0);
		}
		else if(src == browsebutton)
		{
			JFileChooser chooser = new JFileChooser(browserPath,FileSystemView.getFileSystemView());
			FileFilter[] filters = chooser.getChoosableFileFilters();
			// Removing every default filter, including accept-all, leaves MyChooserFilter as the
			// only choice.
			if(filters.length > 0)
				for(int i=0; i<filters.length; i++)
					chooser.removeChoosableFileFilter(filters[i]);
			// Only offer the supported image types
			chooser.setFileFilter(new MyChooserFilter(this));

			chooser.setDialogTitle(dlgTitleStr);
			int retval = chooser.showDialog(this, OKStr);
			if(retval == JFileChooser.APPROVE_OPTION)
			{
				// clearSelection below fires valueChanged when an item is selected, which would
				// overwrite the browsed path with noneStr; this flag makes that handler skip that event.
				dontset = !lst.isSelectionEmpty();
				lst.clearSelection();
				// Stored in previoustext so that checking and then unchecking the no-image box
				// restores this path.
				previoustext = new String(chooser.getSelectedFile().getAbsolutePath());
				browsefield.setText(previoustext);
				browserPath = new String(chooser.getCurrentDirectory().getAbsolutePath());
			}
		}
	}
	/**
	 * Reads the pixmaps folder through the extension filter. dir.list returns null if the folder
	 * is missing or unreadable, which leaves the list empty. Names are added in case-insensitive
	 * order, and isFile drops folders whose names end in an image extension.
	 */
	void getImageList()
    {
      	File dir = new File(javaHome + "\\nwgfx\\pixmaps\\");
        String[] files = dir.list(new MyChooserFilter(this));
    
        if (files == null)
            return;

        Object[] allFiles = new Object[files.length];

        // Names that differ only in case collapse to one entry here.
        Object[] tempFiles = sortStrings(files);
        File currFile;

        for(int i=0; i<tempFiles.length; i++)
        {
            currFile = new File(dir, (String)tempFiles[i]);
                if(currFile.isFile())
                    listmodel.addElement((String)tempFiles[i]);
        }
    }

    // jcc is pointing to the JColorChooser
    String getSelectedColorStr()
    {
        Color color = jcc.getColor();
        // The mask drops alpha, and toHexString drops leading zeros, so the loop pads to six
        // digits: blue gives "ff", then "0000ff", then "#0000ff".
        String tstr = Integer.toHexString(color.getRGB() & 0x00ffffff);
        for (int i=tstr.length(); i<6; i++)
            tstr = "0" + tstr;
        tstr = "#" + tstr;
        return tstr;
    }

    // main
    public static void main(String[] argv)
    {
        Background bkgrnd = null;
        JFrame f = new JFrame(bgStr);
        f.setSize(400, 400);
        Container cont = f.getContentPane();
        bkgrnd = new Background();
        cont.add(bkgrnd, BorderLayout.CENTER);
        // WindowListener to do windowClosing
        f.addWindowListener(new WindowAdapter()
        {
            // Closing the window does the same as Cancel.
            public void windowClosing(WindowEvent e)
            {
                SetBG.main(new String[0]);
                System.exit(0);
            }
        });
        f.pack();
        f.setVisible(true);
    }

    /**
     * Runs on the "Setbg" thread. It reads the chosen color, the image path and the tile/center
     * choice, then hands them to SetBG.
     */
    public void run()
    {
        String bgcolorStr = getSelectedColorStr();
		String bgImgFileName = browsefield.getText();
		if(bgImgFileName == null)
			bgImgFileName = noneStr;
		// Center is true whenever the tile button is not selected.
		boolean bImage_Center = false;
		if(tileradio.isSelected())
			bImage_Center = false;
		else
			bImage_Center = true;
        // A nonzero result shows an error dialog in place of setBackground; the buttons are
        // enabled again either way.
        if(SetBG.loadNative() != 0)
        {
       		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	Toolkit.getDefaultToolkit().sync();
        	showErrorDialog(resources.getString("errorTitleStr"), resources.getString("nativeErrorStr"));
        }
        else
			SetBG.setBackground(bgImgFileName, bImage_Center, bgcolorStr);
		// Runs after either outcome: the buttons come back and focus returns to whichever of Test
		// or OK started the run.
		testbutton.setEnabled(true);
		OKbutton.setEnabled(true);
		cancelbutton.setEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        Toolkit.getDefaultToolkit().sync();
		if(testclicked)
		{
			testbutton.requestFocus();
			testclicked = false;
		}
		if(OKclicked)
		{
			OKbutton.requestFocus();
			OKclicked = false;
		}
    }
	/**
	 * Writes the current color, image path and style into props. i18n is always written as
	 * "false". On failure it prints the stack trace and shows a dialog, and the OK path still
	 * exits afterwards.
	 */
	void save()
	{
		String colorStr = getSelectedColorStr();
		props.put("bgcolor", colorStr);
		String bgImgFileName = browsefield.getText();
		if(bgImgFileName == null)
			bgImgFileName = noneStr;
		props.put("bgimage", bgImgFileName);
		if(tileradio.isSelected())
	        props.put("image.style", "tile");
		else
	        props.put("image.style", "center");
		props.put("i18n", "false");
		try (FileOutputStream out = new FileOutputStream(javaHome + "\\nwgfx\\background.properties"))
		{
    		props.save(out, null);
		}
        catch(Exception e)
        {
			e.printStackTrace();
			showErrorDialog(resources.getString("errorTitleStr"), e.toString());
        }
	}
    /**
     * The first argument becomes the dialog title; the message passes through strFormat.formatLine
     * before display.
     */
    public void showErrorDialog (String errorString, String message)
    {
        JOptionPane.showMessageDialog(null,
													strFormat.formatLine(message),
                        							errorString,  
								                    JOptionPane.ERROR_MESSAGE); 
    }
	/**
	 * A TreeSet with a case-insensitive comparator sorts the values and drops case-only
	 * duplicates: "Sky.gif" and "sky.GIF" compare equal, so only the first one added is kept. The
	 * result is in ascending order.
	 */
	private Object[] sortStrings(Object[] values)
    {
        Set set = new TreeSet(new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((String)o1).compareToIgnoreCase((String)o2);
            }
            public boolean equals(Object obj)
            {
                return super.equals(obj);
            }
        });
        for (int i=0; i < values.length; i++)
		{
            set.add(values[i]);
        }
        return set.toArray();
    }

	/**
	 * Receives events from the checkbox and from the chooser's color selection model.
	 */
	public void stateChanged(ChangeEvent ce)
	{
		Component src = null;
		try
		{
			// The selection model is not a Component, so this cast throws for color events; src
			// then stays null and the color branch runs.
			src = (Component)ce.getSource();
		}
		catch(Exception e)
		{
		}
		if(src == disablecheckbox)
		{
			// Button ChangeEvents also fire on press and rollover, and each one reapplies the
			// state that matches the current selection.
			if(disablecheckbox.isSelected())
			{
				// previoustext is left untouched so the path can be restored when the box is
				// unchecked.
				browsefield.setText(noneStr);
				browsebutton.setEnabled(false);
				lst.setEnabled(false);
				tileradio.setEnabled(false);
				centerradio.setEnabled(false);
			}
			else
			{
				browsefield.setText(previoustext);
				browsebutton.setEnabled(true);
				lst.setEnabled(true);
				tileradio.setEnabled(true);
				centerradio.setEnabled(true);
			}
		}
		else
		{
        	Color color = jcc.getColor();
			prevcolorpanel.setBackground(color);
		}
	}
	/**
	 * Each call starts a new thread running run(). With wait set, join is bounded to 2000 ms, and
	 * an interruption simply ends the wait.
	 */
	void testit(boolean wait)
	{
        Thread worker = new Thread(this, "Setbg");
        worker.start();
		if(wait)
		{
			try
			{
				worker.join(2000);
			}
			catch(InterruptedException ie)
			{
			}
		}
	}
	public void valueChanged(ListSelectionEvent lse)
	{
		// A one-shot skip: it is consumed by the first event after a browse, then cleared.
		if(dontset)
		{
			dontset = false;
			return;
		}
		if(lst.isSelectionEmpty())
			browsefield.setText(noneStr);
		else
			browsefield.setText(javaHome + "\\nwgfx\\pixmaps\\" + lst.getSelectedValue().toString());
		previoustext = new String(browsefield.getText());
	}

	/**
	 * Serves two roles: as a FileFilter for the JFileChooser and as a FilenameFilter for File.list
	 * in getImageList.
	 */
	static class MyChooserFilter extends FileFilter implements java.io.FilenameFilter
    {
        /*
         * The MyChooserFilter prevents files not in the correct
         * format from being selected.
         */
		private final Background background;
        MyChooserFilter(Background back)
		{
			background = back;
		}
        //Accept all directories and all supported image files.
        public boolean accept(File f)
        {
            // Folders are accepted so the chooser can move through them.
            if (f.isDirectory())
                return true;
    	    return isSupportedImageType(f.getPath());
        }
        public boolean accept(File dir, String fnmatch)
        {
            if(!isSupportedImageType(fnmatch))
                return false;
            return true;
        }
    	public String getDescription()
    	{
        	return imgDescStr;
    	}
	    public boolean isSupportedImageType(String fpath)
    	{
        	// After uppercasing, only the uppercase entries of supportedExts can match; for
        	// example "sky.Gif" becomes "SKY.GIF" and matches ".GIF".
        	fpath = fpath.toUpperCase();
	        for(int i = 0; i < supportedExts.length; i++)
            	if(fpath.endsWith(supportedExts[i]) == true)
                	return true;
        	return false;
	    }
    };
    JColorChooser jcc;
	JPanel imagepanel;
    JPanel radiopanel;
    JPanel browsepanel;
	JButton browsebutton;
	JTextField browsefield;
	JCheckBox disablecheckbox;
	JRadioButton tileradio, centerradio;
	ButtonGroup bgroup;
	JList lst;
	JScrollPane listpane;
	DefaultListModel listmodel;
	JTabbedPane jtp;
	JPanel buttonpanel;
	JButton testbutton, OKbutton, cancelbutton;
    Properties props;
	JPanel prevpanel;
	JPanel prevcolorpanel;
	/**
	 * Set on the event thread in actionPerformed and read in run to choose which button gets focus
	 * back.
	 */
	boolean testclicked, OKclicked;
	/**
	 * Holds the last path chosen from the list or the browse dialog, which is restored when the
	 * no-image box is unchecked.
	 */
	String previoustext = noneStr;
	boolean dontset = false;
	StrFormat	strFormat = new StrFormat();
	/**
	 * Has no trailing separator, so paths are built by appending "\\nwgfx\\...".
	 */
	String javaHome;
	String browserPath;
}
