/*
 * Drives the Background settings dialog inside the host process so that a test can script it. main
 * starts the dialog and finds its frame, then runs each argument as a command on the event thread
 * and prints state lines that the test parses. Commands that open modal dialogs (browse, error)
 * click first, then find polls for the dialog and answers it. The static background and frame are
 * set once at start and read by every command.
 */
import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Started through stubs/host: opens Background and works it from code as a user's clicks would,
 * one command after another, printing what the dialog shows. Exits 3 when the commands run out.
 */
class BackgroundDriver
{
    /**
     * Set by the search below to the Background panel that is the first component of a JFrame's
     * content pane; it stays null if no such frame exists.
     */
    static Background background;
    static JFrame frame;

    public static void main(String[] args) throws Exception
    {
        Background.main(new String[0]);
        for (Frame f : Frame.getFrames())
            if (f instanceof JFrame && ((JFrame) f).getContentPane().getComponent(0) instanceof Background)
            {
                frame = (JFrame) f;
                background = (Background) frame.getContentPane().getComponent(0);
            }
        for (int i = 0; i < args.length; i++)
        {
            String command = args[i];
            // The word after a command is its value, or empty at the end. Values match no case and
            // fall to default, so a value equal to a command name would also run as that command.
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (command)
            {
                case "select" -> edt(() -> background.lst.setSelectedIndex(background.listmodel.indexOf(value)));
                case "noimage" -> edt(() -> background.disablecheckbox.setSelected(Boolean.parseBoolean(value)));
                case "center" -> edt(() -> background.centerradio.setSelected(true));
                case "tile" -> edt(() -> background.tileradio.setSelected(true));
                // Color.decode reads the value as a number, so "#ff8800" needs its leading # (or
                // 0x) to be taken as hex.
                case "color" -> edt(() -> background.jcc.setColor(Color.decode(value)));
                case "browse" -> browse(new File(value));
                // Clicks on the event thread, then waits on this thread, polling up to 200 × 50 ms
                // = 10 s, until the test button reports enabled before the next command runs.
                case "test" -> {
                    edt(() -> background.testbutton.doClick());
                    for (int wait = 0; wait < 200 && !background.testbutton.isEnabled(); wait++)
                        Thread.sleep(50);
                }
                case "ok" -> edt(() -> background.OKbutton.doClick());
                case "cancel" -> edt(() -> background.cancelbutton.doClick());
                case "close" -> edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
                // The same click, but an error dialog is expected. find waits for the showing
                // JOptionPane dialog, the driver prints "error=title|message", and setting
                // OK_OPTION answers the dialog before the wait for the test button.
                case "error" -> {
                    edt(() -> background.testbutton.doClick());
                    JOptionPane pane = (JOptionPane) find(JOptionPane.class).getContentPane().getComponent(0);
                    System.out.println("error=" + find(JOptionPane.class).getTitle() + "|" + pane.getMessage());
                    edt(() -> pane.setValue(JOptionPane.OK_OPTION));
                    for (int wait = 0; wait < 200 && !background.testbutton.isEnabled(); wait++)
                        Thread.sleep(50);
                }
                case "state" -> edt(BackgroundDriver::printState);
                // Values and unknown words are skipped here.
                default -> { continue; }
            }
        }
        // Exit code 3 tells the test that every command ran with the dialog still open; the tests
        // expect 0 instead after ok, cancel and close.
        System.exit(3);
    }

    /**
     * Runs on the event thread. Booleans are joined with no separator, so
     * "enabled=truetruetruetrue" reads list, browse button, tile radio and center radio in that
     * order. The preview is the panel's ARGB in hex, such as ff336699.
     */
    static void printState()
    {
        Background b = background;
        System.out.println("field=" + b.browsefield.getText());
        System.out.println("color=" + b.getSelectedColorStr() + " preview=" + Integer.toHexString(b.prevcolorpanel.getBackground().getRGB()));
        System.out.println("center=" + b.centerradio.isSelected() + " noimage=" + b.disablecheckbox.isSelected());
        System.out.println("enabled=" + b.lst.isEnabled() + b.browsebutton.isEnabled() + b.tileradio.isEnabled() + b.centerradio.isEnabled());
        System.out.println("list=" + b.listmodel + " selected=" + b.lst.getSelectedValue());
        System.out.println("buttons=" + b.testbutton.isEnabled() + b.OKbutton.isEnabled() + b.cancelbutton.isEnabled());
    }

    /** Browse, then approve the file in the chooser's dialog, which is modal while it shows. */
    static void browse(File file) throws Exception
    {
        // Uses invokeLater rather than edt because the chooser's modal dialog keeps doClick from
        // returning until the dialog closes, so invokeAndWait would not come back.
        SwingUtilities.invokeLater(() -> background.browsebutton.doClick());
        JFileChooser chooser = (JFileChooser) find(JFileChooser.class).getContentPane().getComponent(0);
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The showing dialog whose content is a component of the given type, waited for. */
    static JDialog find(Class<?> type) throws Exception
    {
        // Checks every window, sleeping 50 ms between passes, for at most 200 passes (about 10 s).
        // Only a showing JDialog whose first content component is of the type counts.
        for (int wait = 0; wait < 200; wait++, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()
                    && type.isInstance(((JDialog) w).getContentPane().getComponent(0)))
                    return (JDialog) w;
        throw new IllegalStateException("no dialog of " + type);
    }

    /**
     * invokeAndWait makes each Swing change finish before the next command runs or state is
     * printed; a failure in the action comes back as InvocationTargetException.
     */
    static void edt(Runnable action) throws Exception
    {
        SwingUtilities.invokeAndWait(action);
    }
}
