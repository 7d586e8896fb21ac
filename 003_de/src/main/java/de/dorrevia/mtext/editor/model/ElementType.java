/*
 * Defines a fixed set of document element kinds as shared constant instances, each pairing an
 * integer identifier with a name. The public int constants let callers switch on getIdent(), while
 * the ElementType instances serve as typed keys. Both equals and hashCode rely only on the
 * identifier, so the name plays no part in identity. The constructor is private, so code outside
 * this class can only use the static instances declared at its end.
 */
package de.dorrevia.mtext.editor.model;

public class ElementType {

  /**
   * Identifiers are small non-negative integers. Each one is also the hash code and the equality
   * key, so every value must stay unique. Changing one also changes how instances already stored
   * in hashed collections are found and compared.
   */
  public final static int DOCUMENT_ID = 0;
  public final static int DOCUMENT_SECTION_ID = 1;
  public final static int PARAGRAPH_ID = 2;
  public final static int LETTER_ID = 3;
  public final static int SPECIAL_CHARACTER_ID = 4;
  public final static int PROTECTION_MARK_ID = 5;
  public final static int VARIABLE_ID = 6;
  public final static int COMMAND_ID = 7;
  public final static int MODEL_MARK_ID = 8;
  public final static int TABLE_ID = 9;
  public final static int TABLE_ROW_ID = 10;
  public final static int TABLE_CELL_ID = 11;
  public final static int COMMAND_BOX_ID = 12;
  // skip page break ID = 13
  public final static int IMAGE_ID = 14;
  public final static int MLE_MARK_ID = 15;
  public final static int INCLUDE_MARK_ID = 16;
  public final static int HYPHENATION_MARK_ID = 17;
  public final static int HEADER_INSTANCE_ID = 18;
  public final static int FOOTER_INSTANCE_ID = 19;
  public final static int WATERMARK_INSTANCE_ID = 20;
  public final static int INSERTION_POINT_ID = 21;
  public final static int NO_CASE_CORRECTION_ID = 22;
  public final static int INNER_STATIC_MODEL_ID = 23;
  public final static int TABLE_HEADER_INSTANCE_ID = 24;
  public final static int TABLE_FOOTER_INSTANCE_ID = 25;
  public final static int NAMED_BOOKMARK_INSTANCE_ID = 26;
  public final static int DISABLE_LINEBREAKS_INSTANCE_ID = 27;
  public final static int NOTE_REFERENCE_ID = 28;
  public final static int NOTE_INSTANCE_ID = 29;
  public final static int NOTE_SEPARATOR_ID = 30;
  public final static int HYPERLINK_ID = 31;
  public final static int NOTE_LABEL_ID = 32;
  public final static int INLINE_IMAGE_ID = 33;

  /**
   * Names are package-private and carry no "Element" prefix; toString adds it, so PARAGRAPH_NAME
   * "Paragraph" prints as "ElementParagraph".
   */
  final static String DOCUMENT_NAME = "Document";
  final static String DOCUMENT_SECTION_NAME = "DocumentSection";
  final static String PARAGRAPH_NAME = "Paragraph";
  final static String LETTER_NAME = "Letter";
  final static String SPECIAL_CHARACTER_NAME = "SpecialCharacter";
  final static String PROTECTION_MARK_NAME = "ProtectionMark";
  final static String VARIABLE_NAME = "Variable";
  final static String COMMAND_NAME = "Command";
  final static String MODEL_MARK_NAME = "ModelMark";
  final static String TABLE_NAME = "Table";
  final static String TABLE_ROW_NAME = "TableRow";
  final static String TABLE_CELL_NAME = "TableCell";
  final static String COMMAND_BOX_NAME = "CommandBox";
  final static String PAGE_BREAK_NAME = "PageBreak";
  final static String IMAGE_NAME = "Image";
  final static String MLE_MARK_NAME = "MleMark";
  final static String INCLUDE_MARK_NAME = "IncludeMark";
  final static String HYPHENATION_MARK_NAME = "HyphenationMark";
  final static String HEADER_INSTANCE_NAME = "HeaderInstance";
  final static String FOOTER_INSTANCE_NAME = "FooterInstance";
  final static String WATERMARK_INSTANCE_NAME = "WatermarkInstance";
  final static String INSERTION_POINT_NAME = "InsertionPoint";
  final static String NO_CASE_CORRECTION_NAME = "NoCaseCorrection";
  final static String INNER_STATIC_MODEL_NAME = "InnerStaticModel";
  final static String TABLE_HEADER_INSTANCE_NAME =
      "TableHeaderInstance";
  final static String TABLE_FOOTER_INSTANCE_NAME =
      "TableFooterInstance";
  final static String NAMED_BOOKMARK_INSTANCE_NAME =
      "NamedBookmarkInstance";
  final static String DISABLE_LINEBREAKS_INSTANCE_NAME =
      "DisableLinebreaksInstance";
  final static String NOTE_REFERENCE_NAME = "NoteReference";
  final static String NOTE_INSTANCE_NAME = "NoteInstance";
  final static String NOTE_SEPARATOR_NAME = "NoteSeparator";
  final static String HYPERLINK_NAME = "Hyperlink";
  final static String NOTE_LABEL_NAME = "NoteLabel";
  final static String INLINE_IMAGE_NAME = "InlineImage";

