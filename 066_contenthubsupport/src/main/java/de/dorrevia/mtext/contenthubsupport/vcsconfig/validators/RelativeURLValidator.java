/*
 * Singleton validator for a URL that may be absolute or relative.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

import java.net.URI;
import java.net.URISyntaxException;

/**
 *  Validate URL that may be absolute or relative
 *
 */
public class RelativeURLValidator implements VCSConfigValueValidator
{
  private static final RelativeURLValidator INSTANCE = new RelativeURLValidator();

  private RelativeURLValidator()
  {
  }

  public static RelativeURLValidator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public ValidationResult validate(String value)
  {
    try
    {
      URI uri = new URI(value);
      // A URI is absolute when it has a scheme; those values get the stricter URLValidator check,
      // while a path such as "/repo/x" passes here.
      if (uri.isAbsolute())
      {
        return URLValidator.getInstance().validate(value);
      }
      else
      {
        return new ValidationResult("", true);
      }
    }
    catch (URISyntaxException e)
    {
      // For a relative value, only a URI syntax error leads to failure.
      return new ValidationResult("ContentHubConfigURLValidator_URLValidationFailed", false);
    }
  }
}
