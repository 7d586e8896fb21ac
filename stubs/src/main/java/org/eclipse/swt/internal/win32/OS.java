/*
 * Stand-in for the Win32 internals of SWT (org.eclipse.swt.internal.win32.OS), which exist only in
 * SWT's Windows fragment. Only the members that the plug-ins call are here: on the machines this
 * build serves there is no Win32 API, so the last error is always 0 (ERROR_SUCCESS), no message
 * reaches a window and no window has a rectangle or a scroll bar. Plain geometry (PtInRect) is
 * computed as Win32 does.
 */
package org.eclipse.swt.internal.win32;

public final class OS {

	private OS() {
	}

	/**
	 * The calling thread's last Win32 error code; 0 where there is no Win32 API.
	 */
	public static int GetLastError() {
		return 0;
	}

	/**
	 * Sends a Win32 message to a window. Where there is no Win32 API there is no window to take
	 * it: nothing is sent, the out arrays stay unchanged and the result is 0.
	 */
	public static long SendMessage(long hWnd, int Msg, int[] wParam, int[] lParam) {
		return 0;
	}

	/** SCROLLINFO.fMask: nPos is set. */
	public static final int SIF_POS = 0x4;

	/** The horizontal scroll bar of a window. */
	public static final int SB_HORZ = 0;

	/**
	 * Gets the rectangle of a tree view item. Where there is no Win32 API no item is displayed:
	 * the rectangle stays unchanged and the result is false.
	 */
	public static boolean TreeView_GetItemRect(long hwnd, long hitem, RECT prc, boolean fItemRect) {
		return false;
	}

	/**
	 * Gets the client area of a window. Where there is no Win32 API there is no window: the
	 * rectangle stays unchanged and the result is false.
	 */
	public static boolean GetClientRect(long hWnd, RECT lpRect) {
		return false;
	}

	/**
	 * Maps points from one window's coordinates into another's. Where there is no Win32 API there
	 * is no window: the points stay unchanged and the result is 0.
	 */
	public static int MapWindowPoints(long hWndFrom, long hWndTo, RECT lpPoints, int cPoints) {
		return 0;
	}

	/**
	 * Whether the point lies in the rectangle: the left and top edges belong to it, the right and
	 * bottom edges do not.
	 */
	public static boolean PtInRect(RECT rect, POINT pt) {
		return pt.x >= rect.left && pt.x < rect.right && pt.y >= rect.top && pt.y < rect.bottom;
	}

	/**
	 * Sets the parameters of a window's scroll bar. Where there is no Win32 API there is no scroll
	 * bar: nothing is set and the result is false.
	 */
	public static boolean SetScrollInfo(long hwnd, int flags, SCROLLINFO info, boolean fRedraw) {
		return false;
	}
}
