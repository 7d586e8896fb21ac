package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.fop.util.SnippetLibrary;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFException;

/**
 * manager class for configurable PJL snippets
 */
public final class PJLSnippetManager
{
  private final PCLDocumentHandler mDocumentHandler;

  private final SnippetLibrary<String> mSnippetLibrary;

  /**
   * manage PJL snippets
   * 
   * @param documentHandler
   *          the PCL document handler
   */
  public PJLSnippetManager(PCLDocumentHandler documentHandler)
  {
    mDocumentHandler = documentHandler;
    mSnippetLibrary = new SnippetLibrary<String>(mDocumentHandler);
  }

  /**
   * configure a PJL snippet
   * 
   * @param type
   *          - type of snippet
   * @param name
   *          - name of snippet
   * @param snippetURI
   *          - the URI to resolve the snippet
   */
  public void configureSnippet(PJLSnippetType type, String name, String snippetURI)
  {
    // The snippet is stored under a key combining type and name, so equal names of different types
    // do not clash.
    final String key = makeSnippetKey(type, name);
    mSnippetLibrary.configureSnippet(key, snippetURI);
  }

  /**
   * write snippet directly to PCL output stream
   * 
   * @param type
   *          - type of snippet
   * @param name
   *          - name of snippet
   * @throws IFException
   *           - if snippet not configured
   * @throws IOException
   *           - if raw string cannot be written to PCL output stream
   */
  public void writeSnippetToOutput(PJLSnippetType type, String name) throws IFException, IOException
  {
    final String key = makeSnippetKey(type, name);
    SnippetLibrary.Snippet snippet = mSnippetLibrary.getSnippet(key);
    if (snippet == null)
    {
      // An unconfigured snippet fails here rather than silently writing nothing.
      throw new IFException("PJL snippet not configured: " + key, null);
    }
    // The snippet code is written as text straight into the current PCL stream.
    mDocumentHandler.getPCLGenerator().writeText(snippet.getSnippetCode());
  }

  private static String makeSnippetKey(PJLSnippetType type, String name)
  {
    // The type and name are joined by one space: FINISHING_PRESET with "staple" gives
    // "FINISHING_PRESET staple".
    return type.toString() + " " + name;
  }

  /**
   * type of snippet
   */
  public static enum PJLSnippetType
  {
    FINISHING_PRESET
  }
}
