/*
 * Returns a MultiProperties object as a task result on top of the TaskResultDocument fields. The
 * stream form writes the superclass fields first and then the properties block, and reads them
 * back in that order.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.ObjectStreamField;

/**
 * Class is used to return a String/String/String array map. It is used
 * for MultiProperties.
 */
public class TaskResultProperties extends TaskResultDocument
{
   /**
    * May be null; toString then reports a count of 0.
    */
   MultiProperties mProp;
   
	// Fixes the fields for Java serialization
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("mProp",		MultiProperties.class), };

   public TaskResultProperties(String sTaskId)
   {
      super(sTaskId);
   }

   public void setProperties(MultiProperties val)
   {
      mProp = val;
   }

   public MultiProperties getProperties()
   {
      return mProp;
   }

   public String toString(String prefix)
   {
      // Output is the prefix, "propertiesCount:", then the size and the properties' own text, for
      // example "propertiesCount:2" followed by the map text; a null map gives "propertiesCount:0"
      // and a newline.
      StringBuilder result = new StringBuilder(prefix + "propertiesCount:");
      if (mProp != null)
      {
         result.append(Integer.toString(mProp.size()));
         result.append(mProp.toString());
      } else
      {
         result.append(0);
         result.append("\n");
      }
      return result.toString();
   }

   public void printResults(String prefix, int logLevel)
   {
	  super.printResults(prefix, logLevel);
      // toString is called with an empty prefix, so the prefix given here only reaches the
      // superclass output.
      Debug.message(toString(""), logLevel);
   }

   /**
    * Implement the method from StreamParseable
    */
   public void readFromStreamParser(StreamParser parser)
                      throws StreamParserException
   {
      super.readFromStreamParser(parser);
      // Read after the superclass fields, at the same position where writeToStreamParser writes
      // them.
      mProp = parser.readPropertiesData();
   }

   /**
    * Implement the method from StreamParseable
    */
   public void writeToStreamParser(StreamParser parser)
                        throws StreamParserException
   {
      super.writeToStreamParser(parser);
      parser.writePropertiesData(mProp);
   }

   /**
    * Implement the method from StreamParseable
    */
   public int getStreamParseableId()
   {
      return 3014;
   }
   
}
