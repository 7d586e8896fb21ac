/*
 * Receives paragraph segments; NoteSegment appends each one to its note body.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

public interface ParContainer
{
  void addParSegmentToCurrentCell( ParSegment parSegment );
}
