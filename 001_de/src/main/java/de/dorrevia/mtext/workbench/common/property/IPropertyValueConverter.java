package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Converter, um Property und Editorwerte transformieren zu können. Dieser Interface ist nur rein sinnvoll für
 * die Property Descriptoren, die einen ComboBoxCellEditor verwenden. Dort haben die Properties in der Regel
 * Objekte, aber der Editor arbeitet mit den Index. Hier kann eine Umwandlung stattfinden.
 */
public interface IPropertyValueConverter {

    /**
     * For combo editors the editor value is the item index, so this maps a model object to an
     * index.
     */
    Object propertyToEditor(ISyntaxElement syntaxElement, Object propertyValue);

    /**
     * This should reverse propertyToEditor so that a value survives the round trip unchanged.
     */
    Object editorToProperty(ISyntaxElement syntaxElement, Object editorValue);
}
