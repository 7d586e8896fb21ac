/*
 * Streams a list whose items may be of different classes. Each item is written as its class name
 * followed by its own data. When reading, the name is loaded through this class's loader, checked
 * against StreamParserReadWrite and instantiated with its no-argument constructor, and the new
 * item then reads its own data.
 */
package de.dorrevia.mtext.clientserver;

import java.util.ArrayList;

/**
 * Implementation of a list that can handle arbitrary Streamparseables to parse out of a
 * stream.
 */
public class ParseableClassList<T extends StreamParserReadWrite> extends ArrayList<T> implements StreamParserReadWrite
{
  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    int cnt = this.size();
    parser.writeInt(cnt);
    for (int i = 0; i < cnt; i++)
    {
      parser.writeStringData(this.get(i).getClass().getName());
      this.get(i).writeToStreamParser(parser);
    }
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    // New items are appended to the current contents rather than replacing them.
    int cnt = parser.readInt();
    for (int i = 0; i < cnt; i++)
    {
      String className = parser.readStringData();
      T o = createItemInstance(className);
      o.readFromStreamParser(parser);
      this.add(o);
    }
  }

  protected T createItemInstance(String subclassName) throws StreamParserException
  {
    Exception error = null;
    if (subclassName != null && subclassName != "") {
      try
      {
        // Loads the class without initializing it, so its static initializers do not run before
        // the type check.
        Class<?> itemClass = Class.forName(subclassName, false, ParseableClassList.class.getClassLoader());
        if (!StreamParserReadWrite.class.isAssignableFrom(itemClass))
        {
          throw new StreamParserException("Class " + subclassName + " does not implement StreamParserReadWrite");
        }
        return (T)itemClass.newInstance();
      }
      catch (InstantiationException e)
      {
        error = e;
      }
      catch (IllegalAccessException e)
      {
        error = e;
      }
      catch (ClassNotFoundException e)
      {
        error = e;
      } finally {
        // Load and instantiation failures are rethrown from the finally block as a
        // StreamParserException that keeps only the original message.
        if (error != null) {
          throw new StreamParserException(error.getMessage());
        }
      }
    }
    return null;
  }
}
