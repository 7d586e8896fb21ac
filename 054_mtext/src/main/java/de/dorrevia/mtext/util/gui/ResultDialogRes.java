/*
 * Supplies the default texts and the icon path for the result dialog as a list resource bundle.
 * Each key is a base-name constant joined with a suffix such as "_Label", "_Icon" or
 * "_ShortDescription", and the dialog reads its title and result icon path by these keys.
 */
package de.dorrevia.mtext.util.gui;

import java.util.ListResourceBundle;

/**
 * <p>Title: ResultDialogRes</p>
 * <p>Description: Resourcen fuer das GUI der uebergreifenden Informationsanzeige.</p>
 */

public class ResultDialogRes extends ListResourceBundle {
    /**
     * Relative prefix, so the result icon entry becomes "resources/info.gif", which is looked up
     * next to this class's package.
     */
    public static final String packagePath = "resources/";

    public static final String windowMain_Title = "windowMain_Title";
    public static final String labelResult = "labelResult";

    /**
     * Base names only: for example "actionOkButton" + "_Label" gives the key whose value is
     * "Close".
     */
    public static final String actionOkButton_Name = "actionOkButton";
    public static final String actionDetailButtonShow_Name = "actionDetailButtonShow";
    public static final String actionDetailButtonHide_Name = "actionDetailButtonHide";


    private static final Object[][] contents = new String[][] {
            { windowMain_Title, "Result" },
            { labelResult + "_Label", "test" },
            { labelResult + "_Icon", packagePath + "info.gif" },

            { actionOkButton_Name + "_Icon", "" },
            { actionOkButton_Name + "_Label", "Close" },
            { actionOkButton_Name + "_ShortDescription", "Close dialog." },

            { actionDetailButtonShow_Name + "_Icon", "" },
            { actionDetailButtonShow_Name + "_Label", "Show detail" },
            { actionDetailButtonShow_Name + "_ShortDescription", "Show detail informations." },

            { actionDetailButtonHide_Name + "_Icon", "" },
            { actionDetailButtonHide_Name + "_Label", "Hide detail" },
            { actionDetailButtonHide_Name + "_ShortDescription", "Hide detail informations." }
    };

    /**
     * <p>Ruft die Inhalts-Objekte dieses Ressource-Bundles ab.</p>
     * @return Inhalts-Objekte.
     */
    public Object[][] getContents() {
        // Returns the shared array itself, not a copy.
        return contents;
    }
}
