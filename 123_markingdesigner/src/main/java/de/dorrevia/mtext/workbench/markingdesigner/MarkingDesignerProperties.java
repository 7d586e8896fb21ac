package de.dorrevia.mtext.workbench.markingdesigner;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The properties of a marking designer marking file.
 */
public class MarkingDesignerProperties extends ResourceProperties
{

  /**
   * One command/path/value/type triple. Its ordering and equality for change detection come from
   * the toString() text.
   */
  public static class CommandValueData implements Comparable<CommandValueData>
  {
    public String mPath; // path of command (and object)

    public String mValue; // value of command

    public String mType; // type of value (String, Integer, Boolean...)

    /**
     * Creates a new command value data object.
     * 
     * @param path
     *          The command path
     * @param value
     *          The value
     * @param type
     *          The type
     * @return The new value data object
     */
    public static CommandValueData createNew(String path, String value,
        String type)
    {
      CommandValueData data = new CommandValueData();
      data.mPath = path;
      data.mValue = value;
      data.mType = type;

      return data;
    }

    public String toString()
    {
      // The format is "path-value-type", with null written as empty. For example, path "a", value
      // null, type "String" gives "a--String", so null and "" compare as equal.
      String result = mPath == null ? "" : mPath;

      result += "-" + (mValue == null ? "" : mValue);
      result += "-" + (mType == null ? "" : mType);

      return result;
    }

    public int compareTo(CommandValueData o)
    {
      return toString().compareTo(o.toString());
    }
  }

  private static final String RECENTLY_USED_DOCUMENTS = "recentlyUsedDocuments";

  private static final String LAST_USED_DOCUMENT_INDEX = "lastUsedDocumentIndex";

  private static final String COMMAND_VALUE = "commandValue";

  private static final String COMMAND_PATH = "commandPath";

  private static final String COMMAND_VALUE_TYPE = "commandValueType";

  private static final String COMMAND_VALUES_COUNT = "commandValuesCount";

  /**
   * The recently used list never keeps more than this many names after addToDocumentNames.
   */
  private static final int DOCUMENT_COUNT_LIMIT = 10;

  private List<String> mFileNames = null;

  public MarkingDesignerProperties(IFile modelFile)
  {
    super(modelFile);
  }

  public List<String> getDocumentNames()
  {
    if (mFileNames == null)
    {
      // The list is parsed once and cached, and later calls return the same mutable list. A stored
      // ";"-joined string is split back into names. Empty names are skipped, so an empty stored
      // string yields an empty list.
      mFileNames = (List<String>) getProperty(RECENTLY_USED_DOCUMENTS,
          new ResourceProperties.PropertyValueFactory()
          {
            public Object createPropertyValue(String propertyString)
            {
              ArrayList<String> documentNames = new ArrayList<String>();
              if (propertyString != null)
              {
                String[] names = propertyString.split(";");
                for (String fileName : names)
                {
                  if (fileName.length() > 0)
                    documentNames.add(fileName);
                }
                return documentNames;
              }
              return documentNames;
            }
          });
      // Guarantees a non-null list even if getProperty returns null.
      if (mFileNames == null)
        mFileNames = new ArrayList<String>();
    }
    return mFileNames;
  }

