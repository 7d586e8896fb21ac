/*
 * Singleton validator that accepts a value only if java.net.URL parses it and it also converts to
 * a URI.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.validators;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Validation of urls
 *
 */
public class URLValidator implements VCSConfigValueValidator
{
  private static final URLValidator INSTANCE = new URLValidator();

  private URLValidator()
  {
  }

  public static URLValidator getInstance()
  {
    return INSTANCE;
  }

  @Override
  public ValidationResult validate(String value)
  {
    try
    {
      // The URL constructor rejects unknown protocols, and toURI also rejects characters that are
      // not allowed in a URI, such as an unescaped space.
      new URL(value).toURI();
      return new ValidationResult("", true);
    }
    catch (MalformedURLException | URISyntaxException e)
    {
      return new ValidationResult("ContentHubConfigURLValidator_URLValidationFailed", false);
    }
  }
}
