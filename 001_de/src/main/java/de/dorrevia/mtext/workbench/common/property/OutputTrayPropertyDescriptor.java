package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * Property descriptor for selecting an output tray.
 *
 */
public class OutputTrayPropertyDescriptor extends EditableComboBoxPropertyDecriptorValueConverter {

    /**
     * Entries are read from the formatter configuration once, when the descriptor is built.
     */
    public OutputTrayPropertyDescriptor(Object id, String displayName) {
       super(id, displayName, createValues());
    }

    /**
     * Create array for combo box. Holds empty string for none and all entries from formatter config.
     * @return array with values
     */
    private static String[] createValues() {
        List<String> symbolicOutputTrayNamesList = UI.getInstance().getFormatterConfiguration().getGlobal().getSymbolicOutputTrayNames();
        List<String> result = new ArrayList<String>();
        // The leading empty string stands for no tray, ahead of the configured symbolic names.
        result.add("");
        result.addAll(symbolicOutputTrayNamesList);
        return result.toArray(new String[result.size()]);
    }


}
