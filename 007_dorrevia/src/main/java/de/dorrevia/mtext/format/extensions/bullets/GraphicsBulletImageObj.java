package de.dorrevia.mtext.format.extensions.bullets;
// TEMPSTUB
public class GraphicsBulletImageObj { }
