/*
 * Names three kinds of change: delete, add and move.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

public enum UpdateType
{
   DELETE,
   ADD,   
   MOVE
}
