package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextFactory;

import java.io.File;
import java.util.Iterator;

/**
 * Reads the entries of a control file, an ini file with sections such as [database],
 * [formdefinition], [columndefinition] and [variable].
 */
public class ControlDataReader
{
  private final String mLocator;

  private final Context mContext;

  /**
   * Reads the given control file.
   *
   * @throws ContextException if the file can't be read
   */
  public ControlDataReader(File controlFile) throws ContextException
  {
    if (!controlFile.isFile())
    {
      throw new ContextException("Control file '" + controlFile + "' not found.");
    }
    mLocator = controlFile.getAbsoluteFile().toURI().toString();
    mContext = ContextFactory.getInstance(mLocator);
  }

  /**
   * Forgets the file, so that the next reader reads it anew.
   */
  public void release()
  {
    ContextFactory.releaseInstance(mLocator);
  }

  public String getString(String[] section, String name, String defaultValue)
  {
    return mContext.getString(section, name, defaultValue);
  }

  /**
   * @throws ContextException if the entry is missing
   */
  public String getString(String[] section, String name) throws ContextException
  {
    String result = mContext.getString(section, name, null);
    if (result == null)
    {
      throw new ContextException("Entry '" + name + "' missing in control file section " + section[0] + ".");
    }
    return result;
  }

  public boolean getBoolean(String[] section, String name, boolean defaultValue) throws ContextException
  {
    return mContext.getBoolean(section, name, defaultValue);
  }

  /**
   * @return the value, or null if the entry is missing
   * @throws ContextException if the value is not a number
   */
  public Integer getOptionalInteger(String[] section, String name) throws ContextException
  {
    String value = mContext.getString(section, name, null);
    if (value == null)
    {
      return null;
    }
    try
    {
      return Integer.valueOf(value.trim());
    }
    catch (NumberFormatException except)
    {
      throw new ContextException("'" + value + "' is not a valid number for " + name + ".", except);
    }
  }

  /**
   * The names of all entries of a section, in file order.
   */
  public Iterator getEntryNames(String[] section)
  {
    return mContext.getEntryNames(section);
  }
}
