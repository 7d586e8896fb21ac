/*
 * Three spellchecker outcomes as constants, each with an id and a name. Equality checks only the
 * class and the id, and the hash code is 31 times the id.
 */
package de.dorrevia.mtext.editor.model;

public class SpellcheckerResult {
  static final int CORRECT_ID = 0;
  static final int NOT_FOUND_ID = 1;
  static final int WRONG_CASE_ID = 2;

  public static final String CORRECT_NAME = "CORRECT";
  public static final String NOT_FOUND_NAME = "NOT_FOUND";
  public static final String WRONG_CASE_NAME = "WRONG_CASE";

  private int mIdent;
  private String mName;

  /**
   * Private, so only the three constants below exist.
   */
  private SpellcheckerResult(int id, String name) {
    mIdent = id;
    mName = name;
  }
  
  @Override
  public String toString() {
    // For example, WRONG_CASE prints as SpellcheckerResult(WRONG_CASE).
    return "SpellcheckerResult(" + mName + ")";
  }
  
@Override
public int hashCode() {
	final int prime = 31;
	// NOT_FOUND, with id 1, hashes to 31; CORRECT, with id 0, hashes to 0.
	return prime * mIdent;
}

@Override
public boolean equals(Object obj) {
	if (this == obj) {
		return true;
	}
	if (obj == null) {
		return false;
	}
	if (getClass() != obj.getClass()) {
		return false;
	}
	SpellcheckerResult other = (SpellcheckerResult) obj;
	if (mIdent != other.mIdent) {
		return false;
	}
	return true;
}

int getIdent() {
    return mIdent;
  }

  public String getName() {
    return mName;
  }

  public static final SpellcheckerResult CORRECT = new SpellcheckerResult(CORRECT_ID, CORRECT_NAME);
  public static final SpellcheckerResult NOT_FOUND = new SpellcheckerResult(NOT_FOUND_ID, NOT_FOUND_NAME);
  public static final SpellcheckerResult WRONG_CASE = new SpellcheckerResult(WRONG_CASE_ID, WRONG_CASE_NAME);
}
