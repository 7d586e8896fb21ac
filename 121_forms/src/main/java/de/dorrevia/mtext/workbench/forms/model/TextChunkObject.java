/*
 * Designer model for one text chunk of a vector graphic. Text lines, font name, style and color
 * live on the GrfTextChunkSyntax, while position, rotation and the height that carries the font
 * size live on its parent GrfTextWindowSyntax. Text is joined and split with the platform line
 * separator so it can be edited as one string, and font sizes are scaled by the parent vector
 * graphic's scale when read. Changes that can move or resize the text fire a bounds event as well
 * as a property change.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PaintAttributes;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomGrfTextElementSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfDisplayTextResolver;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextChunkSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfTextWindowSyntax;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;

public class TextChunkObject extends AbstractVectorGraphicChildObject implements DisplayTextResolvingObject
{
  /**
   * Used both to join lines in buildTextStr and to split them in setText, so the two round-trip.
   * With a delimiter of backslash-n, the lines "a" and "" become "a" plus the delimiter and split
   * back into the same two lines.
   */
  private static final String mPlatformLineDelimiter = Constants.getSystemLineSeparator();

  public TextChunkObject()
  {
    this(null);
  }
  
  public TextChunkObject(GrfTextChunkSyntax element)
  {
    super(element);
  }

  public String getText()
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    String[] data = element.getText_2();
    return buildTextStr(data);
  }
  
  public String[] getLines()
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    List<AtomGrfTextElementSyntax> textLines = element.getTextLines();
    String[] result = new String[textLines.size()];
    int i = 0;
    // One entry per text line element, in list order, taken from toString rather than from
    // getText_2.
    for (AtomGrfTextElementSyntax syntax : textLines)
      result[i++] = syntax.toString();
    return result;
  }
  
  public String getDisplayText()
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    String[] data = element.getDisplayText();
    return buildTextStr(data);
  }
  
  public String[] getDisplayTexts()
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    String[] data = element.getDisplayText();
    return data;
  }

  private String buildTextStr(String[] data)
  {
    StringBuffer result = new StringBuffer();
    // An empty array yields an empty string; the delimiter goes only between lines, never after
    // the last one.
    for (int i = 0; i < data.length; i++)
    {
      if (i > 0)
        result.append(mPlatformLineDelimiter);
      result.append(data[i]);
    }
    return result.toString();
  }

  @Override
  public PaintAttributes getPaintAttributes()
  {
    GrfTextChunkSyntax data = (GrfTextChunkSyntax)getElement();
    Color color = data.getTextColor();
    // A text chunk has only a color, so it is shown as a zero-width solid line in that color with
    // the default fill.
    PaintAttributes attrs = new PaintAttributes(new LineAttributes(new LineWidth(0), 
      PenStyle.PS_SOLID, color, false), FillAttributes.DEFAULT);
    return attrs;
  }

  @Override
  public void setPaintAttributes(PaintAttributes value)
  {
    // Only the line color is kept; width, pen style and fill in the value are ignored.
    Color color = value.getLineAttributes().getLineColor();
    GrfTextChunkSyntax data = (GrfTextChunkSyntax)getElement();
    data.setTextColor(color);
    firePropertyChange();
  }

  public FontInformation getFont()
  {
    GrfTextChunkSyntax data = (GrfTextChunkSyntax)getElement();
    FontInformation fontInformation = data.getFontInformation();
    // The point size is read before createCopy, and the scaled size is set on the copied object.
    // For example, 10 points at a scale of 1.5 return 15.
    double pointSize = fontInformation.getPointSize();
    fontInformation = fontInformation.createCopy();
    fontInformation.setPointSize(scaleFontSize(pointSize));
    return fontInformation;
  }
  
  public void setFont(String fontName, int fontStyle, double fontSize)
  {
    GrfTextChunkSyntax data = (GrfTextChunkSyntax)getElement();
    // A null or empty font name keeps the current name, while the style is always replaced.
    if (fontName != null && fontName.length() > 0)
      data.setFontName(fontName);
    data.setFontStyle(fontStyle);
    GrfTextWindowSyntax element = (GrfTextWindowSyntax)getElement().getParent();
    // The font size becomes the parent window's height in twips; the window's width is kept.
    element.setSize(new Point(element.getSize().getX(), (int)Constants.pointToTwips(fontSize)));
    firePropertyChange();
    fireSetBounds();
  }

  @Override
  ISyntaxElement createDefaultData()
  {
    return new GrfTextChunkSyntax(null, null, null, null, null, null);
  }

  @Override
  public void setBounds(Rectangle bounds)
  {
    // Only the parent window is moved; the bounds width and height are not stored.
    GrfTextWindowSyntax element = (GrfTextWindowSyntax)getElement().getParent();
    org.eclipse.draw2d.geometry.Point position = computeElementPosition(bounds.x, bounds.y);
    element.setPosition(new Point(position.x, position.y));
    fireSetBounds();
  }
  
  public void setText(String text)
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    // The limit of -1 keeps trailing empty lines, so text that ends in a line separator gains an
    // empty last line. Null text throws a NullPointerException.
    element.setText(text.split(mPlatformLineDelimiter, -1));
    firePropertyChange();
    fireSetBounds();
  }
  
  public TextStartPosition getTextStartPosition()
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    return element.getTextStartPosition();
  }
  
  public int getRotation()
  {
    return ((GrfTextWindowSyntax)getElement().getParent()).getRotation();
  }
  
  public void setTextStartPosition(TextStartPosition value)
  {
    GrfTextChunkSyntax element = (GrfTextChunkSyntax)getElement();
    element.setTextStartPosition(value);
    firePropertyChange();
    fireSetBounds();
  }

  public String getDisplayName()
  {
    return Messages.getString("TextChunkObject.DISPLAY_NAME");
  }
  
  @Override
  public Rectangle getBounds()
  {
    // The rectangle from getOriginalBounds is changed in place, first to the designer position and
    // then to the designer size.
    Rectangle bounds = getOriginalBounds();
    org.eclipse.draw2d.geometry.Point p = computeDesignerPosition(bounds.x, bounds.y);
    bounds.setLocation(p);
    p = computeDesignerSize(bounds.width, bounds.height);
    bounds.setSize(p.x, p.y);
    return bounds;
  }
  
  public double scaleFontSize(double originalFontSize)
  {
    return originalFontSize * getParentVectorGraphicSyntax().getScale();
  }

  public void setDisplayTextResolver(GrfDisplayTextResolver resolver)
  {
    // Does nothing when getElement returns null.
    if (getElement() != null)
      ((GrfTextChunkSyntax)getElement()).setDisplayTextResolver(resolver);
  }
}
