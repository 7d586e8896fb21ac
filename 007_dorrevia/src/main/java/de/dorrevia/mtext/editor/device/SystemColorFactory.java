/*
 * Callback that fills the caller's rgb array for a given color.
 */
package de.dorrevia.mtext.editor.device;

public interface SystemColorFactory {
	public void getColorRGB(Color color, int[] rgb);
}
