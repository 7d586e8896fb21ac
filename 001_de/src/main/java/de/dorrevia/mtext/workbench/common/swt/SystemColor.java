/*
 * Holds shared Color and RGB constants: two colours built from fixed RGB values through
 * ResourceHelper, plus the default display's built-in system colours. All are static finals,
 * created when the class is first initialized, and that initialization calls Display.getDefault.
 * System colours belong to the display, and users of these constants must not dispose them.
 */
package de.dorrevia.mtext.workbench.common.swt;

import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Container fuer einige SWTColor Farben, die ueblich verwendet werden.
 * 
 */
public class SystemColor {
	/*
     * RGB Colors
     */
    
	public static final RGB LIGHT_GRAY_RGB = new RGB(240, 240, 240);

	/**
	 * Obtained through ResourceHelper rather than created here, so it is not built with new Color
	 * in this class.
	 */
	public static final Color LIGHT_GRAY = ResourceHelper.getColor(LIGHT_GRAY_RGB);
	
	/**
	 * Differs from WHITE_RGB by one in each channel.
	 */
	public static final RGB TRANSPARENT_WHITE_RGB = new RGB(254, 254, 254);

	public static final Color TRANSPARENT_WHITE = ResourceHelper.getColor(TRANSPARENT_WHITE_RGB);

	/**
	 * Only an RGB value. No Color is built from it here; use WHITE for the system white.
	 */
	public static final RGB WHITE_RGB = new RGB(255, 255, 255);
	
	
	/*
	 *  SWT Built-in-SystemColor
	 */

	private static final Display DISPLAY = Display.getDefault();

	/**
	 * Each constant is looked up once at class initialization and shared. The same object comes
	 * back for the life of the display.
	 */
	public static final Color BLACK = DISPLAY.getSystemColor(SWT.COLOR_BLACK);

	public static final Color BLUE = DISPLAY.getSystemColor(SWT.COLOR_BLUE);

	public static final Color CYAN = DISPLAY.getSystemColor(SWT.COLOR_CYAN);

	public static final Color GRAY = DISPLAY.getSystemColor(SWT.COLOR_GRAY);

	public static final Color GREEN = DISPLAY.getSystemColor(SWT.COLOR_GREEN);

	public static final Color MAGENTA = DISPLAY.getSystemColor(SWT.COLOR_MAGENTA);

	public static final Color RED = DISPLAY.getSystemColor(SWT.COLOR_RED);

	public static final Color WHITE = DISPLAY.getSystemColor(SWT.COLOR_WHITE);

	public static final Color YELLOW = DISPLAY.getSystemColor(SWT.COLOR_YELLOW);

	public static final Color DARK_BLUE = DISPLAY.getSystemColor(SWT.COLOR_DARK_BLUE);

	public static final Color DARK_CYAN = DISPLAY.getSystemColor(SWT.COLOR_DARK_CYAN);

	public static final Color DARK_GRAY = DISPLAY.getSystemColor(SWT.COLOR_DARK_GRAY);

	public static final Color DARK_GREEN = DISPLAY.getSystemColor(SWT.COLOR_DARK_GREEN);

	public static final Color DARK_MAGENTA = DISPLAY.getSystemColor(SWT.COLOR_DARK_MAGENTA);

	public static final Color DARK_RED = DISPLAY.getSystemColor(SWT.COLOR_DARK_RED);

	public static final Color DARK_YELLOW = DISPLAY.getSystemColor(SWT.COLOR_DARK_YELLOW);

	/**
	 * Tooltip-style info colours come from the platform theme, so their actual RGB varies by
	 * system.
	 */
	public static final Color INFO_BACKGROUND = DISPLAY.getSystemColor(SWT.COLOR_INFO_BACKGROUND);

	public static final Color INFO_FOREGROUND = DISPLAY.getSystemColor(SWT.COLOR_INFO_FOREGROUND);

	public static final Color LIST_BACKGROUND = DISPLAY.getSystemColor(SWT.COLOR_LIST_BACKGROUND);

	public static final Color LIST_FOREGROUND = DISPLAY.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
	
	public static final Color LIST_SELECTION = DISPLAY.getSystemColor(SWT.COLOR_LIST_SELECTION);

	public static final Color LIST_SELECTION_TEXT = DISPLAY.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);

	public static final Color TITLE_BACKGROUND = DISPLAY.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);

	public static final Color TITLE_BACKGROUND_GRADIENT = DISPLAY.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);

	public static final Color TITLE_FOREGROUND = DISPLAY.getSystemColor(SWT.COLOR_TITLE_FOREGROUND);

	public static final Color TITLE_INACTIVE_BACKGROUND = DISPLAY.getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND);

	public static final Color TITLE_INACTIVE_BACKGROUND_GRADIENT = DISPLAY.getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT);

	public static final Color TITLE_INACTIVE_FOREGROUND = DISPLAY.getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);

	/**
	 * Widget colours follow the platform theme and suit matching native controls.
	 */
	public static final Color WIDGET_BACKGROUND = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

	public static final Color WIDGET_BORDER = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_BORDER);

	public static final Color WIDGET_DARK_SHADOW = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);

	public static final Color WIDGET_FOREGROUND = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);

	public static final Color WIDGET_HIGHLIGHT_SHADOW = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);

	public static final Color WIDGET_LIGHT_SHADOW = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);

	public static final Color WIDGET_NORMAL_SHADOW = DISPLAY.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
	
	/**
	 * Only constants are exposed, so no instances are made.
	 */
	private SystemColor() {
		// private
	}
}
