/*
 * Unchecked exception with no message or extra state, so throwers need not declare it.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

public class CycleDetectedException extends RuntimeException
{

}
