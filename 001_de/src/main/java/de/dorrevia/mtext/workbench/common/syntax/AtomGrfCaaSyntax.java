package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element the .GRF CAA command which sets the fill attributes for graf output.
 */
public final class AtomGrfCaaSyntax extends AbstractGrfGlobalSettingSyntax {
  
  /**
   * The current brush used. 
   */
  private BrushStyle mBrush;
  
  /**
   * The color index used. 
   */
  private int mColorIndex;
  
  /**
   * Creates a new syntax element.
   * 
   * @param parent - the parent of the element
   * @param snippet - the associated snippet
   * @param brush - the initial brush
   * @param colorIndex - the initial color index used
   */
  public AtomGrfCaaSyntax(ISyntaxElement parent, 
      ISourceSnippet snippet, BrushStyle brush, int colorIndex) {
    super(parent, snippet, MGrafCommand.CAA, "AtomGrfCaaSyntax");
    mBrush = brush;
    mColorIndex = colorIndex;
  }

  /**
   * Converts the object to an M-Text source line.
   * 
   * @return the source line, or null if the element is empty
   */
  String generateLine() {
    if (isEmpty()) return null;
    StringBuffer result = new StringBuffer();
    result.append(".GRF .CAA ");
    result.append(mBrush.getMTextStyle());
    result.append("/");
    result.append(mColorIndex);
    result.append("/");
    result.append(mBrush.getMTextLineDirection());
    return result.toString();
  }
  
  public BrushStyle getBrush() {
    return mBrush;
  }
  
  public boolean isBrushChanged(BrushStyle brush) {
    // Null-safe: changed when exactly one side is null or equals fails; two nulls count as
    // unchanged.
    if (mBrush == null && brush != null || mBrush != null && !mBrush.equals(brush)) {
      return true;
    }
    return false;
  }
  
  public void setBrush(BrushStyle brush) {
    if (isBrushChanged(brush)) {
      mBrush = brush;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "brush");
    }
  }
  
  public int getColorIndex() {
    return mColorIndex;
  }
  
  public boolean isColorIndexChanged(int colorIndex) {
    if (mColorIndex != colorIndex) {
      return true;
    }
    return false;
  }
  
  public void setColorIndex(int colorIndex) {
    if (isColorIndexChanged(colorIndex)) {
      mColorIndex = colorIndex;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "colorIndex");
    }
  }
  
  /**
   * This is a global setting, unlike the bitmap, which is an output command.
   */
  boolean isGlobalValue() {
    return true;
  }
  
  /**
   * Unknown property names give null; setPropertyValue ignores them.
   */
  public Object getPropertyValue(String propertyName) {
    if ("brush".equals(propertyName)) return toObject(getBrush());
    if ("colorIndex".equals(propertyName)) return toObject(getColorIndex());
    return null;
  }
  
  public void setPropertyValue(String propertyName, Object value) {
    if ("brush".equals(propertyName)) setBrush((BrushStyle)value);
    if ("colorIndex".equals(propertyName)) setColorIndex(intValue(value));
  }
  

  /**
   * A static array with all property names.
   */
  private static final String[] PROPERTY_NAMES = { "brush", "colorIndex" };
  
  /**
   * A static array with all category names - all are null.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[2];
  
  /**
   * A static array with all property classes.
   */
  private static final Class[] PROPERTY_CLASSES = 
      new Class[] { BrushStyle.class, int.class };
    
  /**
   * Returns the shared static array itself; writing into it changes it for every instance.
   */
  public String[] getPropertyNames() {
    return PROPERTY_NAMES;
  }
  
  public Class[] getPropertyClasses() {
    return PROPERTY_CLASSES;
  }
  
  public String[] getPropertyCategories() {
    return PROPERTY_CATEGORIES;
  }

  /**
   * The color comes from the caller, not from mColorIndex; only the brush is taken from this
   * element.
   */
  public FillAttributes getFillAttributes(Color color, boolean apv) {
    return new FillAttributes(mBrush, color, apv);
  }

  /**
   * Only the fill style is copied; the color index stays as it is.
   */
  public void setFillAttributes(FillAttributes value) {
    setBrush(value.getFillStyle());
  }

}
