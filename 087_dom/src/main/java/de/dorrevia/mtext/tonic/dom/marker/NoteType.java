package de.dorrevia.mtext.tonic.dom.marker;

/**
 * Types of notes such as footnotes or endnotes.
 */
public enum NoteType
{
   /**
    * Constant names are serialized in lower case, so renaming a constant changes the stored form.
    */
   FOOTNOTE,
   ENDNOTE;
}
