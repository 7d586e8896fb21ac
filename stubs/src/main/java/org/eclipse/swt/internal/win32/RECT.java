/*
 * Stand-in for the Win32 RECT structure of SWT's Windows fragment (org.eclipse.swt.internal.win32),
 * beside the OS stand-in: a rectangle by its edges.
 */
package org.eclipse.swt.internal.win32;

public class RECT {
	public int left;
	public int top;
	public int right;
	public int bottom;
}
