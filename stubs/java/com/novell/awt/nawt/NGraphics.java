/*
 * Stand-in for the host JVM's toolkit Graphics (com.novell.awt.nawt.NGraphics): a Graphics on an
 * in-memory image, which it keeps so that NToolkit can read back what was drawn.
 */
package com.novell.awt.nawt;

import java.awt.image.BufferedImage;

import javax.swing.DebugGraphics;

public class NGraphics extends DebugGraphics
{
    final BufferedImage image;

    NGraphics(BufferedImage image)
    {
        super(image.createGraphics());
        this.image = image;
    }
}
