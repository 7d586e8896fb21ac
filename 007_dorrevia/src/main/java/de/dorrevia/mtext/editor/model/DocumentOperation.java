/*
 * Defines a fixed set of document edit operations as singleton constants, each pairing a byte ID
 * with a display name. Equality compares only the ID, hashing uses the name, and toString returns
 * the name. isInsertion groups three of the constants as insertions.
 */
package de.dorrevia.mtext.editor.model;

public class DocumentOperation {

	/*
	 * The unique ID of the operation.
	 */
	byte mOperation;

	/*
	 * Name of operation. This name is returned on toString() and used to 
	 * generate the hash code of this operation.
	 */
	String mName;
	
	/**
	 * Private, so the constants declared below are the only instances.
	 */
	private DocumentOperation(byte operation, String name) {
		mOperation = operation;
		mName = name;
	}
	
	/**
	 * Compares only the byte ID, so two operations with the same ID but different names would be
	 * equal; every constant here has a distinct ID from 1 to 12.
	 */
	public boolean equals(Object o) {
		if (o instanceof DocumentOperation) {
			DocumentOperation other = (DocumentOperation)o;
			return other.mOperation == mOperation;
		}
		return false;
	}
	
	/**
	 * Uses the name rather than the ID; this stays consistent with equals because each ID is
	 * paired with exactly one name below.
	 */
	public int hashCode() {
		return mName.hashCode();
	}
	
	/**
	 * Package-private access to the ID; the *_ID fields are compile-time constants, so callers can
	 * switch on this value using them as case labels.
	 */
	byte getOperation() {
		return mOperation;
	}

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

    public String toString() {
        return mName;
    }

    /**
     * True only for INSERT_ELEMENT, INSERT_ENTER and INSERT_MODEL; INSERT_SIGNATURE and
     * INSERT_MODEL_ENTER are not counted, and null gives false because each equals call rejects
     * non-instances.
     */
    public static boolean isInsertion(DocumentOperation op) {
        return INSERT_ELEMENT.equals(op) || INSERT_ENTER.equals(op) || INSERT_MODEL.equals(op);
    }

}