  /**
   * Identity key: this is the only field that equals and hashCode read.
   */
  private int mIdent;
  /**
   * Display name. equals and hashCode never read it, so two instances with the same identifier but
   * different names would still compare equal.
   */
  private String mName;

  /**
   * Returning the identifier keeps hashCode consistent with equals. Because identifiers are
   * distinct, each shown instance gets its own hash value.
   */
  public int hashCode() {
    return mIdent;
  }

  /**
   * Compares identifiers only. A null or non-ElementType argument falls through to false because
   * instanceof is false for both. For example, PARAGRAPH equals any ElementType whose identifier
   * is 2.
   */
  public boolean equals(Object obj) {
    if (obj instanceof ElementType) {
      if (((ElementType) obj).mIdent == mIdent) {
	return true;
      }
      else {
	return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Private, so the set of kinds is fixed by the static fields below and no other class can add
   * one.
   */
  private ElementType(int ident, String name) {
    mIdent = ident;
    mName = name;
  }

  /**
   * Returns one of the *_ID constants, so the result can drive a switch over element kinds.
   */
  public int getIdent() {
    return mIdent;
  }

  /**
   * Returns the bare name as stored, without the prefix that toString adds.
   */
  public String getName() {
    return mName;
  }

  /**
   * Concatenates the prefix with the bare name, so TABLE_CELL renders as "ElementTableCell".
   */
  public String toString() {
    return "Element" + mName;
  }

  /**
   * These instances are created during class initialisation in declaration order. The id and name
   * constants they pass are compile-time constants, so placing these fields after the methods
   * causes no ordering problem. Each instance must pass its matching *_ID constant so that
   * getIdent() agrees with the int constants.
   */
  public final static ElementType DOCUMENT = new ElementType(DOCUMENT_ID,
      DOCUMENT_NAME);
  public final static ElementType DOCUMENT_SECTION = new ElementType(
      DOCUMENT_SECTION_ID, DOCUMENT_SECTION_NAME);
  public final static ElementType PARAGRAPH = new ElementType(PARAGRAPH_ID,
      PARAGRAPH_NAME);
  public final static ElementType LETTER = new ElementType(LETTER_ID,
      LETTER_NAME);
  public final static ElementType SPECIAL_CHARACTER = new ElementType(
      SPECIAL_CHARACTER_ID, SPECIAL_CHARACTER_NAME);
  public final static ElementType PROTECTION_MARK = new ElementType(
      PROTECTION_MARK_ID, PROTECTION_MARK_NAME);
  public final static ElementType VARIABLE = new ElementType(VARIABLE_ID,
      VARIABLE_NAME);
  public final static ElementType COMMAND = new ElementType(COMMAND_ID,
      COMMAND_NAME);
  public final static ElementType MODEL_MARK = new ElementType(MODEL_MARK_ID,
      MODEL_MARK_NAME);
  public final static ElementType TABLE = new ElementType(TABLE_ID, TABLE_NAME);
  public final static ElementType TABLE_ROW = new ElementType(TABLE_ROW_ID,
      TABLE_ROW_NAME);
  public final static ElementType TABLE_CELL = new ElementType(TABLE_CELL_ID,
      TABLE_CELL_NAME);
  public final static ElementType COMMAND_BOX = new ElementType(
      COMMAND_BOX_ID, COMMAND_BOX_NAME);
  public final static ElementType IMAGE = new ElementType(IMAGE_ID, IMAGE_NAME);
  public final static ElementType MLE_MARK = new ElementType(MLE_MARK_ID,
      MLE_MARK_NAME);
  public final static ElementType INCLUDE_MARK = new ElementType(
      INCLUDE_MARK_ID, INCLUDE_MARK_NAME);
  public final static ElementType HYPHENATION_MARK = new ElementType(
      HYPHENATION_MARK_ID, HYPHENATION_MARK_NAME);
  public final static ElementType HEADER_INSTANCE = new ElementType(
      HEADER_INSTANCE_ID, HEADER_INSTANCE_NAME);
  public final static ElementType FOOTER_INSTANCE = new ElementType(
      FOOTER_INSTANCE_ID, FOOTER_INSTANCE_NAME);
  public final static ElementType WATERMARK_INSTANCE = new ElementType(
      WATERMARK_INSTANCE_ID, WATERMARK_INSTANCE_NAME);
  public final static ElementType INSERTION_POINT = new ElementType(
      INSERTION_POINT_ID, INSERTION_POINT_NAME);
  public final static ElementType NO_CASE_CORRECTION = new ElementType(
      NO_CASE_CORRECTION_ID, NO_CASE_CORRECTION_NAME);
  public final static ElementType INNER_STATIC_MODEL = new ElementType(
      INNER_STATIC_MODEL_ID, INNER_STATIC_MODEL_NAME);
  public final static ElementType TABLE_HEADER_INSTANCE = new ElementType(
      TABLE_HEADER_INSTANCE_ID, TABLE_HEADER_INSTANCE_NAME);
  public final static ElementType TABLE_FOOTER_INSTANCE = new ElementType(
      TABLE_FOOTER_INSTANCE_ID, TABLE_FOOTER_INSTANCE_NAME);
  public final static ElementType NAMED_BOOKMARK_INSTANCE = new ElementType(
      NAMED_BOOKMARK_INSTANCE_ID, NAMED_BOOKMARK_INSTANCE_NAME);
  public final static ElementType DISABLE_LINEBREAKS_INSTANCE = 
      new ElementType(DISABLE_LINEBREAKS_INSTANCE_ID,
	  DISABLE_LINEBREAKS_INSTANCE_NAME);
  public final static ElementType NOTE_REFERENCE = 
      new ElementType(NOTE_REFERENCE_ID, NOTE_REFERENCE_NAME);
  public final static ElementType NOTE_INSTANCE = 
      new ElementType(NOTE_INSTANCE_ID, NOTE_INSTANCE_NAME);
  public final static ElementType NOTE_SEPARATOR =
      new ElementType(NOTE_SEPARATOR_ID, NOTE_SEPARATOR_NAME);
  /**
   * The field name HYPERLINK_START differs from its identifier constant HYPERLINK_ID and its name
   * "Hyperlink"; callers must refer to it by this field name.
   */
  public final static ElementType HYPERLINK_START =
      new ElementType(HYPERLINK_ID, HYPERLINK_NAME);
  /**
   * This field and the next carry an _INSTANCE suffix that their identifier and name constants
   * lack.
   */
  public final static ElementType NOTE_LABEL_INSTANCE =
      new ElementType(NOTE_LABEL_ID, NOTE_LABEL_NAME);
  public final static ElementType INLINE_IMAGE_INSTANCE =
      new ElementType(INLINE_IMAGE_ID, INLINE_IMAGE_NAME);

}
