package de.dorrevia.mtext.format;
// TEMPSTUB
public class ImageUriCategorizer { }
