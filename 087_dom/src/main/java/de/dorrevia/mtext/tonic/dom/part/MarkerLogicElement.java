/*
 * Read access to a marker's for-each scope and name reference.
 */
package de.dorrevia.mtext.tonic.dom.part;

public interface MarkerLogicElement
{
    ForEachMarkerScope getScope();
    String getNameRef();
}
