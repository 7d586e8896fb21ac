/*
 * Declares a single callback that receives a new style name.
 */
package de.dorrevia.mtext.editor.model;

public interface InlineStyleParserState
{
    void changeStyle(String newStyle);
    
}
