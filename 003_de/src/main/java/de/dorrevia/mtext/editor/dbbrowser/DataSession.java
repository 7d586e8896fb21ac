package de.dorrevia.mtext.editor.dbbrowser;
// TEMPSTUB
public class DataSession { }
