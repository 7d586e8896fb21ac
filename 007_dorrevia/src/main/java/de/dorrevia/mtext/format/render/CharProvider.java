package de.dorrevia.mtext.format.render;
// TEMPSTUB
public class CharProvider { }
