/*
 * Holds a run of letters as one item that can be split into positioned letters. Equality and
 * hashing use the characters only, so two runs with the same text at different positions are
 * equal.
 */
package de.dorrevia.mtext.domdiff.string;

import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.util.diff.string.mixed.IDivisible;

import java.util.List;

/**
 * Representation of text, including the positions in the underlying document
 */
public class MTextLetterString implements IPositioned, IDivisible<MTextPositionedLetter>
{
  private final int mPosition;
  private final List<Letter> mLetters;
  
  public MTextLetterString(int position, List<Letter> letters)
  {
    mPosition = position;
    // The list is stored, not copied, so it must not change afterwards. Both the DOM visitor and
    // the word condenser start a fresh list after handing one over.
    mLetters = letters;
  }
  
  @Override
  public int getPosition()
  {
    return mPosition;
  }

  @Override
	public int length()
  {
    return mLetters.size();
  }

  @Override
  public MTextPositionedLetter elementAt(int index, Object oldElement)
  {
    MTextPositionedLetter result;
    // Passing back the previous result avoids an allocation, but that object is then overwritten,
    // so a caller must not keep it. The position is the run's start plus index.
    if (oldElement instanceof MTextPositionedLetter)
      result = (MTextPositionedLetter)oldElement;
    else
      result = new MTextPositionedLetter();
    
    result.setPosition(mPosition + index);
    result.setLetter(mLetters.get(index));
    
    return result;
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (Letter letter : mLetters)
      sb.append(letter.getCharacter());
    return sb.toString();
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 59;
    int result = 1;
    final int length = length();
    for (int i=0; i<length; ++i)
    {
      char element = mLetters.get(i).getCharacter();

      // The character is mapped the same way as in lettersEqual, which keeps hashCode consistent
      // with equals.
      result = result * prime + (element != '\uf020' ? element : ' ');
    }
    return result;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof MTextLetterString))
      return false;
    MTextLetterString objAsLetterString = (MTextLetterString)obj;
    final int length = length();
    if (length != objAsLetterString.length())
      return false;
    for (int i=0; i<length; ++i)
    {
      Letter element = mLetters.get(i);
      Letter objElement = objAsLetterString.mLetters.get(i);

      if (!MTextPositionedLetter.lettersEqual(element, objElement))
        return false;
    }
    return true;
  }
}
