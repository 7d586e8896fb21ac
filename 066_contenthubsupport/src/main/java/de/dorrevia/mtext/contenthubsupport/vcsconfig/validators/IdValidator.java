package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

/**
 * Validation of a repository id. The id is written into git contexts and folder ids
 * ("hostId:repoId:branch", several joined by ',' and ';', see SupportUtils), so it must not
 * contain these separators.
 */
public class IdValidator implements VCSConfigValueValidator
{
  /**
   * Any occurrence fails validation; callers share this array, so it must not be modified.
   */
  private static final String[] mInvalidSequences = new String[] { ":", ";", "," };

  private static final IdValidator INSTANCE = new IdValidator();

  private IdValidator()
  {
  }

  public static IdValidator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public String[] getInvalidSequences()
  {
    return mInvalidSequences;
  }
}
