/*
 * Models one .GRF bitmap output command as an editable syntax element, adding a bitmap file name
 * and an optional id to the position, size, size unit and rotation that the superclass holds. Each
 * setter acts only when the value changes. It then marks the element modified, regenerates its
 * snippet and fires a property change, in that order. The property name and class arrays extend
 * the superclass arrays by one entry, so a name and its class share an index.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.MGrafCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element of a .GRF bitmap output command.
 */
public class AtomGrfBitmapSyntax extends AbstractGrfOutputSyntax {
  
  private static final String FILENAME_PROPERTY = "filename";
  
  /**
   * A field containing the definition of the path of the bitmap to show.
   */
  private String mFileName;
  
  private String mId;
  
  public AtomGrfBitmapSyntax(ISyntaxElement parent, ISourceSnippet snippet) {
    // Starts with an empty file name at origin (0, 0), absolute positioning, and no size, unit,
    // rotation or id.
    this(parent, snippet, "", new Point(0, 0), false, null, null, null, null);
  }
  
  public AtomGrfBitmapSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
      String fileName, Point position, boolean positionRelative, 
      Point size, ImageProperty.SizeUnit sizeUnit, Integer rotation, String id) {
    
    super(parent, snippet, MGrafCommand.BITMAP, position, positionRelative, 
        size, sizeUnit, rotation);
    
    mFileName = fileName;
    mId = id;
    setSortOrder(1100);
  }
  
  public String getFileName() { return mFileName; }
  
  public void setFileName(String fileName) {
    // A null current name always counts as a change, even when the new name is also null.
    if (mFileName == null || !mFileName.equals(fileName)) {
      mFileName = fileName;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, FILENAME_PROPERTY);
    }
  }
  
  boolean isGlobalValue() { return false; }
  
  public String[] getPropertyNames() {
    String[] superNames = super.getPropertyNames();
    String[] result = new String[superNames.length + 1];
    System.arraycopy(superNames, 0, result, 0, superNames.length);
    // The name goes last to line up with String.class, which getPropertyClasses appends at the
    // same index.
    result[result.length - 1] = FILENAME_PROPERTY;
    return result;
  }
  
  public Class[] getPropertyClasses() {
    Class[] superClasses = super.getPropertyClasses();
    Class[] result = new Class[superClasses.length + 1];
    System.arraycopy(superClasses, 0, result, 0, superClasses.length);
    result[result.length - 1] = String.class;
    return result;
  }
  
  public Object getPropertyValue(String propertyName) {
    return FILENAME_PROPERTY.equals(propertyName) ? 
        mFileName : super.getPropertyValue(propertyName); 
  }
  
  public void setPropertyValue(String propertyName, Object value) {
    if (FILENAME_PROPERTY.equals(propertyName)) {
      setFileName((String)value);
    }
    super.setPropertyValue(propertyName, value);
  }

  String generateLine() {
    String result = super.generateLine();
    // The id is appended only when isSet accepts it, so an id of "logo" ends the line with "
    // id=logo".
    if (isSet(mId)) {
      result += " id=" + mId;
    }
    return result;
  }
  
  public String getId() {
    return mId;
  }
  
  public boolean isIdChanged(String id) {
    // True when exactly one side is null or both differ; two nulls count as unchanged.
    if (mId == null && id != null || mId != null && !mId.equals(id)) {
      return true;
    }
    return false;
  }
  
  public void setId(String id) {
    if (isIdChanged(id)) {
      mId = id;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "id");
    }
  }
  
}
