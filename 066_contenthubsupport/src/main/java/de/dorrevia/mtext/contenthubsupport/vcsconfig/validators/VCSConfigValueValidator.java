/*
 * Common validation contract for config values, with default behaviour built on a list of
 * forbidden substrings. validate is the single point of decision, because isValid and getReason
 * both call it. Overriding validate, as the URL and host id validators do, therefore changes all
 * three. Each result carries a message id and a parameter for reporting.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

/**
 * Validation of config entries
 *
 */
public interface VCSConfigValueValidator
{

  /**
   * Empty by default, so an implementation that overrides neither this method nor validate accepts
   * every value.
   */
  default public String[] getInvalidSequences()
  {
    return new String[0];
  }

  /**
   * Validate a string for containing invalid sub-strings
   */
  public default boolean isValid(String value)
  {
    return validate(value).isValid();
  }

  public default ValidationFailReason getReason(String value)
  {
    ValidationResult result = validate(value);
    if (result.isValid())
    {
      // Callers must ask only about values that are invalid.
      throw new IllegalArgumentException("Given string was valid");
    }
    return result.getReason();
  }

  public default ValidationResult validate(String value)
  {
    // Sequences are tested in array order and only the first one found is reported; for
    // BranchValidator, "a..b^" reports "..".
    for (String invalid : getInvalidSequences())
    {
      if (value.contains(invalid))
      {
        return new ValidationResult("VCSConfigValueValidator_ValidationFailed", invalid, false);
      }
    }
    return new ValidationResult(true);
  }

  public default String getInvalidSequencesString()
  {
    if (getInvalidSequences().length == 0)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (String seq : this.getInvalidSequences())
    {
      sb.append("'").append(seq).append("', ");
    }
    String out = sb.toString();
    // Removes the trailing comma and space, giving for example "':', '..'".
    return out.substring(0, out.length() - 2);

  }

  public static class ValidationResult
  {
    private final ValidationFailReason mReason;
    private final boolean mResult;

    public ValidationResult(boolean result)
    {
      // Even a valid result carries a reason, with an empty id and an empty parameter.
      this("", "", result);
    }

    public ValidationResult(String resultMessageId, boolean result)
    {
      this(resultMessageId, "", result);
    }

    public ValidationResult(String resultMessageId, String resultMessageParam, boolean result)
    {
      mResult = result;
      mReason = new ValidationFailReason(resultMessageId, resultMessageParam);
    }

    public boolean isValid()
    {
      return mResult;
    }

    public ValidationFailReason getReason()
    {
      return mReason;
    }
  }

  public static class ValidationFailReason
  {

    private final String mReasonMessageId;
    private final String mReasonMessageParam;

    public ValidationFailReason(String reasonMessageId, String reasonMessageParam)
    {
      mReasonMessageId = reasonMessageId;
      mReasonMessageParam = reasonMessageParam;
    }

    public String getReasonMessageId()
    {
      return mReasonMessageId;
    }

    public String getReasonMessageParam()
    {
      return mReasonMessageParam;
    }
  }
}
