/*
 * A graf object that draws one symbol font character as a text object with a single text line.
 * Transforming it builds a new ExtraChar with a moved position and a rescaled size, and keeps the
 * font, rotation, spacing and character.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;

/**
 * A single character of a symbol font (.TRT), placed like a one-line text.
 */
public class ExtraChar extends TextObject
{
  private final char mCharacter;

  public ExtraChar(TextAttributes attribs, FontInformation fontInformation, FontData font, TextStartPosition tsp, char character)
  {
    super(attribs, fontInformation, font, tsp);
    mCharacter = character;
    // The character is stored as the only text line, so text handling in the TextObject base class
    // works on it like any other text.
    addTextLine(String.valueOf(character));
  }

  /**
   * Returns the character.
   */
  public char getCharacter()
  {
    return mCharacter;
  }

  @Override
  public GrafObjectType getType()
  {
    return GrafObjectType.EXTRA_CHAR;
  }

  @Override
  public GrafObject getTransformed(Geometry.Matrix2DHfloat matrix)
  {
    if (Geometry.Matrix2DHfloat.IdentityMatrix.equals(matrix))
    {
      // An identity matrix changes nothing, so the same instance is returned instead of a copy.
      return this;
    }
    Geometry.Vector2Dint newPos = Geometry.vectorTransform(getPosition(), matrix);
    // Position and size go through different functions: the position is transformed as a point,
    // and the size with vectorTransformSize.
    Geometry.Vector2Dint newSize = Geometry.vectorTransformSize(new Geometry.Vector2Dint(getSize().x(), getSize().y()), matrix);
    // Rotation and character spacing are copied unchanged; only position and size follow the
    // matrix.
    TextAttributes attribs = new TextAttributes(newPos.x(), newPos.y(), newSize.x(), newSize.y(), getRotation(), getCharacterSpacing());
    return new ExtraChar(attribs, getFontInformation(), getFont(), getTSP(), mCharacter);
  }
}
