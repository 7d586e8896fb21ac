package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Letter;

/**
 * This view represents the separator letter in the note reference marker rendering that separates
 * the entries of the marker.
 */
public class NoteReferenceSeparatorView extends GlyphView
{

   /**
    * Behaves exactly like GlyphView. Only the type differs, marking this glyph as the separator
    * between marker entries.
    */
   NoteReferenceSeparatorView(Color[] colors, Letter letter, Letter rendered)
   {
      super(colors, letter, rendered);
   }
}
