/*
 * Stand-in for the Win32 POINT structure of SWT's Windows fragment (org.eclipse.swt.internal.win32),
 * beside the OS stand-in.
 */
package org.eclipse.swt.internal.win32;

public class POINT {
	public int x;
	public int y;
}
