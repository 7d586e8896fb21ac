package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;

import de.dorrevia.mtext.editor.model.CommandList.SearchField;
import de.dorrevia.mtext.editor.model.HeaderFooterInstance.Category;

/**
 * This class represents commands.<br/>
 * <br/>
 * Specific commands are implemented by classes derived from
 * {@link Command}.
 */
public abstract class Command extends ParentedLeafElement implements ParagraphElement, Element, Field
{

  protected boolean mIsEvaluated;

protected MTextCommand mCommand;

private Document mDocument;

private boolean mTemporary;

private boolean mIgnoredInOutput;

private boolean mNoHeaderPosition;



  Command(AbstractDocumentPart parent, FontData font, MTextCommand command)
  {

    super(parent, font);
    mCommand = command;
  }

  public void resolveIndexedVariables(VariableValues variables)
      throws FieldEvaluationException
  {

  }
  public ElementType getType()
  {
    return ElementType.COMMAND;
  }

  public boolean isProtected()
  {
    if(getFont().isProtected() || getDocument().getVisibilityFilter().isProtected(getType()))
      return true;
    return false;
  }

  public boolean isVisible()
  {
    // A command that is not attached to a parent is treated as hidden.
    if(mParent == null)
      return false;
    return !mParent.getDocument().getVisibilityFilter().isHidden(getType());
  }

  /**
   * Returns the <code>VariableName</code> when the command sets a
   * variable value. If the command does not set a variable
   * this method returns <code>null</code>.
   * @return Name of the changed variable.
   */
  public VariableName changesVariable()
  {
    return null;
  }

  /**
   * The name of the variable changed by this command or an empty string.
   */
  @Override
public String getFieldName()
  {
    VariableName variableName = changesVariable();
    return variableName == null ? "" : variableName.toString();
  }

  @Override
  public String toString()
  {
    // For a command at offset 42 this yields <c i="42" t="..."/> followed by a newline, with t
    // holding the command value.
    StringBuffer result = new StringBuffer("<");
    result.append("c");
    result.append(" i=\"" + getDocumentOffset() + "\"");
    result.append(" t=\"");
    result.append(mCommand.getValue());
    result.append("\"/>\n");
    return result.toString();
  }

  @Override
public abstract String toMTextString(String crlf);

  @Override
public void reset()
  {
    // Only clears the evaluated flag. The cached value stays until the next evaluate recomputes
    // it.
    mIsEvaluated = false;
  }

  public int compareTo(Object o)
  {
    // Throws ClassCastException when o is not a Field.
    return compareFields(this, (Field)o, true);
  }

  /**
   * Internal compare method.
   * @param o Field to compare with
   * @param compareHash Compare the hash codes when the positions are equal
   * @return The same value as {@link Comparable#compareTo(Object)}.
   */
  public int compareTo(Object o, boolean compareHash)
  {
    return compareFields(this, (Field)o, compareHash);
  }

  /**
   * Converts the document element type value in
   * the header/footer category.
   *
   * @param type Part type
   * @return Category or BODY if the part type is not affected.
   */
  private static Category convertElementTypeToHeaderFooterCategory(ElementType type)
  {
    // Any ident without a case here, including parts outside headers and footers, maps to BODY.
    switch(type.getIdent())
    {
      case 18: return Category.HEADER;
      case 29: return Category.HEADER;
      case 19: return Category.FOOTER;
      case 24: return Category.TABLE_HEADER;
      case 25: return Category.TABLE_FOOTER;
    }
    return Category.BODY;
  }

  /**
   * Returns the header/footer position with category.
   * @param part Part that must be a document part.
   * @return Header position/footer position with category or <code>null</code>
   *   if the position is not in a header/footer.
   */
  public static HeaderPosition getHeaderPosition(AbstractDocumentPart part)
  {
    if(part == null)
      return null;
    if(part instanceof HeaderFooterInstance)
    {
      Category cat = convertElementTypeToHeaderFooterCategory(part.getType());
      HeaderFooterInstance headerFooterInstance = (HeaderFooterInstance)part;
      if(headerFooterInstance.isEmptyBackPage())
      {
        // Only plain headers and footers get an empty-back-page category. Table headers and
        // footers keep their own category.
        switch(cat)
        {
          case FOOTER:
            cat = Category.EMPTY_BACK_PAGE_FOOTER;
            break;
          case HEADER:
            cat = Category.EMPTY_BACK_PAGE_HEADER;
            break;
          default:
            break;
        }
      }
      return new HeaderPosition(headerFooterInstance.getPosition(), cat);
    }
    // Walks up the parent chain until a HeaderFooterInstance is found. Reaching a null parent
    // means the part is in neither a header nor a footer.
    return getHeaderPosition(part.getParent());
  }

