package de.dorrevia.mtext.editor.model.graf;

/**
 * Serializer for writing an ExtraChar to the mgraf document (.TRT with the character number).
 */
public class ExtraCharSerializer extends TextObjectSerializer
{
  @Override
  public void serialize(MGrafSerializer mgrafSerializer, GrafObject element) throws MGrafSerializationFailedException
  {
    ExtraChar extraChar = (ExtraChar)element;
    handleTextAttributes(mgrafSerializer, extraChar);
    mgrafSerializer.addLine(".GRF .TRT " + (int)extraChar.getCharacter());
  }
}
