/*
 * Base for document commands that sit as leaf elements in a document part and act as fields: it
 * reports type, visibility and protection, renders a debug form and, chiefly, orders commands
 * against each other and against search markers. compareFields ranks by document offset, but a
 * field inside a header or footer is placed at the start position of its HeaderFooterInstance,
 * unless both fields share the same header position and category. Ties are then broken by
 * category, box type, system-field status, empty back page and finally hash code. The header
 * lookup walks the parent chain, and a miss is cached until afterInsert clears it. Subclasses
 * supply toMTextString and evaluation, which use mIsEvaluated together with reset.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

public abstract class Command extends ParentedLeafElement implements ParagraphElement, Element, Field {
  /**
   * Set by subclass evaluate methods once mValue holds a result; reset() clears it so the next
   * evaluate recomputes.
   */
  protected boolean mIsEvaluated;

  private boolean mTemporary;

  private boolean mIgnoredInOutput;

  /**
   * True once a parent-chain walk found no HeaderFooterInstance; afterInsert clears it so a moved
   * command is looked up again.
   */
  private boolean mNoHeaderPosition;

  // used only if no parent is set
  private Document mDocument;

  /**
   * The command kind; subclasses branch on its getIdent value, and toString writes its getValue.
   */
  protected MTextCommand mCommand;

  Command(AbstractDocumentPart parent, FontData font, MTextCommand command) {
    super(parent, font);
    mCommand = command;
  }

  public void resolveIndexedVariables(VariableValues variables) throws FieldEvaluationException {
  }

  public ElementType getType() {
    return ElementType.COMMAND;
  }

  public boolean isProtected() {
    // Protected if either the font says so or the document's visibility filter protects the
    // COMMAND type; without a parent the document comes from mDocument.
    return getFont().isProtected() || getDocument().getVisibilityFilter().isProtected(getType());
  }

  public boolean isVisible() {
    // A command without a parent is never visible, even when mDocument is set.
    if (mParent == null)
      return false;
    return !mParent.getDocument().getVisibilityFilter().isHidden(getType());
  }

  /**
   * Return variable changed by this command or <code>null</code> if there is no changed variable (e.g. condition box)
   * 
   * @returns variable name or <code>null</code>
   */
  public VariableName changesVariable() {
    return null;
  }

  public String getFieldName() {
    VariableName variable = changesVariable();
    // Commands that change no variable report an empty field name rather than null.
    return variable == null ? "" : variable.toString();
  }

  public String toString() {
    // Produces a one-line tag of the form <c i="offset" t="command value"/> followed by a newline.
    StringBuffer result = new StringBuffer("<");
    result.append("c");
    result.append(" i=\"" + getDocumentOffset() + "\"");
    result.append(" t=\"");
    result.append(mCommand.getValue());
    result.append("\"/>\n");
    return result.toString();
  }

  /**
   * @param crlf
   *          string to use for Carriage-Return/Line-Feed
   * @return MText-string for this element
   */
  public abstract String toMTextString(String crlf);

  public void reset() {
    mIsEvaluated = false;
  }

  public int compareTo(Object o) {
    // Any argument that is not a Field fails with ClassCastException; this order includes the
    // hash-code tiebreak.
    return compareFields(this, (Field) o);
  }

  public int compareTo(Object o, boolean compareHash) {
    // Passing false for compareHash lets distinct fields compare as 0 when all positional criteria
    // tie.
    return compareFields(this, (Field) o, compareHash);
  }

  private static HeaderFooterInstance.Category convertElementTypeToHeaderFooterCategory(ElementType type) {
    // Maps element type idents to header categories; two idents give HEADER, and any ident not
    // listed falls back to BODY.
    switch (type.getIdent()) {
    case 18:
    case 29:
      return HeaderFooterInstance.Category.HEADER;
    
    case 19:
      return HeaderFooterInstance.Category.FOOTER;
    
    case 24:
      return HeaderFooterInstance.Category.TABLE_HEADER;
      
    case 25:
      return HeaderFooterInstance.Category.TABLE_FOOTER;
    
    }

    return HeaderFooterInstance.Category.BODY;
  }

  public static HeaderPosition getHeaderPosition(AbstractDocumentPart part) {
    // Walks up from part to the nearest HeaderFooterInstance and returns its start position and
    // category, or null once the chain ends without one.
    if (part == null)
      return null;
    if (part instanceof HeaderFooterInstance) {
      
      HeaderFooterInstance.Category cat = convertElementTypeToHeaderFooterCategory(part.getType());
      
      HeaderFooterInstance headerFooterInstance = (HeaderFooterInstance)part;
      // On an empty back page only HEADER and FOOTER switch to their own categories; table header
      // and footer categories stay as they are.
      if (headerFooterInstance.isEmptyBackPage()) {
        switch (cat) {
        case HEADER:
          cat = HeaderFooterInstance.Category.EMPTY_BACK_PAGE_HEADER;
          break;
          
        case FOOTER:
          cat = HeaderFooterInstance.Category.EMPTY_BACK_PAGE_FOOTER;
          break;
        }
      }
      
      return new HeaderPosition(headerFooterInstance.getPosition(), cat);
    }

    return getHeaderPosition(part.getParent());
  }

  /**
   * Value pair of a header start position and its category; equals and hashCode both cover the two
   * fields and accept a null position.
   */
  static class HeaderPosition {
    private Integer mPosition;

    private HeaderFooterInstance.Category mCategory;

    public HeaderPosition(Integer position, HeaderFooterInstance.Category category) {
      mPosition = position;
      mCategory = category;
    }

    public Integer getPosition() {
      return mPosition;
    }

    public HeaderFooterInstance.Category getCategory() {
      return mCategory;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mCategory == null) ? 0 : mCategory.hashCode());
      result = prime * result + ((mPosition == null) ? 0 : mPosition.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      HeaderPosition other = (HeaderPosition) obj;
      if (mCategory != other.mCategory)
        return false;
      if (mPosition == null) {
        if (other.mPosition != null)
          return false;
      } else if (!mPosition.equals(other.mPosition))
        return false;
      return true;
    }
  }

  public static int compareFields(Field field1, Field field2) {
    return compareFields(field1, field2, true);
  }

  /**
   * Only a missing position is cached. Once none is found, later calls skip the walk until the
   * command is inserted again, while a found position is looked up again on every call. Without a
   * parent it returns null and caches nothing.
   */
  private HeaderPosition getHeaderPosition() {
    if (mNoHeaderPosition)
      return null;

    AbstractDocumentPart parent = getParent();
    if (parent != null) {
      HeaderPosition result = getHeaderPosition(parent);
      if (result == null)
        mNoHeaderPosition = true;
      return result;
    }
    return null;
  }

  public static int compareFields(Field field1, Field field2, boolean compareHash) {
    if (field1 == field2)
      return 0;

    // MIN_VALUE marks an index not yet chosen; any index still unset is replaced by the field's
    // own document offset below.
    int idx1 = Integer.MIN_VALUE;
    int idx2 = Integer.MIN_VALUE;

    // Without header information, system fields default to TABLE_FOOTER and all others to BODY, so
    // the two kinds differ in category at the same offset.
    HeaderFooterInstance.Category category1 = (field1 instanceof SystemField
                                              ? HeaderFooterInstance.Category.TABLE_FOOTER
                                              : HeaderFooterInstance.Category.BODY);
    HeaderFooterInstance.Category category2 = (field2 instanceof SystemField
                                              ? HeaderFooterInstance.Category.TABLE_FOOTER
                                              : HeaderFooterInstance.Category.BODY);

    Integer headerIdx1 = null;
    HeaderPosition headerPosition1 = null;

    if (field1 instanceof Command)
      headerPosition1 = ((Command) field1).getHeaderPosition();
    else if (field1 instanceof CommandList.SearchField)
      headerPosition1 = getHeaderPosition(((CommandList.SearchField) field1).getParent());
    if (headerPosition1 != null) {
      headerIdx1 = headerPosition1.mPosition;
      category1 = headerPosition1.mCategory;
    }

    Integer headerIdx2 = null;
    HeaderPosition headerPosition2 = null;
    if (field2 instanceof Command)
      headerPosition2 = ((Command) field2).getHeaderPosition();
    if (field2 instanceof CommandList.SearchField)
      headerPosition2 = getHeaderPosition(((CommandList.SearchField) field2).getParent());
    if (headerPosition2 != null) {
      headerIdx2 = headerPosition2.mPosition;
      category2 = headerPosition2.mCategory;
    }

    // A category carried by a search field overrides the one derived from its parent chain.
    if (field1 instanceof CommandList.SearchField
        && ((CommandList.SearchField) field1).getCategory() != null)
      category1 = ((CommandList.SearchField) field1).getCategory();
    
    if (field2 instanceof CommandList.SearchField
        && ((CommandList.SearchField) field2).getCategory() != null)
      category2 = ((CommandList.SearchField) field2).getCategory();

    // When only one field is in a header, that field is placed at the header's start and the other
    // keeps its own offset. Example: a header starting at 100 holds a command at offset 105,
    // compared with a body command at 50; this gives 100 versus 50, so the result is 1.
    if (headerIdx1 != null && headerIdx2 == null) {
      idx1 = headerIdx1;
    }
    if (headerIdx1 == null && headerIdx2 != null) {
      idx2 = headerIdx2;
    }
    if (headerIdx1 != null && headerIdx2 != null) {
      // Two fields at the same header position and category keep their own offsets and so order by
      // their place within it; otherwise both use their header start positions.
      if (!headerIdx1.equals(headerIdx2) || category1 != category2) {
        idx1 = headerIdx1;
        idx2 = headerIdx2;
      }
    }

    if (idx1 == Integer.MIN_VALUE)
      idx1 = field1.getDocumentOffset();
    if (idx2 == Integer.MIN_VALUE)
      idx2 = field2.getDocumentOffset();

    if (idx1 < idx2)
      return -1;
    if (idx1 > idx2)
      return 1;

    // Enum compareTo orders categories by their declaration order in Category.
    if (category1 != category2) {
      return category1.compareTo(category2);
    }

    // Two boxes at the same place are ordered by box type ident, smaller first.
    if (field1 instanceof CommandBox && field2 instanceof CommandBox) {
      int field1TypeId = ((CommandBox) field1).getBoxType().getIdent();
      int field2TypeId = ((CommandBox) field2).getBoxType().getIdent();
      if (field1TypeId < field2TypeId)
        return -1;
      if (field1TypeId > field2TypeId)
        return 1;
    }

    boolean sysField1 = field1 instanceof SystemField;
    boolean sysField2 = field2 instanceof SystemField;

    // System fields sort before ordinary fields at the same place.
    if (sysField1 && !sysField2)
      return -1;
    if (!sysField1 && sysField2)
      return 1;

    // protect equality for no background page commands
    if (field1 instanceof PageSystemField && field2 instanceof PageSystemField) {
      // A page system field on an empty back page sorts before one that is not.
      if (((PageSystemField) field1).isEmptyBackPage() && !((PageSystemField) field2).isEmptyBackPage())
        return -1;
      else if (((PageSystemField) field2).isEmptyBackPage() && !((PageSystemField) field1).isEmptyBackPage())
        return 1;
    }

    // Search markers, and callers passing compareHash false, get 0 here, so a marker ties with any
    // command at its exact position and category.
    if (!compareHash || field1 instanceof CommandList.SearchField
        || field2 instanceof CommandList.SearchField)
      return 0;

    int hashCode = field1.hashCode();
    int hashCodeO = field2.hashCode();
    // NOTE: we just ensure to get a consistent return value here, but we do not guarantee that correct
    // result values are returned in all cases; in other words: if the return value is different to 0 it is
    // not guaranteed that the two fields are not equal
    if (hashCode < hashCodeO)
      return -1;
    if (hashCode > hashCodeO)
      return 1;
    return 0;
  }

  /**
   * Compares this command with a search marker at position in parent, without the hash tiebreak. A
   * command after the marker is never valid; one exactly tied with it counts only when
   * storeLastCommandOnly is true, so a result of 0 gives true for true and false for false.
   */
  public boolean isValidAt(int position, AbstractDocumentPart parent, boolean storeLastCommandOnly) {
    CommandList.SearchField searchField = new CommandList.SearchField();
    searchField.setSearch(position, false, parent);
    int result = compareTo(searchField, false);
    return storeLastCommandOnly ? result <= 0 : result < 0;
  }

  /**
   * Return the position of the start of the header/footer to which the command belongs.
   * 
   * @param inHeader
   * @return the document offset of the start of the header/footer to which the command belongs.
   */
  protected int getDocumentOffset(boolean inHeader) {
    int documentOffset = getDocumentOffset();
    // Outside header mode, a command within a header or footer reports that instance's start
    // position instead of its own offset; without a parent it keeps its own offset.
    if (!inHeader && getParent() != null) {
      HeaderPosition hdrPos = getHeaderPosition(getParent());
      if (hdrPos != null)
        documentOffset = hdrPos.getPosition();
    }
    return documentOffset;
  }

  MTextConfiguration getMTextConfiguration() {
    Document doc = getDocument();
    return doc == null ? null : doc.getMTextConfiguration();
  }

  Document getDocument() {
    // With a parent, the parent's document wins and mDocument is ignored.
    return mParent == null ? mDocument : mParent.getDocument();
  }

  void setDocument(Document document) {
    mDocument = document;
  }

  public char getCharacter() {
    // Commands contribute no visible character and report the NUL character.
    return (char) 0;
  }

  protected void beforeRemoval() {
    // Needs a parent, since the document is reached through it.
    getParent().getDocument().commandRemoved(this);
  }

  protected void afterInsert() {
    // Clears the cached miss first, because the new parent chain may lead into a header.
    mNoHeaderPosition = false;
    getParent().getDocument().commandInserted(this);
  }

  public boolean isDefineOnFirstUsage() {
    return false;
  }

  public boolean isAlwaysStoreInList() {
    VariableName changesVariable = changesVariable();
    Document document = getDocument();
    // True only when the command changes a variable, a document is reachable, and the variable's
    // name is one of the document's header variables.
    return changesVariable != null && document != null
        && document.getHeaderVariables().contains(changesVariable.getName());
  }

  public boolean isTemporary() {
    return mTemporary;
  }

  void setTemporary(boolean temporary) {
    mTemporary = temporary;
  }

  public boolean isIgnoredInOutput() {
    return mIgnoredInOutput;
  }

  public void setIgnoredInOutput(boolean ignoredInOutput) {
    mIgnoredInOutput = ignoredInOutput;
  }

  FieldEvaluationException valueOutOfRange(String value, int min, int max) {
    // Builds the value, minimum and maximum joined by commas as extra data, plus an English and a
    // localized message that both embed the command's MText form rendered with an empty line
    // separator.
    String extra = MessageFormat.format("{0},{1},{2}", value, Integer.valueOf(min), Integer.valueOf(max));
    return new FieldEvaluationException(MTextFormattingErrorType.VALUE_OUT_OF_RANGE,
        extra,
        MessageFormat.format(
            "Value \"{0}\" in command {1} is out of range. The value must be between {2} and {3}.",
            value,
            toMTextString(""),
            Integer.valueOf(min),
            Integer.valueOf(max)),
        Localizator.formatMessage("VALUE_OUT_OF_RANGE", value, toMTextString(""), Integer.valueOf(min),
            Integer.valueOf(max)),
        this);
  }

  public MTextCommand getCommand() {
    return mCommand;
  }

  public boolean isMatchingField(VariableValues values, String fullName) {
    // Resolves the changed variable's full name at this command's offset and parent, so it can
    // only be used on commands whose changesVariable is not null.
    String fullCmdVarName = changesVariable().getResolvedName(values, getDocumentOffset(), getParent());
    return fullCmdVarName.equals(fullName);
  }

  public VariableName[] getAdditionalTargetVariables(VariableValues variableValues) {
    return AbstractField.EMPTY_VARIABLE_ARRAY;
  }

  public boolean isSupportAdditionalTargetVariables() {
    return false;
  }

  public boolean isNotifyOnNumberingChange() {
    return false;
  }
}
