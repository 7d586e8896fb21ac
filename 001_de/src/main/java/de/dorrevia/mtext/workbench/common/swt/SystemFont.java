/*
 * Shares four fixed fonts, created once through ResourceHelper when the class initializes. Sizes
 * are FontData heights in points, all with normal style.
 */
package de.dorrevia.mtext.workbench.common.swt;

import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Auswahl von einigen vordefinierten SWT-Fonts.
 * 
 */
public final class SystemFont {
	public static final Font ARIAL_10 = ResourceHelper.getFont(new FontData("Arial", 10, SWT.NORMAL));

	public static final Font COURIER_NEW_12 = ResourceHelper.getFont(new FontData("Courier New", 12, SWT.NORMAL));

	public static final Font COURIER_NEW_10 = ResourceHelper.getFont(new FontData("Courier New", 10, SWT.NORMAL));
	
	public static final Font SERIF_8 = ResourceHelper.getFont(new FontData("Serif", 8, SWT.NORMAL));

	/**
	 * Only constants are exposed, so no instances are made.
	 */
	private SystemFont() {
		// private
	}
}
