/*
 * Defines element kinds as shared constants, each pairing an integer id with a short name. The int
 * ids form a chain in which each id is derived from the one before, and each instance is built
 * from one id and one package-private name. The private constructor keeps creation inside this
 * class. Equality and hashing go by id alone, so these types work as map keys and compare with
 * equals regardless of name.
 */
package de.dorrevia.mtext.editor.model;

public class ElementType
{
  /**
   * These are compile-time constants, so code compiled against them carries the numbers inlined,
   * and changing one needs a rebuild of every user. Each id is its predecessor plus one, so
   * inserting a line shifts every id below it: DOCUMENT is 0, PARAGRAPH 2, TABLE_CELL 11.
   */
  public static final int DOCUMENT_ID = 0;
  public static final int DOCUMENT_SECTION_ID = DOCUMENT_ID + 1;
  public static final int PARAGRAPH_ID = DOCUMENT_SECTION_ID + 1;
  public static final int LETTER_ID = PARAGRAPH_ID + 1;
  public static final int SPECIAL_CHARACTER_ID = LETTER_ID + 1;
  public static final int PROTECTION_MARK_ID = SPECIAL_CHARACTER_ID + 1;
  public static final int VARIABLE_ID = PROTECTION_MARK_ID + 1;
  public static final int COMMAND_ID = VARIABLE_ID + 1;
  public static final int MODEL_MARK_ID = COMMAND_ID + 1;
  public static final int TABLE_ID = MODEL_MARK_ID + 1;
  public static final int TABLE_ROW_ID = TABLE_ID + 1;
  public static final int TABLE_CELL_ID = TABLE_ROW_ID + 1;
  public static final int COMMAND_BOX_ID = TABLE_CELL_ID + 1;
  
  /**
   * This step is 2, not 1, so ids jump from COMMAND_BOX at 12 to IMAGE at 14 and no constant here
   * takes 13. The rest of the chain counts on by one up to INLINE_IMAGE at 33.
   */
  public static final int IMAGE_ID = COMMAND_BOX_ID + 2;
  public static final int MLE_MARK_ID = IMAGE_ID + 1;
  public static final int INCLUDE_MARK_ID = MLE_MARK_ID + 1;
  public static final int HYPHENATION_MARK_ID = INCLUDE_MARK_ID + 1;
  public static final int HEADER_INSTANCE_ID = HYPHENATION_MARK_ID + 1;
  public static final int FOOTER_INSTANCE_ID = HEADER_INSTANCE_ID + 1;
  public static final int WATERMARK_INSTANCE_ID = FOOTER_INSTANCE_ID + 1;
  public static final int INSERTION_POINT_ID = WATERMARK_INSTANCE_ID + 1;
  public static final int NO_CASE_CORRECTION_ID = INSERTION_POINT_ID + 1;
  public static final int INNER_STATIC_MODEL_ID = NO_CASE_CORRECTION_ID + 1;
  public static final int TABLE_HEADER_INSTANCE_ID = INNER_STATIC_MODEL_ID + 1;
  public static final int TABLE_FOOTER_INSTANCE_ID = TABLE_HEADER_INSTANCE_ID + 1;
  public static final int NAMED_BOOKMARK_INSTANCE_ID = TABLE_FOOTER_INSTANCE_ID + 1;
  public static final int DISABLE_LINEBREAKS_INSTANCE_ID = NAMED_BOOKMARK_INSTANCE_ID + 1;
  public static final int NOTE_REFERENCE_ID = DISABLE_LINEBREAKS_INSTANCE_ID + 1;
  public static final int NOTE_INSTANCE_ID = NOTE_REFERENCE_ID + 1;
  public static final int NOTE_SEPARATOR_ID = NOTE_INSTANCE_ID + 1;
  public static final int HYPERLINK_ID = NOTE_SEPARATOR_ID + 1;
  public static final int NOTE_LABEL_ID = HYPERLINK_ID + 1;
  public static final int INLINE_IMAGE_ID = NOTE_LABEL_ID + 1;
  
  /**
   * Package-private names used by the constructor calls below. getName exposes them, and toString
   * prefixes them with Element.
   */
  static final String DOCUMENT_NAME = "Document";
  static final String DOCUMENT_SECTION_NAME = "DocumentSection";
  static final String PARAGRAPH_NAME = "Paragraph";
  static final String LETTER_NAME = "Letter";
  static final String SPECIAL_CHARACTER_NAME = "SpecialCharacter";
  static final String PROTECTION_MARK_NAME = "ProtectionMark";
  static final String VARIABLE_NAME = "Variable";
  static final String COMMAND_NAME = "Command";
  static final String MODEL_MARK_NAME = "ModelMark";
  static final String TABLE_NAME = "Table";
  static final String TABLE_ROW_NAME = "TableRow";
  static final String TABLE_CELL_NAME = "TableCell";
  static final String COMMAND_BOX_NAME = "CommandBox";
  
