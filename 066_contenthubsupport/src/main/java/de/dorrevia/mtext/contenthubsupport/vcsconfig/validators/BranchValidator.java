/*
 * Singleton validator that only supplies forbidden substrings; checking uses the interface's
 * default validate, which reports the first listed sequence it finds in the value.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

/**
 * Validation of main/branch name
 */
public class BranchValidator implements VCSConfigValueValidator
{
  private static final String[] mInvalidSequences = new String[] { ":", "..", "^", "~", "*", "?" };

  private static final BranchValidator INSTANCE = new BranchValidator();

  private BranchValidator()
  {
  }

  public static BranchValidator getInstance()
  {
    return INSTANCE;
  }
  
  @Override
  public String[] getInvalidSequences()
  {
    return mInvalidSequences;
  }
}
