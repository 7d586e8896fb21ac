/*
 * Exposes the default display's system cursors as shared constants, looked up once when the class
 * initializes. System cursors belong to the display and must not be disposed.
 */
package de.dorrevia.mtext.workbench.common.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

/**
 * Zugriff auf System-Cursor
 * 
 */
public final class SystemCursor {
	/**
	 * Must stay above the cursor constants, which read it during static initialization in text
	 * order.
	 */
	private static final Display DISPLAY = Display.getDefault();

	public static final Cursor ARROW = DISPLAY.getSystemCursor(SWT.CURSOR_ARROW);

	public static final Cursor WAIT = DISPLAY.getSystemCursor(SWT.CURSOR_WAIT);

	public static final Cursor CROSS = DISPLAY.getSystemCursor(SWT.CURSOR_CROSS);
	
	public static final Cursor APPSTARTING = DISPLAY.getSystemCursor(SWT.CURSOR_APPSTARTING);

	public static final Cursor HELP = DISPLAY.getSystemCursor(SWT.CURSOR_HELP);

	public static final Cursor SIZEALL = DISPLAY.getSystemCursor(SWT.CURSOR_SIZEALL);

	public static final Cursor SIZENESW = DISPLAY.getSystemCursor(SWT.CURSOR_SIZENESW);

	public static final Cursor SIZENS = DISPLAY.getSystemCursor(SWT.CURSOR_SIZENS);
	
	public static final Cursor SIZENWSE = DISPLAY.getSystemCursor(SWT.CURSOR_SIZENWSE);

	public static final Cursor SIZEWE = DISPLAY.getSystemCursor(SWT.CURSOR_SIZEWE);

	public static final Cursor SIZEN = DISPLAY.getSystemCursor(SWT.CURSOR_SIZEN);

	public static final Cursor SIZES = DISPLAY.getSystemCursor(SWT.CURSOR_SIZES);

	public static final Cursor SIZEE = DISPLAY.getSystemCursor(SWT.CURSOR_SIZEE);

	public static final Cursor SIZEW = DISPLAY.getSystemCursor(SWT.CURSOR_SIZEW);

	public static final Cursor SIZENE = DISPLAY.getSystemCursor(SWT.CURSOR_SIZENE);

	public static final Cursor SIZESE = DISPLAY.getSystemCursor(SWT.CURSOR_SIZESE);

	public static final Cursor SIZESW = DISPLAY.getSystemCursor(SWT.CURSOR_SIZESW);

	public static final Cursor SIZENW = DISPLAY.getSystemCursor(SWT.CURSOR_SIZENW);

	public static final Cursor UPARROW = DISPLAY.getSystemCursor(SWT.CURSOR_UPARROW);

	public static final Cursor IBEAM = DISPLAY.getSystemCursor(SWT.CURSOR_IBEAM);

	public static final Cursor NO = DISPLAY.getSystemCursor(SWT.CURSOR_NO);

	public static final Cursor HAND = DISPLAY.getSystemCursor(SWT.CURSOR_HAND);

	/**
	 * Only static members are exposed, so no instances are made.
	 */
	private SystemCursor() {
		// private
	}

	/**
	 * Passes any SWT.CURSOR_* id straight to the display, covering cursors without a constant
	 * here.
	 */
	public static Cursor getSystemCursor(int id) {
		return DISPLAY.getSystemCursor(id);
	}
}