  static final String PAGE_BREAK_NAME = "PageBreak";
  static final String IMAGE_NAME = "Image";
  static final String MLE_MARK_NAME = "MleMark";
  static final String INCLUDE_MARK_NAME = "IncludeMark";
  static final String HYPHENATION_MARK_NAME = "HyphenationMark";
  static final String HEADER_INSTANCE_NAME = "HeaderInstance";
  static final String FOOTER_INSTANCE_NAME = "FooterInstance";
  static final String WATERMARK_INSTANCE_NAME = "WatermarkInstance";
  static final String INSERTION_POINT_NAME = "InsertionPoint";
  static final String NO_CASE_CORRECTION_NAME = "NoCaseCorrection";
  static final String INNER_STATIC_MODEL_NAME = "InnerStaticModel";
  static final String TABLE_HEADER_INSTANCE_NAME = "TableHeaderInstance";
  static final String TABLE_FOOTER_INSTANCE_NAME = "TableFooterInstance";
  static final String NAMED_BOOKMARK_INSTANCE_NAME = "NamedBookmarkInstance";
  static final String DISABLE_LINEBREAKS_INSTANCE_NAME = "DisableLinebreaksInstance";
  static final String NOTE_REFERENCE_NAME = "NoteReference";
  static final String NOTE_INSTANCE_NAME = "NoteInstance";
  static final String NOTE_SEPARATOR_NAME = "NoteSeparator";
  static final String HYPERLINK_NAME = "Hyperlink";
  static final String NOTE_LABEL_NAME = "NoteLabel";
  static final String INLINE_IMAGE_NAME = "InlineImage";
  
  /**
   * Constructor.
   */
  private ElementType(int id, String name) {
    // Stores the pair as given and checks nothing; uniqueness of ids comes only from the chain
    // above.
    mIdent = id;
    mName = name;
  }

  /**
   * Hashing on the id alone stays consistent with equals, which also ignores the name.
   */
  public int hashCode() {
    return mIdent;
  }

  public boolean equals(Object obj)
  {
    // instanceof is false for null, so equals(null) returns false. Two types with the same id are
    // equal whatever their names.
    if( obj instanceof ElementType) {
      return ((ElementType)obj).mIdent == mIdent;
    } else {
      return false;
    }
  }

  /**
   * getIdent returns the chain value, for example 9 for TABLE.
   */
  public int getIdent() { return mIdent; }
  public String getName() { return mName; }
  
  /**
   * Yields ElementParagraph for PARAGRAPH, or ElementDocumentSection for DOCUMENT_SECTION.
   */
  public String toString()
  {
    return "Element" + mName;
  }
  
  /**
   * Set once by the constructor and not reassigned anywhere in this class.
   */
  private int mIdent;
  private String mName;
  
  /** ElementType for a document element. */
  public static final ElementType DOCUMENT = new ElementType(DOCUMENT_ID, DOCUMENT_NAME);
  /**
   * These constructors read the int and String constants above, which are compile-time constants
   * and so already hold their values here.
   */
  public static final ElementType DOCUMENT_SECTION = new ElementType(DOCUMENT_SECTION_ID, DOCUMENT_SECTION_NAME);
  /** ElementType for a paragraph element. */
  public static final ElementType PARAGRAPH = new ElementType(PARAGRAPH_ID, PARAGRAPH_NAME);
  /** ElementType for a letter element. */
  public static final ElementType LETTER = new ElementType(LETTER_ID, LETTER_NAME);
  /** ElementType for a special character element. */
  public static final ElementType SPECIAL_CHARACTER = new ElementType(SPECIAL_CHARACTER_ID, SPECIAL_CHARACTER_NAME);
  /** ElementType for a protection mark element. */
  public static final ElementType PROTECTION_MARK = new ElementType(PROTECTION_MARK_ID, PROTECTION_MARK_NAME);
  /** ElementType for a variable element. */
  public static final ElementType VARIABLE = new ElementType(VARIABLE_ID, VARIABLE_NAME);
  /** ElementType for a command element. */
  public static final ElementType COMMAND = new ElementType(COMMAND_ID, COMMAND_NAME);
  /** ElementType for a model mark element. */
  public static final ElementType MODEL_MARK = new ElementType(MODEL_MARK_ID, MODEL_MARK_NAME);
  