  /**
   * Compares the positions of two fields, including
   * the hash codes when the positions are equal.
   * @param field1 First field
   * @param field2 Second field
   * @return The same value as {@link Comparable#compareTo(Object)}.
   */
  public static int compareFields(Field field1, Field field2)
  {
    return compareFields(field1, field2, true);
  }

  /**
   * Returns the header position of this command when
   * it is defined.
   *
   * @return Header position or <code>null</code> if the
   *   command is not in a header/footer.
   */
  private HeaderPosition getHeaderPosition()
  {
    // Once a lookup finds no header, this flag stays set until the command is inserted again. It is
    // private and only afterInsert clears it, so later calls skip the parent walk until then.
    if(mNoHeaderPosition)
      return null;
    AbstractDocumentPart parent = getParent();
    if(parent != null)
    {
      HeaderPosition result = getHeaderPosition(parent);
      if(result == null)
        mNoHeaderPosition = true;
      return result;
    }
    return null;
  }

  /**
   * Checks if two fields are in the same position.
   * This method compares also the field type or
   * other properties if possible.
   * @param field1 First field
   * @param field2 Second field
   * @param compareHash Compare the hash codes when the positions are equal
   * @return The same value as {@link Comparable#compareTo(Object)}.
   */
  public static int compareFields(Field field1, Field field2,
    boolean compareHash)
  {
    // The same instance compares equal without any header lookup.
    if(field1 == field2)
      return 0;
    int idx1 = Integer.MIN_VALUE;
    int idx2 = Integer.MIN_VALUE;
    // Without a header position, system fields default to TABLE_FOOTER and all other fields to
    // BODY. At equal offsets this decides their order by category.
    Category category1 = field1 instanceof SystemField ? Category.TABLE_FOOTER : Category.BODY;
    Category category2 = field2 instanceof SystemField ? Category.TABLE_FOOTER : Category.BODY;
    Integer headerIdx1 = null;
    HeaderPosition headerPosition1 = null;
    if(field1 instanceof Command)
      headerPosition1 = ((Command)field1).getHeaderPosition();
    else if(field1 instanceof SearchField)
      headerPosition1 = getHeaderPosition(((SearchField)field1).getParent());
    if(headerPosition1 != null)
    {
      headerIdx1 = headerPosition1.getPosition();
      category1 = headerPosition1.getCategory();
    }
    Integer headerIdx2 = null;
    HeaderPosition headerPosition2 = null;
    if(field2 instanceof Command)
      headerPosition2 = ((Command)field2).getHeaderPosition();
    if(field2 instanceof SearchField)
      headerPosition2 = getHeaderPosition(((SearchField)field2).getParent());
    if(headerPosition2 != null)
    {
      headerIdx2 = headerPosition2.getPosition();
      category2 = headerPosition2.getCategory();
    }
    if(field1 instanceof SearchField)
    {
      // If the category on the search field was set, the category is known
      Category category = ((SearchField)field1).getCategory();
      if(category != null)
        category1 = category;
    }
    if(field2 instanceof SearchField)
    {
      // If the category on the search field was set, the category is known
      Category category = ((SearchField)field2).getCategory();
      if(category != null)
        category2 = category;
    }
    // A field in a header or footer is placed by its header position instead of its document
    // offset whenever the other field is in the body, in another header, or in another category.
    // Two fields in the same header and category fall through to their document offsets.
    if(headerIdx1 != null && headerIdx2 == null)  // One field is in a header and the other in the body?
      idx1 = headerIdx1.intValue();
    if(headerIdx1 == null && headerIdx2 != null)  // One field is in a header and the other in the body?
      idx2 = headerIdx2.intValue();
    if(headerIdx1 != null && headerIdx2 != null && (!headerIdx1.equals(headerIdx2) || category1 != category2)) // Both fields are in different headers?
    {
      idx1 = headerIdx1.intValue(); // Use the header position
      idx2 = headerIdx2.intValue(); // Use the header position
    }
    // Integer.MIN_VALUE marks an index that was not taken from a header position, so the document
    // offset is used instead.
    if(idx1 == Integer.MIN_VALUE)
      idx1 = field1.getDocumentOffset();
    if(idx2 == Integer.MIN_VALUE)
      idx2 = field2.getDocumentOffset();
    if(idx1 < idx2)
      return -1;
    if(idx1 > idx2)
      return 1;
    // Ties at the same position are broken in this order: category enum order, then CommandBox box
    // type, then system fields first, then an empty-back-page PageSystemField first, then hash
    // codes.
    if(category1 != category2)
      return category1.compareTo(category2);
    // Two CommandBox instances at the same position are ordered by their box type.
    if(field1 instanceof CommandBox && field2 instanceof CommandBox)
    {
      int field1TypeId = ((CommandBox)field1).getBoxType().getIdent();
      int field2TypeId = ((CommandBox)field2).getBoxType().getIdent();
      if(field1TypeId < field2TypeId)
        return -1;
      if(field1TypeId > field2TypeId)
        return 1;
    }
    boolean sysField1 = field1 instanceof SystemField;
    boolean sysField2 = field2 instanceof SystemField;
    if(sysField1 && !sysField2)
      return -1; // Field 1 is a system field
    if(!sysField1 && sysField2)
      return 1; // Field 2 is a system field
    if(field1 instanceof PageSystemField && field2 instanceof PageSystemField)
    {
      if(((PageSystemField)field1).isEmptyBackPage() && !((PageSystemField)field2).isEmptyBackPage())
        return -1;
      if(((PageSystemField)field2).isEmptyBackPage() && !((PageSystemField)field1).isEmptyBackPage())
        return 1;
    }
    // Comparing hash codes makes distinct fields usually compare unequal. Equal hashes, or any
    // SearchField, still give 0. isValidAt passes false here, so only position and type count
    // there.
    if(compareHash && !(field1 instanceof SearchField) && !(field2 instanceof SearchField))
    {
      // Search fields are compared by position only, never by hash code.
      int hash1 = field1.hashCode();
      int hash2 = field2.hashCode();
      if(hash1 < hash2)
        return -1;
      if(hash1 > hash2)
        return 1;
      return 0;
    }
    return 0;
  }

