package de.dorrevia.mtext.tonic.editor.controller;

/**
 * Adapter for the vertical ruler of the editor.
 */
public interface VerticalRulerAdapter extends AbstractRulerAdapter
{
 
}
