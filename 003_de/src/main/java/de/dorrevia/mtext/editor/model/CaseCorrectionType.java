/*
 * Letter case conversion modes: switchCase applies the mode, switchInvertCase applies the opposite
 * one, and NONE leaves letters unchanged in both.
 */
package de.dorrevia.mtext.editor.model;

public enum CaseCorrectionType implements IPropertyValue 
{
    NONE,
    LOWER,
    UPPER;
    
    public char switchCase(char letter)
    {
        switch(this)
        {
          case LOWER:
            return Character.toLowerCase(letter);
          case UPPER:
            return Character.toUpperCase(letter);
          default:
            return letter;
        }
    }
    
    public char switchInvertCase(char letter)
    {
        switch(this)
        {
          case LOWER:
            return Character.toUpperCase(letter);
          case UPPER:
            return Character.toLowerCase(letter);
          default:
            return letter;
        }
    }

    @Override
    public String getAsString() 
    {
      return toMTextString();
    }        

    @Override
    public String toMTextString()
    {
      // Capitalizes the constant name, so UPPER becomes "Upper".
      return name().substring(0, 1) + name().substring(1).toLowerCase();
    }        
}
