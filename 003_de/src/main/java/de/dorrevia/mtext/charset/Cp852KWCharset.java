package de.dorrevia.mtext.charset;
// TEMPSTUB
public class Cp852KWCharset { }