  public int getLastDocumentIndex()
  {
    try
    {
      // A non-numeric stored index reads as -1, which getCurrentDocument treats as the first
      // entry.
      return Integer.parseInt(getProperty(LAST_USED_DOCUMENT_INDEX).toString());
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }

  /**
   * Joins the cached names with ";". For example, ["a.mfd", "b.mfd"] gives "a.mfd;b.mfd". The list
   * itself is the value and the joined text is the stored form.
   */
  public void setDocumentNames()
  {
    String fileNames = "";
    for (String fn : getDocumentNames())
    {
      if (fileNames.length() > 0)
        fileNames += ";";
      fileNames += fn.toString();
    }
    setProperty(RECENTLY_USED_DOCUMENTS, getDocumentNames(), fileNames);
  }

  public void setLastDocumentIndex(int index)
  {
    setProperty(LAST_USED_DOCUMENT_INDEX, index, Integer.toString(index));
  }

  /**
   * Moves the name to the front without duplicating it and drops the oldest entries beyond the
   * limit. It then marks the front entry as current and persists the list. For example, adding an
   * eleventh distinct name drops the last one.
   */
  public void addToDocumentNames(String fileName)
  {
    int index = getDocumentNames().indexOf(fileName);
    if (index != -1)
      getDocumentNames().remove(index);
    getDocumentNames().add(0, fileName);
    while (getDocumentNames().size() > DOCUMENT_COUNT_LIMIT)
    {
      getDocumentNames().remove(getDocumentNames().size() - 1);
    }
    setLastDocumentIndex(0);
    setDocumentNames();
  }

  /**
   * Persists only when the name was present. Index -1 makes the first entry current.
   */
  public void removeFromDocumentNames(String fileName)
  {
    int index = getDocumentNames().indexOf(fileName);
    if (index != -1)
    {
      getDocumentNames().remove(index);
      setLastDocumentIndex(-1);
      setDocumentNames();
    }
  }

  /**
   * Falls back to MFD when the extension maps to no workbench type. A name whose file no longer
   * exists is removed and null is returned; the next entry is not tried.
   */
  public IFile getCurrentDocument()
  {
    if (getDocumentNames().size() > 0)
    {
      String fileName = getDocumentNames().get(
                                               getLastDocumentIndex() == -1 ? 0
                                                 : getLastDocumentIndex());
      String ext = new Path(fileName).getFileExtension().toLowerCase();
      WorkbenchResourceType workbenchResourceType = WorkbenchResourceType.TYPE_BY_EXTENSION.get(ext);
      ResourceType resType = ResourceType.MFD;
      if (workbenchResourceType != null)
      {
        resType = workbenchResourceType.getResourceType();
      }
      IPath path = PathUtil.fromDocumentName(fileName, resType);
      if (path != null)
      {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        if (file.exists())
        {
          return file;
        }
        removeFromDocumentNames(fileName);
      }
    }
    return null;
  }

  /**
   * Gets the number of command/value pairs that are in the properties.
   * 
   * @return The number of command/value pairs
   */
  private int getCommandValuesCount()
  {
    // A missing or non-numeric count reads as 0.
    Integer result = (Integer) getProperty(COMMAND_VALUES_COUNT,
        new ResourceProperties.PropertyValueFactory()
        {
          public Object createPropertyValue(String propertyString)
          {
            try
            {
              return Integer.valueOf(propertyString);
            }
            catch (NumberFormatException e)
            {
              return 0;
            }
          }
        });

    return (result == null ? 0 : result.intValue());
  }

  /**
   * Gets the command values that are saved as properties.
   * 
   * @return The list of command values
   */
  public Map<String, CommandValueData> getCommandValues()
  {
    Map<String, CommandValueData> result = new HashMap<String, CommandValueData>();
    String path;
    String value;
    String type;

    // Keys are 1-based, and entries with an empty path are skipped. If two entries share a path,
    // the higher index wins.
    for (int i = 1; i <= getCommandValuesCount(); i++)
    {
      path = (String) getProperty(COMMAND_PATH + i);
      if (!StringUtilities.isEmpty(path))
      {
        value = (String) getProperty(COMMAND_VALUE + i);
        type = (String) getProperty(COMMAND_VALUE_TYPE + i);
        result.put(path, CommandValueData.createNew(path, value, type));
      }
    }

    return result;
  }

  /**
   * Sets the command values to be stored as properties.
   * 
   * @param values
   *          The list of command/value pairs
   */
  public void setCommandValues(List<CommandValueData> values)
  {
    // Writes happen only on change. When the count shrinks, higher-numbered keys from earlier
    // writes stay stored but are never read, because reads stop at the count.
    if (isCommandValuesChanged(values))
    {
      int i;
      Integer count = (values == null ? 0 : values.size());
      CommandValueData commandValue;

      setProperty(COMMAND_VALUES_COUNT, count, count.toString());

      if (values != null)
      {
        // Key suffix i holds list element i-1. For example, commandPath1 holds values.get(0).
        for (i = 1; i <= count; i++)
        {
          commandValue = values.get(i - 1);
          setProperty(COMMAND_PATH + i, commandValue.mPath, commandValue.mPath);
          setProperty(COMMAND_VALUE + i, commandValue.mValue,
              commandValue.mValue);
          setProperty(COMMAND_VALUE_TYPE + i, commandValue.mType,
              commandValue.mType);
        }
      }
    }
  }

  /**
   * Checks whether the given command values differ from the command values stored as properties.
   * The given list gets sorted.
   * 
   * @param commandValues
   *          The command values to compare
   * @return true, if the commands have changed
   */
  private boolean isCommandValuesChanged(List<CommandValueData> commandValues)
  {
    int count = (commandValues == null ? 0 : commandValues.size());

    if (getCommandValuesCount() != count)
    {
      return true;
    }

    else if (commandValues != null)
    {
      List<CommandValueData> oldValues = new ArrayList<CommandValueData>(
          getCommandValues().values());

      // sort the included CommandValueData objects so can be compared
      Collections.sort(oldValues);
      // This sorts the caller's list in place. It runs only when the counts match, so only then
      // are the values written in sorted order.
      Collections.sort(commandValues);

      for (int i = 0; i < oldValues.size(); i++)
      {
        if (oldValues.get(i).compareTo(commandValues.get(i)) != 0)
        {
          return true;
        }
      }
      return false;
    }

    return false;
  }
}
