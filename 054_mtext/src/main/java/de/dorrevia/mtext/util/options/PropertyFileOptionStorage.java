package de.dorrevia.mtext.util.options;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps each storage level in its own UTF-8 file named after the full name, e.g.
 * "app.ui.properties" in the root folder.
 */
public class PropertyFileOptionStorage extends OptionStorage
{
  /**
   * the file extension for property files.
   */
  private static final String PROPERTY_FILE_EXTENSION = ".properties";

  /**
   * Platform line separator, not necessarily CR LF.
   */
  private static final String CRLF = System.getProperty("line.separator");

  protected final File mRootFolder;

  private final Properties mValues;

  /**
   * creates a PropertyFileOptionStorage instance.
   * 
   * @param parent
   *        the parent storage
   * @param context
   *        the context to be used
   * @param name
   *        the name of the storage
   * @param rootFolder
   *        the root folder for all option files
   */
  public PropertyFileOptionStorage(boolean root, OptionStorage parent, IContext context, String name, File rootFolder)
  {
    super(root, parent, context, name);

    mRootFolder = rootFolder;
    mValues = new Properties();

    // Runs from the constructor, so overrides of the stream factory run before subclass fields are
    // set.
    load();
  }

  /**
   * Per-key entry. firstLoad stays true until the option is loaded or saved once; modified is set
   * by a save.
   */
  private static class ValueWrapper
  {
    private Object mValue;
    private String mDescription = null;
    private boolean mFirstLoad = true;
    private boolean mModified;

    ValueWrapper(Object value, String description)
    {
      mValue = value;
      setDescription(description);
    }

    String getDescription()
    {
      return mDescription;
    }

    void setDescription(String description)
    {
      if (description != null && description.length() > 0) mDescription = description;
    }

    Object getValue()
    {
      return mValue;
    }

    void setValue(Object value)
    {
      mValue = value;
    }

    boolean isFirstLoad()
    {
      return mFirstLoad;
    }

    void setFirstLoad(boolean firstLoad)
    {
      mFirstLoad = firstLoad;
    }

    boolean isModified()
    {
      return mModified;
    }

    void setModified(boolean modified)
    {
      mModified = modified;
    }
  }

  /** {@inheritDoc} */
  @Override
  public OptionStorage getSubStorage(boolean root, String name)
  {
    // Reuses an existing child; otherwise the new storage registers itself with this parent, reads
    // its file and inherits the context.
    OptionStorage result = findSubStorage(name);
    if (result != null) return result;

    return new PropertyFileOptionStorage(root, this, null, name, mRootFolder);
  }

  /**
   * returns the property file used for managing the options.
   * 
   * @return File instance or <code>null</code> if the file cannot be determined
   */
  @SuppressFBWarnings("SECPTI")
  protected File getFile()
  {
    // Without a root folder there is no file, and load and store do nothing.
    return mRootFolder == null ? null : new File(mRootFolder, getFullName() + PROPERTY_FILE_EXTENSION);
  }

  /**
   * decode a value read from the property file.
   * 
   * @param value
   *        the value
   * @return String instance
   */
  private String decodeValue(String value)
  {
    // Reverses processValue: a doubled backslash gives one, and backslash, decimal digits,
    // semicolon give that character, e.g. "a\13;\10;b" gives a, CR, LF, b. A backslash before a
    // non-digit or at the end is kept.
    if (value.indexOf('\\') < 0) return value;

    StringBuffer res = new StringBuffer();
    int length = value.length();

    for (int i = 0; i < length; i++)
    {
      char c = value.charAt(i);
      if (c == '\\' && (i + 1 < length))
      {
        i++;
        c = value.charAt(i);

        // checking for backslashes.

        if (c == '\\')
        {
          res.append(c);
          continue;
        }

        // checking for decimal value.

        if (c < '0' || c > '9')
        {
          res.append('\\');
          res.append(c);
          continue;
        }

        int intVal = 0;
        boolean consumed = false;

        while (c >= '0' && c <= '9')
        {
          intVal = intVal * 10 + (c - '0');

          // an unterminated number at the end of the value is dropped
          if (++i >= length)
          {
            consumed = true;
            break;
          }

          // is this a semicolon?

          c = value.charAt(i);
          if (c == ';')
          {
            res.append((char)intVal);
            consumed = true;
            break;
          }
        }
        // Digits ended by a character other than ';' are written back as backslash, number and
        // that character.
        if (!consumed)
        {
          res.append('\\');
          res.append(intVal);
          res.append(c);
        }
      }
      else
      {
        res.append(c);
      }
    }
    return res.toString();
  }

