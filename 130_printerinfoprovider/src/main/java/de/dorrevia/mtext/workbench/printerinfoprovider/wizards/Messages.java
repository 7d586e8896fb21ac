/*
 * Localized strings for the printer info wizard; the static block fills each public static field
 * from the bundle entry whose key matches the field's name.
 */
package de.dorrevia.mtext.workbench.printerinfoprovider.wizards;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.printerinfoprovider.wizards.messages"; //$NON-NLS-1$
	
    public static String PrinterInfoWizard_0;
    public static String PrinterInfoWizard_1;
    public static String PrinterInfoWizard_TITLE;

    /**
     * Runs once, when the class is first loaded.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    	// No instances allowed.
    }
}
