/*
 * Defines two fixed access modes, shared read-only and read/write, each pairing an int code with a
 * display name; the private constructor keeps these the only instances. Equality and hashing rest
 * on the code alone, and getAccessModeByValue maps a stored code back to its constant.
 */
package de.dorrevia.mtext.api;

public final class DocumentAccessMode {
	public static final DocumentAccessMode SHARED_READ_ONLY = new DocumentAccessMode(DocumentAccessMode.SHARED_READ_ONLY_ACCES_MODE, "Shared read only");

	public static final DocumentAccessMode READ_WRITE = new DocumentAccessMode(DocumentAccessMode.READ_WRITE_ACCES_MODE, "Read/Write");
	
	private DocumentAccessMode(int accessMode, String displayName) {
		this.accessMode = accessMode;
		this.displayName = displayName;
	}
	
	public int getAccessModeValue(){
		return accessMode;
	}
	public String getAccessModeName() {
		return this.displayName;
	}
	
	@Override
	public int hashCode() {
		return this.accessMode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof DocumentAccessMode)) {
			return false;
		}
		
		return ((DocumentAccessMode)o).accessMode == this.accessMode;
	}
	
	@Override
	public String toString() {
		return super.toString() + "( Access mode: " + displayName + "(" +accessMode+") )";
		
	}
	
	/**
	 * Any code other than 0x0002 yields READ_WRITE, so for example 0 or 0x0008 never fails.
	 */
	public static DocumentAccessMode getAccessModeByValue(int accessModeValue) {
		switch (accessModeValue){
		case SHARED_READ_ONLY_ACCES_MODE:
			return SHARED_READ_ONLY;
		case READ_WRITE_ACCES_MODE:
			return READ_WRITE;
		default:
			return READ_WRITE;
		}		
	}
	
	private final int accessMode;
	private final String displayName;
	
	/**
	 * These are compile-time constants, so the instances above see their values despite the later
	 * declaration.
	 */
	private static final int SHARED_READ_ONLY_ACCES_MODE = 0x0002;
	private static final int READ_WRITE_ACCES_MODE = 0x0004;
}
