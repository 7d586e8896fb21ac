package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks element classes, whose style can be modified
 */
public interface IStyleElement
{
}
