package de.dorrevia.mtext.format.imageio;
// TEMPSTUB
public class PIXMetadata { }
