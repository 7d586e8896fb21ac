package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

/**
 * Tells which selection a property sheet page takes its properties from.
 */
public enum TonicPropertySheetPageSelectionType
{
    /* properties from current editor selection */
    EDITOR,
    /* properties from current navigator tree selection */
    TREE
}
