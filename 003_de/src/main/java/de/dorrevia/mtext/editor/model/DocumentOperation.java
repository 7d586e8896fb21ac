/*
 * Defines a fixed set of document editing operations, each pairing a byte id with a display name,
 * so they can be used like a small enum. Instances exist only as the static constants of this
 * class. Two operations compare equal by id, and toString returns the name. isInsertion groups
 * three of the kinds as insertions.
 */
package de.dorrevia.mtext.editor.model;

public class DocumentOperation
{
  /**
   * The constructor is private, so every instance is one of the public static constants declared
   * below.
   */
  private DocumentOperation(final byte pOperation, final String pName)
  {
    mOperation = pOperation;
    mName = pName;
  }

  /**
   * Only the byte id is compared, not the name. Null or any object that is not a DocumentOperation
   * gives false.
   */
  public boolean equals(final Object pOther) 
  {
    if (!(pOther instanceof DocumentOperation)) {
      return false;
    }
    DocumentOperation lThat = (DocumentOperation)pOther;
    if (lThat.mOperation != mOperation) {
      return false;
    }
    return true;
  }
  
  /**
   * Hashes the name. Among the constants below, each id comes with its own distinct name, so equal
   * ids also give equal hashes.
   */
  public int hashCode()
  {
    return mName.hashCode();
  }
  
  /**
   * Package-private access to the byte id that equals compares.
   */
  byte getOperation()
  {
    return mOperation;
  }
  
  byte mOperation;
  String mName;
  
  /**
   * The ids run from 1 to 12 in declaration order. Each name is the text toString returns for that
   * constant.
   */
  static final byte INSERT_ELEMENT_ID = 1;
  static final String INSERT_ELEMENT_NAME = "Insert";
  public static DocumentOperation INSERT_ELEMENT = new DocumentOperation(INSERT_ELEMENT_ID, INSERT_ELEMENT_NAME);
  
  static final byte DELETE_ID = 2;
  static final String DELETE_NAME = "Delete";
  public static DocumentOperation DELETE = new DocumentOperation(DELETE_ID, DELETE_NAME);
  
  static final byte DELETE_BACKWARDS_ID = 3;
  static final String DELETE_BACKWARDS_NAME = "DeleteBackwards";
  public static DocumentOperation DELETE_BACKWARDS = new DocumentOperation(DELETE_BACKWARDS_ID, DELETE_BACKWARDS_NAME);
  
  static final byte INSERT_SIGNATURE_ID = 4;
  static final String INSERT_SIGNATURE_NAME = "InsertSignature";
  public static DocumentOperation INSERT_SIGNATURE = new DocumentOperation(INSERT_SIGNATURE_ID, INSERT_SIGNATURE_NAME);
  
  static final byte MODIFY_ID = 5;
  static final String MODIFY_NAME = "Modify";
  public static DocumentOperation MODIFY = new DocumentOperation(MODIFY_ID, MODIFY_NAME);
  
  static final byte MODIFY_PARAGRAPH_ID = 6;
  static final String MODIFY_PARAGRAPH_NAME = "ModifyParagraph";
  public static DocumentOperation MODIFY_PARAGRAPH = new DocumentOperation(MODIFY_PARAGRAPH_ID, MODIFY_PARAGRAPH_NAME);
  
  static final byte DELETE_MODEL_ID = 7;
  static final String DELETE_MODEL_NAME = "DeleteModel";
  public static DocumentOperation DELETE_MODEL = new DocumentOperation(DELETE_MODEL_ID, DELETE_MODEL_NAME);
  
  static final byte INSERT_ENTER_ID = 8;
  static final String INSERT_ENTER_NAME = "InsertEnter";
  public static DocumentOperation INSERT_ENTER = new DocumentOperation(INSERT_ENTER_ID, INSERT_ENTER_NAME);
  
  static final byte MODIFY_SECTION_ID = 9;
  static final String MODIFY_SECTION_NAME = "ModifySection";
  public static DocumentOperation MODIFY_SECTION = new DocumentOperation(MODIFY_SECTION_ID, MODIFY_SECTION_NAME);
  
  static final byte INSERT_MODEL_ID = 10;
  static final String INSERT_MODEL_NAME = "InsertModel";
  public static DocumentOperation INSERT_MODEL = new DocumentOperation(INSERT_MODEL_ID, INSERT_MODEL_NAME);
  
  static final byte INSERT_MODEL_ENTER_ID = 11;
  static final String INSERT_MODEL_ENTER_NAME = "InsertModelEnter";
  public static DocumentOperation INSERT_MODEL_ENTER = new DocumentOperation(INSERT_MODEL_ENTER_ID, INSERT_MODEL_ENTER_NAME);
  
  static final byte MODIFY_TABLE_ID = 12;
  static final String MODIFY_TABLE_NAME = "ModifyTable";
  public static DocumentOperation MODIFY_TABLE = new DocumentOperation(MODIFY_TABLE_ID, MODIFY_TABLE_NAME);
  
  /**
   * Returns the display name; for example, DELETE_BACKWARDS prints as "DeleteBackwards".
   */
  public String toString()
  {
    return mName;
  }  
  
  
  /**
   * True only for INSERT_ELEMENT, INSERT_ENTER and INSERT_MODEL. INSERT_SIGNATURE and
   * INSERT_MODEL_ENTER are not counted here. A null argument gives false, because equals rejects
   * it.
   */
  public static boolean isInsertion(DocumentOperation pOperation)
  {
    if (INSERT_ELEMENT.equals(pOperation) ||
        INSERT_ENTER.equals(pOperation)  ||
        INSERT_MODEL.equals(pOperation)) {
      return true;
    } 
    else {
      return false;
    }
  }

}
