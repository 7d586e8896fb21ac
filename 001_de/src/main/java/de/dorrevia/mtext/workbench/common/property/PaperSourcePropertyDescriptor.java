package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.ui.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * Property descriptor for selecting a paper-source.
 *
 */
public class PaperSourcePropertyDescriptor extends EditableComboBoxPropertyDecriptorValueConverter {

    /**
     * Entries are read from the formatter configuration once, when the descriptor is built.
     */
    public PaperSourcePropertyDescriptor(Object id, String displayName) {
       super(id, displayName, createValues());
    }

    /**
     * Create array for combo box. Holds empty string for none and all entries from formatter config.
     * @return array with values
     */
    private static String[] createValues() {
        List<String> symbolicPaperSourceNamesList = UI.getInstance().getFormatterConfiguration().getGlobal().getSymbolicPaperSourceNames();
        List<String> result = new ArrayList<String>();
        // The leading empty string stands for no paper source, ahead of the configured symbolic
        // names.
        result.add("");
        result.addAll(symbolicPaperSourceNamesList);
        return result.toArray(new String[result.size()]);
    }


}
