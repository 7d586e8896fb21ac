/*
 * Makes a deep copy of an object graph by writing it with Java serialization into a byte buffer
 * and reading it back, so every object reached must be serializable or writeObject throws.
 */
package de.dorrevia.mtext.workbench.markingdesigner.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MarkingObjectCloner
{
  /**
   * Only the starting capacity of the byte buffer, which grows as needed.
   */
  private final static int BUF_SIZE = 4096;
  
  public MarkingObjectCloner()
  {
  }
  
  public static Object deepCopy(Object oldObj) throws IOException, ClassNotFoundException
  {
    ObjectOutputStream oos = null;
    ObjectInputStream ois = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(BUF_SIZE);
    oos = new ObjectOutputStream(bos);
    try
    {
      // serialize and pass the object
      oos.writeObject(oldObj);
      oos.flush();
      
      ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
      ois = new ObjectInputStream(bin);
      
      try
      {
        // return the new object
        return ois.readObject();
      }
      finally
      {
        ois.close();
      }
    }
    finally
    {
      oos.close();
    }
  }
}
