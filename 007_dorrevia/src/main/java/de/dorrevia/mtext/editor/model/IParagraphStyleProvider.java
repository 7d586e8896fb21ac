/*
 * Supplies paragraph styles, both as an iterator and looked up by name.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Iterator;

public interface IParagraphStyleProvider
{
   Iterator<ParagraphStyle> getStyles();

   ParagraphStyle getStyle(String styleName);

}