  /**
   * This field only allows a value to be set on the
   * first field occurrence.
   */
  public boolean isDefineOnFirstUsage()
  {
    return false;
  }


  /**
   * Returns the character this field was created for.
   * @return The character or '\0' if no specific character is used.
   */
  public char getCharacter()
  {
    return '\0';
  }



  /**
   * Checks if the field is valid at the specified
   * document offset.
   * @param position Document offset, the field is tested in this position.
   * @param parent Document part, the document offset position is only
   *   evaluated with respect to this part.
   * @param storeLastCommandOnly If <code>true</code> the field is also valid
   *   when it is at the specified position.
   * @return <code>true</code> when the field is valid at the specified position.
   */
  @Override
public boolean isValidAt(int position, AbstractDocumentPart parent, boolean storeLastCommandOnly)
  {
    SearchField searchField = new SearchField();
    searchField.setSearch(position, false, parent);
    int result = compareTo(searchField, false);
    // With storeLastCommandOnly, a command exactly at the position also counts as valid (result
    // 0). Otherwise it must lie strictly before the position.
    return storeLastCommandOnly ? result <= 0 : result < 0;
  }

  /**
   * Returns the document offset. If the command is in
   * a header, the header position is returned instead
   * when the useHeaders flag is <code>false</code>.
   * @param useHeaders Return the document offset also in a header
   * @return Document offset or header position.
   */
protected int getDocumentOffset(boolean useHeaders)
  {
    int documentOffset = getDocumentOffset();
    if(!useHeaders && getParent() != null)
    {
      HeaderPosition hdrPos = getHeaderPosition(getParent());
      if(hdrPos != null)
        documentOffset = hdrPos.getPosition();
    }
    return documentOffset;
  }

  MTextConfiguration getMTextConfiguration()
  {
    Document doc = getDocument();
    return doc == null ? null : doc.getMTextConfiguration();
  }

  Document getDocument()
  {
    // A parent's document always takes precedence. mDocument is only read while the command has no
    // parent.
    return mParent == null ? mDocument : mParent.getDocument();
  }

