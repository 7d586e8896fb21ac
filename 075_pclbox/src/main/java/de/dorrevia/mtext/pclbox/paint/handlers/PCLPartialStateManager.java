package de.dorrevia.mtext.pclbox.paint.handlers;

import de.dorrevia.mtext.pclbox.raw.PCLStateful;

/**
 * Tagging interface for classes that manage only a part of the state of a {@link PCLStateful} handler.
 * 
 * 
 */
public interface PCLPartialStateManager extends PCLStateful
{
}
