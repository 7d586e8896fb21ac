package de.dorrevia.mtext.format.font;
// TEMPSTUB
public class CharProvider { }
