package de.dorrevia.mtext.editor.model.graf;

/**
 * Serializer for writing a TextObject to the mgraf document.
 *
 */
public class TextObjectSerializer implements GrafObjectSerializer
{
  /**
   * Writes attributes, then the start position, then the font. handleFont returns the prefix used
   * on every text line.
   */
  protected String handleTextAttributes(MGrafSerializer mgrafSerializer, TextObject text)
  {
    // write text attributes
    mgrafSerializer.handleTextAttributes(text.getTextAttributes());
    
    // write text start position and create the font mgraf lines
    mgrafSerializer.handleTextStartPosition(text.getTSP());
    String fontAttr = mgrafSerializer.handleFont(text.getFontInformation());
    return fontAttr;
  }

  @Override
  public void serialize(MGrafSerializer mgrafSerializer, GrafObject element) throws MGrafSerializationFailedException
  {
    TextObject text = (TextObject)element;
    String fontAttr = handleTextAttributes(mgrafSerializer, text);
    
    // write the formatted text object's lines
    String[] lines = text.getText();
    for (String line: lines)
    {
      // One record per resolved line, with the font prefix directly followed by the text. An
      // object without lines writes no such records.
      mgrafSerializer.addLine(".GRF .TXL " + fontAttr + line);
    }
  }
}
