/*
 * Segment that builds its content as children of a given parent element.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.mtext.tonic.dom.ContainerElement;

public interface RootSegment
{
  void build( ContainerElement parent );
 
}
