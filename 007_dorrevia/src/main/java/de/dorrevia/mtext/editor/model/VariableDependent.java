package de.dorrevia.mtext.editor.model;

/**
 * Implemented by objects that must react when a variable they use changes.
 */
interface VariableDependent {

    /**
     * This method is called when the variable that is used in this object is changed
     */
    void variableChanged();
}
