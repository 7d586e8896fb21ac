/*
 * Singleton validator that accepts one or more letters, digits, hyphens or underscores.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

/**
 * Validate the host prefix id.
 * Must consist of letters, digits, '-' or '_' only.
 */
public class HostIdValidator implements VCSConfigValueValidator
{
  private static final HostIdValidator INSTANCE = new HostIdValidator();

  private HostIdValidator()
  {
  }

  public static HostIdValidator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public ValidationResult validate(String value)
  {
    if (value.matches("[a-zA-Z0-9_-]+"))
    {
      return new ValidationResult("", true);
    }
    else
    {
      // The parameter is the input with all allowed runs removed, leaving the offending
      // characters; for example, "my host!" yields " !", and an empty input fails with an empty
      // parameter.
      return new ValidationResult("VCSConfigValueValidator_ValidationFailed", value.replaceAll("[a-zA-Z0-9_-]+", ""),
                                  false);
    }
  }
}
