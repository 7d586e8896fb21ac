package de.dorrevia.mtext.format.extensions.iforms;
// TEMPSTUB
public class FontInformationSerializer {}