  /**
   * Table structure kinds, with ids 9, 10 and 11.
   */
  public static final ElementType TABLE = new ElementType(TABLE_ID, TABLE_NAME);
  public static final ElementType TABLE_ROW = new ElementType(TABLE_ROW_ID, TABLE_ROW_NAME);
  public static final ElementType TABLE_CELL = new ElementType(TABLE_CELL_ID, TABLE_CELL_NAME);

  /**
   * Holds id 12, the last id before the gap.
   */
  public static final ElementType COMMAND_BOX = new ElementType(COMMAND_BOX_ID, COMMAND_BOX_NAME);

  /**
   * At id 14, IMAGE starts the second run of consecutive ids.
   */
  public static final ElementType IMAGE = new ElementType(IMAGE_ID, IMAGE_NAME);
  public static final ElementType MLE_MARK = new ElementType(MLE_MARK_ID, MLE_MARK_NAME);
  public static final ElementType INCLUDE_MARK = new ElementType(INCLUDE_MARK_ID, INCLUDE_MARK_NAME);
  public static final ElementType HYPHENATION_MARK = new ElementType(HYPHENATION_MARK_ID, HYPHENATION_MARK_NAME);
  
  /**
   * Header, footer and watermark instances take ids 18, 19 and 20.
   */
  public static final ElementType HEADER_INSTANCE = new ElementType(HEADER_INSTANCE_ID, HEADER_INSTANCE_NAME);
  public static final ElementType FOOTER_INSTANCE = new ElementType(FOOTER_INSTANCE_ID, FOOTER_INSTANCE_NAME);
  public static final ElementType WATERMARK_INSTANCE = new ElementType(WATERMARK_INSTANCE_ID, WATERMARK_INSTANCE_NAME);
  public static final ElementType INSERTION_POINT = new ElementType(INSERTION_POINT_ID, INSERTION_POINT_NAME);
  public static final ElementType NO_CASE_CORRECTION = new ElementType(NO_CASE_CORRECTION_ID, NO_CASE_CORRECTION_NAME);
  public static final ElementType INNER_STATIC_MODEL = new ElementType(INNER_STATIC_MODEL_ID, INNER_STATIC_MODEL_NAME);
  public static final ElementType TABLE_HEADER_INSTANCE = new ElementType(TABLE_HEADER_INSTANCE_ID, TABLE_HEADER_INSTANCE_NAME);
  public static final ElementType TABLE_FOOTER_INSTANCE = new ElementType(TABLE_FOOTER_INSTANCE_ID, TABLE_FOOTER_INSTANCE_NAME);
  public static final ElementType NAMED_BOOKMARK_INSTANCE = new ElementType(NAMED_BOOKMARK_INSTANCE_ID, NAMED_BOOKMARK_INSTANCE_NAME);
  public static final ElementType DISABLE_LINEBREAKS_INSTANCE = new ElementType(DISABLE_LINEBREAKS_INSTANCE_ID, DISABLE_LINEBREAKS_INSTANCE_NAME);
  public static final ElementType NOTE_REFERENCE = new ElementType(NOTE_REFERENCE_ID, NOTE_REFERENCE_NAME);
  public static final ElementType NOTE_INSTANCE = new ElementType(NOTE_INSTANCE_ID, NOTE_INSTANCE_NAME);
  public static final ElementType NOTE_SEPARATOR = new ElementType(NOTE_SEPARATOR_ID, NOTE_SEPARATOR_NAME);
  /**
   * The constant name differs from its id and name: HYPERLINK_START is built from HYPERLINK_ID
   * (31) and the name Hyperlink, so toString gives ElementHyperlink.
   */
  public static final ElementType HYPERLINK_START = new ElementType(HYPERLINK_ID, HYPERLINK_NAME);
  /**
   * Built from NOTE_LABEL_ID, 32, with the name NoteLabel.
   */
  public static final ElementType NOTE_LABEL_INSTANCE = new ElementType(NOTE_LABEL_ID, NOTE_LABEL_NAME);
  /**
   * Last in the chain at id 33; a kind appended as INLINE_IMAGE_ID + 1 would take 34.
   */
  public static final ElementType INLINE_IMAGE_INSTANCE = new ElementType(INLINE_IMAGE_ID, INLINE_IMAGE_NAME);
}
