package de.dorrevia.mtext.editor.ui;
// TEMPSTUB
public class SwingPreviewWindow { }