  /**
   * Retrieve an inputstream for the storage with the given name to load values from.
   * 
   * @param storageName
   *        name of the storage to open an input stream for
   * @return InputStream instance or <code>null</code>
   */
  protected InputStream createPropertyFileInputStream(String storageName)
  {
    File propertyFile = getFile();
    if (propertyFile == null) return null;

    try
    {
      // A missing file yields null, which load treats as an empty storage.
      return new FileInputStream(propertyFile);
    }
    catch (FileNotFoundException e)
    {
    }

    return null;
  }

  /**
   * load options from file.
   */
  protected void load()
  {
    try
    {
      InputStream in = createPropertyFileInputStream(getFullName() + PROPERTY_FILE_EXTENSION);

      if (in != null)
      {
        try
        {
          BufferedReader rdr = new BufferedReader(CharsetHelper.newInputStreamReader(in, "UTF-8"));

          String line;
          // The last '#' line before a key becomes its description; a key without one gets none. A
          // lone "#" changes nothing.
          String description = "";
          while ((line = rdr.readLine()) != null)
          {
            if (line.length() == 0) continue;

            if (line.charAt(0) == '#')
            {
              if (line.length() > 1) description = line.substring(1);
              continue;
            }

            // Splits at the first '=', so values may contain '='; lines without one are skipped
            // and keys are not trimmed.
            int pos = line.indexOf('=');
            if (pos > -1)
            {
              String name = line.substring(0, pos);
              String value = line.substring(pos + 1);
              // Stored comments start with "# ", so the description keeps a leading space that
              // storeValues trims. Properties serves only as a map of ValueWrappers.
              mValues.put(name, new ValueWrapper(decodeValue(value), description));
              description = null;
            }
          }
        }
        finally
        {
          in.close();
        }
      }
    }
    catch (UnsupportedEncodingException e)
    {
      // cannot occur, Java VM always supports utf-8
    }
    catch (IOException e)
    {
      Debug.message("Error reading options from " + getFile(), 3);
      Debug.message(e.toString(), 3);
    }
  }

  /**
   * saves a value for an option.
   * 
   * @param option
   *        the option
   */
  @Override
  public void internalSaveOption(Option option)
  {
    String optName = option.getName();

    // An existing entry keeps its description; only its value changes.
    ValueWrapper val = (ValueWrapper)mValues.get(optName);
    if (val == null)
    {
      val = new ValueWrapper(option.getValueAsObject(), option.getDescription());
      mValues.put(optName, val);
    }
    else val.setValue(option.getValueAsObject());

    // Makes later loads take this value instead of reading the context.
    val.setModified(true);
    val.setFirstLoad(false);
  }

