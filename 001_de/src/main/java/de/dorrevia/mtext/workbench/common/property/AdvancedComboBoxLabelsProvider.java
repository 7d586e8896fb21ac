package de.dorrevia.mtext.workbench.common.property;

/**
 * A provider for a list of labels to be show in the combo box.
 * 
 */
public interface AdvancedComboBoxLabelsProvider {
    /**
     * Returns an array of the combo box items.
     * 
     * @return all labels
     */
    String[] getLabels();
}
