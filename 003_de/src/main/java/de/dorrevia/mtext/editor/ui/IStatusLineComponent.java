/*
 * Status line parts expose an int type and a refresh call. Constants 1 to 7 are defined for
 * separator, font, modified, page number, bullets, access mode and message.
 */
package de.dorrevia.mtext.editor.ui;

public interface IStatusLineComponent {
	public static final int SEPARATOR = 1;
	public static final int FONT = 2;
	public static final int MODIFIED = 3;
	public static final int PAGE_NUMBER = 4;
	public static final int BULLETS = 5;
	public static final int ACCESS_MODE = 6;
	public static final int MESSAGE = 7;
	
	int getType();
	
	void refresh();
}
