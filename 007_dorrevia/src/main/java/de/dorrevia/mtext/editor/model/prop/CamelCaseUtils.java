package de.dorrevia.mtext.editor.model.prop;
// TEMPSTUB
public class CamelCaseUtils {}
