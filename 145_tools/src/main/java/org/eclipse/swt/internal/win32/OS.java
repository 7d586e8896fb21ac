/*
 * Stand-in for the Win32 internals of SWT (org.eclipse.swt.internal.win32.OS), which exist only in
 * SWT's Windows fragment. Only the member that the configuration editor plug-in calls is here: on
 * the machines this build serves there is no Win32 error state, so the last error is always 0
 * (ERROR_SUCCESS).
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
}
