/*
 * Models an IMG BACKGROUND statement with two independent parts, an image file name and an
 * ImagePosition. generateLine joins them into one ".IMG BACKGROUND" line. Each part has its own
 * change check and setter, and the setter calls modified, updateSnippet(true) and fires an event
 * named after the property. The generic property accessors route the names "imageFileName" and
 * "imagePosition" to these setters. The static arrays list both properties in the same order. Like
 * the color atom, it is inserted at the snippet top with sort order -1 and reports isGlobalValue
 * true.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * {@link Atom} for an MText IMG BACKGROUND statement.
 */
public final class AtomImgBackgroundImageSyntax extends AbstractImgSyntax {
  private String mImageFileName;

  private ImagePosition mImagePosition;

  public AtomImgBackgroundImageSyntax(ISyntaxElement parent, ISourceSnippet snippet,
      String imageFileName, ImagePosition imagePosition) {
    super(parent, snippet, MTextCommand.IMG, "AtomImgBackgroundImageSyntax");

    mImageFileName = imageFileName;
    mImagePosition = imagePosition;
    setInsertAt(InsertionPoint.SNIPPET_TOP);
    setSortOrder(-1);
  }

  String generateLine() {
    if (isEmpty())
      return null;

    StringBuffer result = new StringBuffer();
    result.append(".IMG BACKGROUND ");
    // Each optional part contributes an empty string when absent. With no file name and a null
    // position, the result is ".IMG BACKGROUND " plus the separating space, so two trailing
    // spaces.
    result.append((isSet(mImageFileName) ? formatImgApposString(mImageFileName) : ""));
    result.append(" ");
    result.append((mImagePosition != null ? mImagePosition.toMTextString() : ""));
    return result.toString();
  }

  public String getImageFileName() {
    return mImageFileName;
  }

  public boolean isImageFileNameChanged(String imageFileName) {
    // The file name is compared with String.equals, so a change in letter case alone counts as a
    // change.
    return (mImageFileName == null && imageFileName != null || mImageFileName != null
        && !mImageFileName.equals(imageFileName));
  }

  public void setImageFileName(String imageFileName) {
    // Each setter fires its own event, so updating both parts through the two setters gives two
    // modified/updateSnippet/event rounds.
    if (isImageFileNameChanged(imageFileName)) {
      mImageFileName = imageFileName;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "imageFileName");
    }
  }

  public ImagePosition getImagePosition() {
    return mImagePosition;
  }

  public boolean isImagePositionChanged(ImagePosition imagePosition) {
    return (mImagePosition == null && imagePosition != null || mImagePosition != null
        && !mImagePosition.equals(imagePosition));
  }

  public void setImagePosition(ImagePosition imagePosition) {
    if (isImagePositionChanged(imagePosition)) {
      mImagePosition = imagePosition;

      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "imagePosition");
    }
  }

  boolean isGlobalValue() {
    return true;
  }

  public Object getPropertyValue(String propertyName) {
    if ("imageFileName".equals(propertyName)) {
      return toObject(getImageFileName());
    }
    else if ("imagePosition".equals(propertyName)) {
      return toObject(getImagePosition());
    }

    // Unknown property names yield null, the same result as a known property whose value converts
    // to null.
    return null;
  }

  public void setPropertyValue(String propertyName, Object value) {
    // The checks are separate ifs rather than else-if, but only one can match because the names
    // differ.
    if ("imageFileName".equals(propertyName)) {
      setImageFileName((String) value);
    }
    if ("imagePosition".equals(propertyName)) {
      setImagePosition((ImagePosition) value);
    }
  }

  /**
   * Position i in each of the three arrays describes the same property; the two category entries
   * are null.
   */
  private static final String[] PROPERTY_NAMES = { "imageFileName", "imagePosition" };
  private static final String[] PROPERTY_CATEGORIES = new String[2];
  private static final Class[] PROPERTY_CLASSES = { String.class, ImagePosition.class };

  public String[] getPropertyNames() {
    return PROPERTY_NAMES;
  }

  public Class[] getPropertyClasses() {
    return PROPERTY_CLASSES;
  }

  public String[] getPropertyCategories() {
    return PROPERTY_CATEGORIES;
  }
}
