/*
 * Hyphenation mark that prints as <hf/>, reports its own marker character and records
 * HYPHENATION_FORBID in its undo entry.
 */
package de.dorrevia.mtext.editor.model;

public class HyphenationForbid extends HyphenationMark
{
  HyphenationForbid(AbstractDocumentPart parent, FontData font)
  {
    super(parent, font);
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();

    result.append("<");
    result.append("hf");
    result.append("/>");

    return result.toString();
  }

  @Override
  public UndoRedoOperation newUndoDeleteOperation(int position)
  {
    return new UndoInsertHyphenation(true, HyphenationMarkType.HYPHENATION_FORBID, position, getFont());
  }

  @Override
  public char getCharacter()
  {
    return '\uf022';
  }

  /**
   * Lets the font-change methods in HyphenationMark rebuild a mark of this same kind.
   */
  @Override
  HyphenationMark newInstance(AbstractDocumentPart parent, FontData font)
  {
    return new HyphenationForbid(parent, font);
  }
}