  /**
   * Defines the document used while the command has no parent.
   * @param document Document.
   */
  void setDocument(Document document)
  {
    mDocument = document;
  }

  @Override
protected void beforeRemoval()
  {
    // Requires a parent, because the removal is reported to the parent's document.
    getParent().getDocument().commandRemoved(this);
  }

  @Override
protected void afterInsert()
  {
    // Requires a parent, because the insertion is reported to the parent's document.
    mNoHeaderPosition = false;
    getParent().getDocument().commandInserted(this);
  }

  /**
   * Returns if the command must be stored in the field command list
   * because it changes a header variable value.
   *
   * @return <code>true</code> if the field must be stored in the list.
   */
  public boolean isAlwaysStoreInList()
  {
    VariableName changesVariable = changesVariable();
    Document document = getDocument();
    // True only when the command changes a variable, a document is reachable, and that variable's
    // name is one of the document's header variables.
    if(changesVariable != null && document != null && document.getHeaderVariables().contains(changesVariable.getName()))
      return true;
    return false;
  }

  /**
   * Returns whether the field is a temporary field.
   *
   * @return Temporary field.
   */
  @Override
public boolean isTemporary()
  {
    return mTemporary;
  }

  void setTemporary(boolean temporary)
  {
    mTemporary = temporary;
  }

  /**
   * Checks if the field will be ignored in the output.
   *
   * @return Ignored in output.
   */
  public boolean isIgnoredInOutput()
  {
    return mIgnoredInOutput;
  }

  public void setIgnoredInOutput(boolean ignoredInOutput)
  {
    mIgnoredInOutput = ignoredInOutput;
  }

  FieldEvaluationException valueOutOfRange(String value, int min, int max)
  {
    // The extra text lists the value, minimum and maximum separated by commas. For example, value
    // "12" with range 1 to 10 gives "12,1,10". The exception is returned, not thrown.
    String extra = MessageFormat.format("{0},{1},{2}", value, min, max);
    return new FieldEvaluationException(MTextFormattingErrorType.VALUE_OUT_OF_RANGE, extra,
      MessageFormat.format(
        "Value \"{0}\" in command {1} is out of range. The value must be between {2} and {3}.",
          value, toMTextString(""), min, max),
      Localizator.formatMessage("VALUE_OUT_OF_RANGE", value, toMTextString(""), min, max),
      this);
  }

  public MTextCommand getCommand()
  {
    return mCommand;
  }

  /**
   * Checks whether the resolved name of the variable changed by this
   * command equals <code>fullName</code>.
   */
  @Override
public boolean isMatchingField(VariableValues values, String fullName)
  {
    // Only usable when changesVariable() returns a name. With the default null this throws a
    // NullPointerException.
    String fullCmdVarName = changesVariable().getResolvedName(values,
        getDocumentOffset(), getParent());
    return fullCmdVarName.equals(fullName);
  }

  @Override
public VariableName[] getAdditionalTargetVariables(VariableValues variableValues)
  {
    return AbstractField.EMPTY_VARIABLE_ARRAY;
  }

  /**
   * This method always returns <code>false</code>.
   */
  @Override
public boolean isSupportAdditionalTargetVariables()
  {
    return false;
  }

  @Override
public boolean isNotifyOnNumberingChange()
  {
    return false;
  }

  public static class HeaderPosition
  {
    private Integer mPosition;
    private Category mCategory;

    public HeaderPosition(Integer position, Category category)
    {
        mPosition = position;
        mCategory = category;
    }

    public Integer getPosition()
    {
        return mPosition;
    }

    public Category getCategory()
    {
        return mCategory;
    }

    @Override
    public int hashCode()
    {
      // Uses the same two fields as equals, so equal header positions hash alike.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((mCategory == null) ? 0 : mCategory.hashCode());
      result = prime * result + ((mPosition == null) ? 0 : mPosition.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if(this == obj)
        return true;
      if(obj == null)
        return false;
      if(getClass() != obj.getClass())
        return false;
      HeaderPosition other = (HeaderPosition)obj;
      // Categories are enum constants, so comparing by identity is enough.
      if(mCategory != other.mCategory)
        return false;
      if(mPosition == null)
      {
        if(other.mPosition != null)
          return false;
      }
      else if(!mPosition.equals(other.mPosition))
        return false;
      return true;
    }
  }

}
