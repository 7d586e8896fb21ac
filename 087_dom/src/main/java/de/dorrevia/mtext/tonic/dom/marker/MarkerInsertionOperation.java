/*
 * Operation that inserts an object, exposing it and whether it can be selected.
 */
package de.dorrevia.mtext.tonic.dom.marker;

public interface MarkerInsertionOperation
{
    public Object getInsertedObject();

    public boolean canSelectObject();
}
