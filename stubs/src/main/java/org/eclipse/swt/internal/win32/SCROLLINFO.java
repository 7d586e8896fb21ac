/*
 * Stand-in for the Win32 SCROLLINFO structure of SWT's Windows fragment
 * (org.eclipse.swt.internal.win32), beside the OS stand-in: the parameters of a scroll bar, of which
 * fMask names those that are set.
 */
package org.eclipse.swt.internal.win32;

public class SCROLLINFO {
	/** The size of the structure in Win32: seven 4-byte fields. */
	public static final int sizeof = 28;

	public int cbSize;
	public int fMask;
	public int nPos;
}
