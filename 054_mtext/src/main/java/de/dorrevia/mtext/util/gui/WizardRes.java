package de.dorrevia.mtext.util.gui;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * <p>Title: WizardRes</p>
 * <p>Description: Resources for the navigation buttons of the wizard. Each action key is a base
 * name; the table stores it with the suffixes _Label and _ShortDescription.</p>
 */
public class WizardRes extends ListResourceBundle {

    private static final Object[][] contents = new String[][] {
            { "Wizard.actionPrevious_Label", "< &Back" },
            { "Wizard.actionPrevious_ShortDescription", "Go to the previous page." },
            { "Wizard.actionNext_Label", "&Next >" },
            { "Wizard.actionNext_ShortDescription", "Go to the next page." },
            { "Wizard.actionFinish_Label", "&Finish" },
            { "Wizard.actionFinish_ShortDescription", "Finish the wizard." },
            { "Wizard.actionCancel_Label", "Cancel" },
            { "Wizard.actionCancel_ShortDescription", "Cancel the wizard." }
    };

    /**
     * @return the bundle for the default locale
     */
    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(WizardRes.class.getName());
    }

    public Object[][] getContents() {
        return contents;
    }
}
