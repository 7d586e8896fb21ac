package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.mtext.editor.ui.EditorConfiguration;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.util.context.ContextException;

import java.io.File;
import java.util.Properties;

/**
 * Where the browser finds its files. For an M/TEXT call the parameters file is the edit hash that
 * the editor writes into its work folder ([M/Text] work) in the configured encoding just before
 * the browser is started; the control file is named by the first edit variable (*01), relative to
 * the work folder unless absolute.
 */
public class Config
{
  /**
   * The file name of the edit hash in the work folder.
   */
  private static final String PARAMETER_FILE_NAME = "edit.###";

  private static final String CONTROL_FILE_PARAMETER = PlainTextFile.PARAM_NAME_PREFIX + "01";

  private final File mWork;

  private final String mEncoding;

  public Config(CallType callType) throws ContextException
  {
    if (callType != CallType.MTEXT)
    {
      throw new ContextException("No parameters file known for call type " + callType + ".");
    }
    EditorConfiguration configuration = UI.getInstance().getConfiguration();
    mWork = configuration.getTextWork();
    mEncoding = configuration.getEncoding();
    if (mWork.getPath().length() == 0)
    {
      throw new ContextException("No M/Text work folder configured.");
    }
  }

  public String getParameterFile()
  {
    return new File(mWork, PARAMETER_FILE_NAME).getPath();
  }

  public String getParameterFileEncoding()
  {
    return mEncoding;
  }

  /**
   * @param parameters the parameters read from the parameters file
   * @throws ContextException if no control file is named
   */
  public String getControlFile(Properties parameters) throws ContextException
  {
    String name = parameters.getProperty(CONTROL_FILE_PARAMETER);
    if (name == null || name.trim().length() == 0)
    {
      throw new ContextException("No control file given in variable " + CONTROL_FILE_PARAMETER + ".");
    }
    File file = new File(name.trim());
    if (!file.isAbsolute())
    {
      file = new File(mWork, file.getPath());
    }
    return file.getPath();
  }
}
