/*
 * Hyphenation mark that prints as <hh/>, reports its own marker character and records
 * HYPHENATION_HINT in its undo entry.
 */
package de.dorrevia.mtext.editor.model;

public class HyphenationHint extends HyphenationMark
{
  HyphenationHint(AbstractDocumentPart parent, FontData font)
  {
    super(parent, font);
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();

    result.append("<");
    result.append("hh");
    result.append("/>");

    return result.toString();
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int position)
  {
    return new UndoInsertHyphenation(true, HyphenationMarkType.HYPHENATION_HINT, position, getFont());
  }

  @Override
  public char getCharacter()
  {
    return '\uf021';
  }

  /**
   * Lets the font-change methods in HyphenationMark rebuild a mark of this same kind.
   */
  @Override
  HyphenationMark newInstance(AbstractDocumentPart parent, FontData font)
  {
    return new HyphenationHint(parent, font);
  }
}
