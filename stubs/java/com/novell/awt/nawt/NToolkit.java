/*
 * Stand-in for the host JVM's AWT toolkit (com.novell.awt.nawt.NToolkit). It draws no windows: its
 * peers are plain proxies that answer defaults, and a peer's Graphics draws on an in-memory image.
 * Images load through SunToolkit; the pixmap members make real X pixmaps through the nwbg natives.
 */
package com.novell.awt.nawt;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.image.BufferedImage;
import java.awt.peer.CanvasPeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TrayIconPeer;
import java.awt.peer.WindowPeer;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;

import sun.awt.LightweightFrame;
import sun.awt.SunToolkit;

public class NToolkit extends SunToolkit
{
    public FramePeer createFrame(Frame target) { return peer(FramePeer.class, target); }
    public DialogPeer createDialog(Dialog target) { return peer(DialogPeer.class, target); }
    public WindowPeer createWindow(Window target) { return peer(WindowPeer.class, target); }
    public CanvasPeer createCanvas(Canvas target) { return peer(CanvasPeer.class, target); }
    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() { return peer(KeyboardFocusManagerPeer.class, null); }

    /**
     * A peer that answers every call with a default: zero Insets, the target's size and location,
     * a Graphics on an in-memory image of that size, and zero, false or null otherwise.
     */
    static <T> T peer(Class<T> type, Component target)
    {
        T peer = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
        {
            Class<?> result = method.getReturnType();
            if (method.getName().equals("equals"))
                return proxy == args[0];
            if (method.getName().equals("dispose") && target != null)
                targetDisposedPeer(target, proxy);
            if (result == Insets.class)
                return new Insets(0, 0, 0, 0);
            if (result == Dimension.class)
                return target.getSize();
            if (result == Point.class)
                return target.getLocation();
            if (result == Graphics.class)
            {
                BufferedImage image = new BufferedImage(Math.max(1, target.getWidth()), Math.max(1, target.getHeight()), BufferedImage.TYPE_INT_RGB);
                return target instanceof Canvas ? new NGraphics(image) : image.createGraphics();
            }
            // The zero or false of a primitive type, as a new array of it holds.
            return result.isPrimitive() && result != void.class ? Array.get(Array.newInstance(result, 1), 0) : null;
        }));
        // Registered, so that AWT keeps the program running while a window is open.
        if (target != null)
            targetCreatedPeer(target, peer);
        return peer;
    }

    /**
     * Draws the image through gc and copies what was drawn into a new X pixmap of the image's size.
     */
    public int getNativePixmapFromImage(NGraphics gc, Image image)
    {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        gc.drawImage(image, 0, 0, null);
        return makePixmap(gc.image.getRGB(0, 0, width, height, null, 0, width), width, height);
    }

    static native int makePixmap(int[] pixels, int width, int height);

    public native void freeNativePixmap(int pixmap);

    public void sync() { }
    public void beep() { }
    public int getScreenResolution() { return 96; }
    public PrintJob getPrintJob(Frame frame, String title, Properties props) { return null; }
    public Clipboard getSystemClipboard() { return null; }
    public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) { return null; }
    public InputMethodDescriptor getInputMethodAdapterDescriptor() { return null; }
    public FramePeer createLightweightFrame(LightweightFrame target) { return peer(FramePeer.class, target); }
    public TrayIconPeer createTrayIcon(TrayIcon target) { return null; }
    public SystemTrayPeer createSystemTray(SystemTray target) { return null; }
    public boolean isTraySupported() { return false; }
    protected boolean syncNativeQueue(long timeout) { return false; }
    public void grab(Window w) { }
    public void ungrab(Window w) { }
    public boolean isDesktopSupported() { return false; }
    public boolean isTaskbarSupported() { return false; }
}
