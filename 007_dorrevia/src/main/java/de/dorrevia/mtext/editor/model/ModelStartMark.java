/*
 * Places a model start mark in the document and keeps all of the model's metadata in a nested
 * ModelProperties object that the mark owns. The mark forwards almost every getter and setter to
 * that object. A ModelProperties handed in, or handed to an undo operation, is cloned first, so
 * the caller and the mark do not share the error list. The string-based constructor derives a
 * first description from the model line. getDescription then decides between that description and
 * a title according to the recorded description source. The mark reports itself as a protection
 * start and tells the document when it is removed.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ModelStartMark extends ModelMark implements Cloneable {
  /**
   * Records where the current description came from; NONE lets getDescription fall back to the
   * title, and the string-based constructor sets DOLLAR_DPY when the model line contains "$dpy=".
   */
  enum ModelDescriptionSource { NONE, DSC_DPY, DOLLAR_DPY }

  /**
   * Lists are created lazily, so a null list means "none", and the count and iterator accessors
   * report it as zero or empty.
   */
  static class ModelProperties implements Cloneable {
    ModelProperties(String resolvedModelName, String modelLine, String description) {
      mResolvedModelName = resolvedModelName;
      mModelLine = modelLine;
      // Goes through setDescription, so the stored value is the result of
      // DocumentContentBuilder.parseModelDescription, not the raw argument.
      setDescription(description);
    }
    private final String mResolvedModelName;
    private final String mModelLine;
    private boolean mResolveDisabled;
    private boolean mDeleteDisabled = false;
    private boolean mHiddenModel;
    private ArrayList<ModelError> mErrors;
    private String mDescription;
    private String mTitle;
    /**
     * May stay null; getSingleton maps null to NONE so callers never see it.
     */
    private MTextModelSingletonType mSingleton;
    private DocumentName mFullName;
    private ModelDescriptionSource mDescriptionSet = ModelDescriptionSource.NONE;
    private String mIconName;
    private Color mColor;
    private ArrayList<String> mStyleNames;
    private boolean mImplicitlyInserted = false;
    private MTextModelType mModelType = MTextModelType.NORMAL;
    private boolean mModelHasControls = false;

    /**
     * Debug dump: the model line on its own line, followed by the flag values.
     */
    public String toString() {
      final StringBuffer result = new StringBuffer();
      result.append(mModelLine);
      final String crlf = Constants.getSystemLineSeparator();
      result.append(crlf);
      result.append("Resolve disabled: ");
      result.append(mResolveDisabled);
      result.append(crlf);
      result.append("Hidden: ");
      result.append(mHiddenModel);
      result.append("Delete disabled: ");
      result.append(mDeleteDisabled);
      result.append(" modelHasControls:" + mModelHasControls);
      result.append(" singleton: " + mSingleton);
      return result.toString();
    }

    boolean isHiddenModel() {
      return mHiddenModel;
    }

    void setHiddenModel(boolean hiddenModel) {
      mHiddenModel = hiddenModel;
    }

    boolean isResolveDisabled() {
      return mResolveDisabled;
    }

    void setResolveDisabled(boolean resolveDisabled) {
      mResolveDisabled = resolveDisabled;
    }

    String getDescription() {
      return mDescription;
    }

    String getTitle() {
      return mTitle;
    }

    void setTitle(String title) {
      mTitle = title;
    }
    
    MTextModelSingletonType getSingleton() {
      return mSingleton == null ? MTextModelSingletonType.NONE : mSingleton;
    }
    
    void setSingleton(MTextModelSingletonType singleton) {
      mSingleton = singleton;
    }

    DocumentName getFullName() {
      return mFullName;
    }

    void setFullname(DocumentName fullName) {
      mFullName = fullName;
    }

    String getModelLine() {
      return mModelLine;
    }

    String getResolvedModelName() {
      return mResolvedModelName;
    }

    boolean isError() {
      return mErrors != null && mErrors.size() > 0;
    }

    int getErrorCount() {
      return mErrors == null ? 0 : mErrors.size();
    }

    /**
     * Throws IndexOutOfBoundsException both when no error was ever added and when index is out of
     * range of the list.
     */
    ModelError getError(int index) {
      if (mErrors == null) {
        throw new IndexOutOfBoundsException("Model has no errors");
      }
      return mErrors.get(index);
    }

    /**
     * Duplicates, judged by ModelError.equals, are dropped, so adding the same error twice leaves
     * one entry.
     */
    void addError(ModelError error) {
      if (mErrors == null) {
        mErrors = new ArrayList<ModelError>();
      }
      if (!mErrors.contains(error)) {
        mErrors.add(error);
      }
    }

    /**
     * Unlike addError, this does not check for duplicates, and insertion order is kept.
     */
    void addStyleName(String style) {
      if (mStyleNames == null) {
        mStyleNames = new ArrayList<String>();
      }
      mStyleNames.add(style);
    }

    int getStyleNameCount() {
      return mStyleNames == null ? 0 : mStyleNames.size();
    }

    String getStyleName(int index) {
      if (mStyleNames == null) {
        throw new IndexOutOfBoundsException("Model defines no styles.");
      }
      return mStyleNames.get(index);
    }
    
    Iterator<String> getStyleNames() {
      return mStyleNames == null ? Collections.<String>emptyList().iterator() : mStyleNames.iterator();
    }

    /**
     * Object.clone gives a shallow copy, and only the error list then gets its own copy. Every
     * other field, the style name list included, refers to the same objects as the original.
     */
    public Object clone() {
      final ModelProperties result;
      try {
        result = (ModelProperties) super.clone();
      } catch (CloneNotSupportedException e) {
        return null;
      }
      if (mErrors != null) {
        result.mErrors = (ArrayList<ModelError>) mErrors.clone();
      }
      return result;
    }

    public void setDescription(String description) {
      mDescription = DocumentContentBuilder.parseModelDescription(description);
    }

    public Color getColor() {
      return mColor;
    }

    void setColor(Color color) {
      mColor = color;
    }

    public String getIconName() {
      return mIconName;
    }

    void setIconName(String iconName) {
      mIconName = iconName;
    }

    ModelDescriptionSource getDescriptionSet() {
      return mDescriptionSet;
    }

    void setDescriptionSet(ModelDescriptionSource descriptionSet) {
      mDescriptionSet = descriptionSet;
    }

    public boolean isDeleteDisabled() {
      return mDeleteDisabled;
    }

    public void setDeleteDisabled(boolean deleteDisabled) {
      mDeleteDisabled = deleteDisabled;
    }

    boolean isImplicitlyInserted() {
      return mImplicitlyInserted;
    }

    void setImplicitlyInserted(boolean implicitlyInserted) {
      mImplicitlyInserted = implicitlyInserted;
    }

    MTextModelType getModelType() {
      return mModelType;
    }

    void setModelType(MTextModelType modelType) {
      mModelType = modelType;
    }

    void setModelHasControls(boolean modelHasControls) {
      mModelHasControls = modelHasControls;
    }

    boolean getModelHasControls() {
      return mModelHasControls;
    }
  }

  /**
   * Set once per mark and never replaced; every delegating accessor below reads or changes this
   * object.
   */
  private final ModelProperties mProperties;

  /**
   * Clones the given properties so later changes to this mark do not add errors to the caller's
   * object; such a mark is never temporary.
   */
  ModelStartMark(AbstractDocumentPart parent, FontData font, ModelProperties properties, ElementPosition requiredPosition) {
    super(parent, font, false, requiredPosition);
    mProperties = (ModelProperties) properties.clone();
  }

  /**
   * Without "$dpy=", the description is the resolved name plus everything from the first ';' of
   * the line. For example, resolved "lib.foo" with line "foo;x" gives "lib.foo;x". With "$dpy="
   * present, the description is the text after it.
   */
  ModelStartMark(AbstractDocumentPart parent, FontData font, DocumentName fullName, String resolvedModelName, String modelLine, boolean temporary, ElementPosition requiredPosition) {
    super(parent, font, temporary, requiredPosition);
    final int dpy = modelLine.indexOf("$dpy=");
    String description;
    if (dpy > -1) {
      // 5 skips the length of "$dpy=" itself, so "a$dpy=Hello" yields "Hello".
      description = modelLine.substring(dpy + 5);
    } else {
      description = resolvedModelName;
      final int idx = modelLine.indexOf(';');
      if (idx > -1) {
        description = description + modelLine.substring(idx);
      }
    }
    mProperties = new ModelProperties(resolvedModelName, modelLine, description);
    mProperties.setFullname(fullName);
    // Marking the source keeps getDescription from letting a title override a description taken
    // from the line.
    if (dpy > -1) {
      mProperties.setDescriptionSet(ModelDescriptionSource.DOLLAR_DPY);
    }
  }

  /**
   * Returns the stored description when it was set explicitly. Otherwise a non-null title wins,
   * and only then does the derived description apply.
   */
  public String getDescription() {
    if (!ModelDescriptionSource.NONE.equals(mProperties.getDescriptionSet())) {
      return mProperties.getDescription();
    }
    final String title = getTitle();
    if (title != null) {
      return title;
    }
    return mProperties.getDescription();
  }
  
  public String getTitle() {
    return mProperties.getTitle();
  }

  public MTextModelSingletonType getSingleton() {
    return mProperties.getSingleton();
  }
  
  public DocumentName getFullName() {
    return mProperties.getFullName();
  }

  public String toString() {
    // Debug text: the document offset in parentheses, followed by an "m" tag whose name attribute
    // is the resolved model name.
    return "\r\n(" + getDocumentOffset() + ")" + getTag("m",  new String[] {"name"}, new String[] {getResolvedModelName()});
  }

  public String getModelLine() {
    return mProperties.getModelLine();
  }

  /**
   * The undo step gets a clone of the properties plus the font, line-continuation flag and
   * required position, so it can rebuild an equivalent mark later.
   */
  public UndoRedoOperation newUndoDeleteOperation(int position) {
    return new UndoInsertModelMark(true, position, getFont(), (ModelProperties) mProperties.clone(), isLineContinuation(), requiredPosition());
  }

  /**
   * Always opens a protection range and never closes one; see isProtectionEnd.
   */
  public boolean isProtectionStart() {
    return true;
  }

  public boolean isProtectionEnd() {
    return false;
  }

  /**
   * A mark without a parent counts as invisible; otherwise the document's visibility filter
   * decides by element type.
   */
  public boolean isVisible() {
    if (mParent == null) {
      return false;
    }
    final Document document = mParent.getDocument();
    final VisibilityFilter filter = document.getVisibilityFilter();
    return !filter.isHidden(getType());
  }

  /**
   * Text before the first ';' of the model line, for example "foo" for "foo;x", or the whole line
   * if it has no ';'. This can differ from getResolvedModelName.
   */
  public String getModelName() {
    final String modelLine = getModelLine();
    final int pos = modelLine.indexOf(';');
    return pos > -1 ? modelLine.substring(0, pos) : modelLine;
  }

  public String getResolvedModelName() {
    return mProperties.getResolvedModelName();
  }

  /**
   * While the parent paragraph is splitting, the mark is only being moved, so the document is not
   * told that the model was removed. The parent must be set, or getDocument fails.
   */
  public void beforeRemoval() {
    if (mParent instanceof Paragraph) {
      final Paragraph paragraph = (Paragraph) mParent;
      if (paragraph.isSplitting()) {
        return;
      }
    }
    mParent.getDocument().modelRemoved(this);
  }

  /**
   * Resolving also counts as disabled when the model has errors, was inserted implicitly or may
   * not be deleted, not only when the flag is set.
   */
  public boolean isResolveDisabled() {
    if (mProperties.isResolveDisabled()) return true;
    if (isError()) return true;
    if (isImplicitlyInserted()) return true;
    if (isDeleteDisabled()) return true;
    return false;
  }

  void setResolveDisabled(boolean resolveDisabled) {
    mProperties.setResolveDisabled(resolveDisabled);
  }

  public boolean isDeleteDisabled() {
    return mProperties.isDeleteDisabled();
  }

  void setDeleteDisabled(boolean deleteDisabled) {
    mProperties.setDeleteDisabled(deleteDisabled);
  }

  public boolean isError() {
    return mProperties.isError();
  }

  public int getErrorCount() {
    return mProperties.getErrorCount();
  }

  public ModelError getError(int index) {
    return mProperties.getError(index);
  }

  void addError(ModelError error) {
    mProperties.addError(error);
  }

  void addStyleName(String styleName) {
    mProperties.addStyleName(styleName);
  }

  int getStyleNameCount() {
    return mProperties.getStyleNameCount();
  }

  String getStyleName(int index) {
    return mProperties.getStyleName(index);
  }
  
  Iterator<String> getStyleNames() {
    return mProperties.getStyleNames();
  }

  public boolean isHiddenModel() {
    return mProperties.isHiddenModel();
  }

  void setHiddenModel(boolean hiddenModel) {
    mProperties.setHiddenModel(hiddenModel);
  }

  public boolean isImplicitlyInserted() {
    return mProperties.isImplicitlyInserted();
  }

  public void setImplicitlyInserted(boolean implicitlyInserted) {
    mProperties.setImplicitlyInserted(implicitlyInserted);
  }

  /**
   * Keeps the description and its source in step; a source of NONE lets a title override this
   * value again.
   */
  void setDescription(String value, ModelDescriptionSource source) {
    mProperties.setDescription(value);
    mProperties.setDescriptionSet(source);
  }

  void setTitle(String value) {
    mProperties.setTitle(value);
  }
  
  void setSingleton(MTextModelSingletonType value) {
    mProperties.setSingleton(value);
  }

  void setModelHasControls(boolean value) {
    mProperties.setModelHasControls(value);
  }

  public boolean getModelHasControls() {
    return mProperties.getModelHasControls();
  }

  public Color getColor() {
    return mProperties.getColor();
  }

  void setColor(Color color) {
    mProperties.setColor(color);
  }

  public String getIconName() {
    return mProperties.getIconName();
  }

  void setIconName(String iconName) {
    mProperties.setIconName(iconName);
  }

  ModelDescriptionSource getDescriptionSet() {
    return mProperties.getDescriptionSet();
  }

  public MTextModelType getModelType() {
    return mProperties.getModelType();
  }

  void setModelType(MTextModelType value) {
    mProperties.setModelType(value);
  }

  /**
   * Serialises as the unchanged model line, not as the description or the resolved name.
   */
  public String toMTextString() {
    return getModelLine();
  }
}
