package de.dorrevia.mtext.tonic.data.script;

/**
 * Exception which is thrown when the {@link ScriptResourceLoader} cannot provide the content of a resource.
 */
public class ScriptResourceLoaderException extends RuntimeException
{
  /**
   * The resource that failed to load. It is kept with either the wrapped exception or the message.
   */
  private final String mResource;

  public ScriptResourceLoaderException(Exception e, String scriptResource)
  {
    super(e);
    mResource = scriptResource;
  }

  public ScriptResourceLoaderException(String message, String scriptResource)
  {
    super(message);
    mResource = scriptResource;
  }

  public String getResource() {
    return mResource;
  }
}
