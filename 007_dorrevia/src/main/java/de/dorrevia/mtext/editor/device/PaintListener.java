/*
 * Callback interface whose paint receives the device and the rectangle to draw.
 */
package de.dorrevia.mtext.editor.device;

public interface PaintListener {
	public void paint(Device device, Rectangle rect);
}
