/*
 * Named range within a text, given by a start and an end position.
 */
package de.dorrevia.mtext.editor.model;

public interface Bookmark
{
    public int getStartPosition();
    public int getEndPosition();
    public String getName();
}
