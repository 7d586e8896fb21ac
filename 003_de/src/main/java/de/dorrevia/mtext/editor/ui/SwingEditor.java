package de.dorrevia.mtext.editor.ui;
// TEMPSTUB
public abstract class SwingEditor extends Editor implements ISwingEditorWindow {
}
