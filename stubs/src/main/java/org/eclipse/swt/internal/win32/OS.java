/*
 * Stand-in for the Win32 internals of SWT (org.eclipse.swt.internal.win32.OS), which exist only in
 * SWT's Windows fragment. Only the members that the plug-ins call are here: on the machines this
 * build serves there is no Win32 API, so the last error is always 0 (ERROR_SUCCESS) and no message
 * reaches a window.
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
}
