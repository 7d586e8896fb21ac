package de.dorrevia.mtext.tonic.dom.style;

/**
 * Marks all operations that affect the responsive context
 */
public interface IAffectingResponsiveContextOperation
{
}
