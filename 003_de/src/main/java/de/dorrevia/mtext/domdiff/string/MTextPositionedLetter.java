package de.dorrevia.mtext.domdiff.string;

import de.dorrevia.mtext.editor.model.Letter;

public class MTextPositionedLetter implements IPositioned {
  
  /** Position in the original MText-document */
  private int mPosition = 0;
  
  private Letter mLetter = null;

  public int getPosition() {
    return mPosition;
  }
  
  public void setPosition(int position) {
    mPosition = position;
  }
  
  public Letter getLetter() {
    return mLetter;
  }
  
  public void setLetter(Letter letter) {
    mLetter = letter;
  }
  
  @Override
  public String toString()
  {
    return mLetter.toString();
  }
  
  @Override
  public int hashCode()
  {
    char thisChar = mLetter.getCharacter();
    // '\uf020' is treated like a plain blank
    thisChar = thisChar != '\uf020' ? thisChar : ' ';
    return thisChar;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof MTextPositionedLetter))
      return false;
    return lettersEqual(mLetter, ((MTextPositionedLetter)obj).getLetter());
  }
  
  /**
   * Shared with MTextLetterString so that a run and its single letters compare the same way.
   * Position and all other letter data are ignored.
   */
  public static boolean lettersEqual(Letter thisLetter, Letter objLetter)
  {
    char thisChar = thisLetter.getCharacter();
    thisChar = thisChar != '\uf020' ? thisChar : ' ';
    
    char objChar = objLetter.getCharacter();
    objChar = objChar != '\uf020' ? objChar : ' ';
    
    if (thisChar != objChar)
      return false;
    return true;
  }
  
}
