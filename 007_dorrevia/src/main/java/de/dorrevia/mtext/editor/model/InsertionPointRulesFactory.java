package de.dorrevia.mtext.editor.model;
// TEMPSTUB
public class InsertionPointRulesFactory { }