  /**
   * loads a value for an option. If the option was never saved a new persistent property value
   * entry is initialzed.
   * 
   * @param option
   *        the option
   */
  @Override
  public void loadOption(Option option)
  {
    ValueWrapper value = (ValueWrapper)mValues.get(option.getName());
    boolean loadContext = true;

    // A stored value applies to persistent options, or to any option once saved here; the context
    // is then read only on the entry's first load.
    if (value != null)
    {
      if (option.isPersistent() || value.isModified())
      {
        try
        {
          option.setValue(value.getValue());
        }
        catch (RuntimeException e)
        {
          Debug
              .message("Error reading option value from property storage. Option='" + option.getName() + "' + value='"
                  + value.getValue() + " error: " + e.getMessage(), 3);
        }
        value.setDescription(option.getDescription());
        loadContext = value.isFirstLoad();
        value.setFirstLoad(false);
      }
    }

    IContext ctx = getContext();
    if (loadContext && ctx != null)
    {
      try
      {
        option.loadFromContext(this, ctx);
      }
      catch (RuntimeException e)
      {
        Debug.message("Error reading option value from context. Option='" + option.getName() + " error: "
            + e.getMessage(), 3);
      }

      // Replaces the entry with the context result; the new entry is unmodified.
      if (option.isPersistent())
      {
        value = new ValueWrapper(option.getValueAsObject(), option.getDescription());
        value.setFirstLoad(false);
        mValues.put(option.getName(), value);
      }
    }
  }

  /**
   * returns the names of all options.
   * 
   * @return String[] instance
   */
  @Override
  public String[] getOptionNames()
  {
    // Includes names read from the file even if no option was loaded for them.
    Set keys = mValues.keySet();

    return (String[])keys.toArray(new String[keys.size()]);
  }

  /**
   * Escapes backslash, LF and CR so a value stays on one line, e.g. a, LF, b becomes "a\10;b".
   */
  private String processValue(String value)
  {
    StringBuffer result = new StringBuffer();
    int length = value.length();
    for (int i = 0; i < length; i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '\\':
          result.append("\\\\");
          break;
        case '\n':
          result.append("\\10;");
          break;
        case '\r':
          result.append("\\13;");
          break;
        default:
          result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Retrieve an outputstream for the storage with the given name to store values to.
   * 
   * @param storageName
   *        name of the storage to open an output stream for
   * @return OutputStream instance or <code>null</code>
   */
  protected OutputStream createPropertyFileOutputStream(String storageName)
  {
    File propertyFile = getFile();
    if (propertyFile == null) return null;

    try
    {
      // Opening truncates an existing file before anything is written.
      return new BufferedOutputStream(new FileOutputStream(propertyFile));
    }
    catch (FileNotFoundException e)
    {
      Debug.message("Error writing options to " + getFile(), 3);
      Debug.message(e.toString(), 3);
    }

    return null;
  }

  /**
   * stores the values in the property file.
   */
  @Override
  public void storeValues()
  {
    try
    {
      OutputStream out = createPropertyFileOutputStream(getFullName() + PROPERTY_FILE_EXTENSION);

      if (out != null)
      {
        try
        {
          OutputStreamWriter writer = CharsetHelper.newOutputStreamWriter(out, "UTF-8");

          // Writes every entry, not only modified ones, in hash order rather than file order; a
          // null value is written as empty.
          Iterator it = mValues.entrySet().iterator();
          while (it.hasNext())
          {
            Map.Entry entry = (Map.Entry)it.next();
            ValueWrapper value = (ValueWrapper)entry.getValue();

            String description = value.getDescription();
            if (description != null)
            {
              writer.write("# ");
              writer.write(description.trim());
              writer.write(CRLF);
            }

            writer.write(entry.getKey().toString());
            writer.write('=');

            Object val = value.getValue();
            writer.write(processValue(val == null ? "" : val.toString()));

            writer.write(CRLF);
          }

          // Needed because only the underlying stream is closed; without it buffered characters
          // would be lost.
          writer.flush();
        }
        finally
        {
          out.close();
        }
      }
    }
    catch (UnsupportedEncodingException e)
    {
      // cannot occur, Java VM always supports utf-8
    }
    catch (IOException e)
    {
      Debug.message("Error writing options to " + getFile(), 3);
      Debug.message(e.toString(), 3);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void eraseStorage()
  {
    File file = getFile();
    if (file != null) file.delete();
    mValues.clear();
  }

  /** {@inheritDoc} */
  @Override
  protected void refreshStorage()
  {
    // Clearing first drops keys removed from the file and any unsaved values.
    mValues.clear();
    load();
  }
}
