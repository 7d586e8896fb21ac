package de.dorrevia.mtext.api;

/**
 * The DocumentTypeFilter represents a comparison of the DocumentType property of documents with
 * a specified value.
 */
public class DocumentTypeFilter extends SimpleFilter
{
  private final DocumentType mType;

  public DocumentTypeFilter(DocumentType type)
  {
    super(FilterField.DOCUMENT_TYPE, FilterFieldType.DOCUMENT_TYPE);
    mType = type;
  }

  @Override
  public boolean isEmpty() {
    // Never empty, because a type is fixed at construction.
    return false;
  }

  @Override
  public String toFilterString() {
    StringBuilder sb = new StringBuilder();

    sb.append('(');
    sb.append(getField().getFieldName());
    sb.append(' ');
    // Writes the enum name, so a null type fails here with a NullPointerException.
    StringFilter.valueToFilterString(sb, mType.name());
    sb.append(')');

    return sb.toString();
  }

  /**
   * Gets the document type to compare with.
   * 
   * @return the document type.
   */
  public DocumentType getType()
  {
    return mType;
  }
}
