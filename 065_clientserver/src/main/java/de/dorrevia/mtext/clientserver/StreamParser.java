/*
 * Reads and writes typed values on one stream, either an InputStream or an OutputStream given at
 * construction. Scalar reads and writes delegate to StreamRW and turn its read or write exceptions
 * into StreamParserException with the same code. Lists, properties and maps are framed as a type
 * tag (8, 24 or 12), then a count where -1 means null, then the elements, most of them passed
 * through ObjectFactory. writeObjectData picks a serialization ID from the object's runtime type,
 * and the list and map writers use it for elements that carry no ID of their own.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamReadException;
import de.dorrevia.mtext.util.streamio.StreamWriteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

/**
* Ermoeglicht das Einlesen und Schreiben von MTEXT-spezifischen Objekten
* von einem InputStream bzw. auf einen OutputStream.
*/
public class StreamParser
{
// == Class Members ====================================================
// String-Encoding (UTF-8)
  public final static String STRING_ENCODING = "UTF-8";
// Fehler-Codes
  public final static int ERR_READSTART               =150; 
  /**
   * Read-side codes run from 150 to 155 and write-side codes from 250 to 255; the int constructor
   * of StreamParserException turns each into the message "Parsing error <code>".
   */
  public final static int ERR_READEND                 =151;
  public final static int ERR_READOBJECTDATA          =152;
  public final static int ERR_READARRLISTDATA         =153;
  public final static int ERR_READPROPERTIESDATA      =154;
  public final static int ERR_READHASHMAPDATA         =155;
  public final static int ERR_WRITESTART              =250; 
  public final static int ERR_WRITEEND                =251;
  public final static int ERR_WRITEOBJECTDATA         =252;
  public final static int ERR_WRITEARRLISTDATA        =253;
  public final static int ERR_WRITEPROPERTIESDATA     =254;
  public final static int ERR_WRITEHASHMAPDATA        =255;
  
// == Members ==========================================================
  protected InputStream input = null;
  /**
   * Each constructor sets only one of these two fields and the other stays null; read methods use
   * only input and write methods use only output.
   */
  protected OutputStream output = null;

// == Constructors =====================================================
  public StreamParser(InputStream is)
  {
    input = is;
  }
  public StreamParser(OutputStream os)
  {
    output = os;
  }
  
  
// == Methods ==========================================================
  

  public int readBytes(byte[] buf, int iLen)
  {
  // Returns StreamRW's byte count unchanged and wraps no exception; readStartData and readEndData
  // compare this count with 1.
  return StreamRW.readBytes(input,buf,iLen);
  }
  
  public byte[] readBytesData()
  throws StreamParserException
  {
  try
    {
    return StreamRW.readBytesData(input);
    }
  catch (StreamReadException exept)
    {
    // Each scalar reader follows this pattern: the StreamRW error code is kept and the original
    // exception becomes the cause.
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
  public char readCharData()
  throws StreamParserException
  {
  try
    {
    return StreamRW.readCharData(input);
    }
  catch (StreamReadException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
  public int readInt()
  throws StreamParserException
  {
  try
    {
    // readInt is the call the collection readers use for their type tags and counts, paired with
    // writeInt on the writing side.
    return StreamRW.readInt(input);
    }
  catch (StreamReadException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
  
  public int readIntData()
  throws StreamParserException
  {
    try
      {
      return StreamRW.readIntData(input);
      }
    catch (StreamReadException exept)
      {
      throw new StreamParserException(exept.getCode(),exept);
      }
  }
 
  public long readLongData()
  throws StreamParserException
  {
    try
      {
      return StreamRW.readLongData(input);
      }
    catch (StreamReadException exept)
      {
      throw new StreamParserException(exept.getCode(),exept);
      }
  }
  
  public boolean readBooleanData()
  throws StreamParserException
  {
    try
      {
      return StreamRW.readBooleanData(input);
      }
    catch (StreamReadException exept)
      {
      throw new StreamParserException(exept.getCode(),exept);
      }
  }
 
  public String readStringData() throws StreamParserException
  {
  try
    {
    return StreamRW.readStringData(input);
    }
  catch (StreamReadException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
 
  public double readDoubleData()
  throws StreamParserException
  {
  try
    {
    return StreamRW.readDoubleData(input);
    }
  catch (StreamReadException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
 
  /**
   * Liest Start-Kennzeichen eines Unterrecords.
   * 
   * @return <code>true</code>, wenn das Kennzeichen
   *         korrekt eingelesen wurde, ansonsten: <code>false</code>.
   */
  public boolean readStartData() throws StreamParserException
  {
    byte[] c = new byte[1];

    // A short read is an error, but a wrong byte is not: for input "x", the byte is consumed and
    // false is returned, so the caller decides what to do.
    if (readBytes(c, 1) != 1)  
      throw new StreamParserException(ERR_READSTART);      
    if (c[0] == '[')
      return true;
    else
      return false;
  }
  /**
   * Liest Ende-Kennzeichen eines Unterrecords. Das heißt:
   * <code>']'</code> oder <code>'.'</code>
   * @return <code>true</code>, wenn das Kennzeichen
   *         korrekt eingelesen wurde, ansonsten: <code>false</code>.
   */
  public boolean readEndData() throws StreamParserException
  {
    byte[] c = new byte[1];

    if (readBytes(c, 1) != 1)
      throw new StreamParserException(ERR_READEND);      
      
    // Both ']' and '.' are accepted as an end marker, although writeEndData only ever writes ']'.
    if (c[0] == ']' || c[0] == '.')
      return true;
    else
      return false;    
  }
  /**
  * Liest ein Objekt beliebigen Typs von passendem Input Stream
  */
  public Object readObjectData() throws StreamParserException
  {
  try
    {
    // A StreamParserException from ObjectFactory is rethrown unchanged so its code survives; that
    // catch must stay ahead of the generic Exception clause or it would be wrapped again as
    // ERR_READOBJECTDATA.
    return ObjectFactory.read(this);
    }
  catch (IOException ioExcept)
    {
    throw new StreamParserException(ERR_READOBJECTDATA,ioExcept);
    }
  catch (StreamParserException subExcept)
   {
   throw subExcept;
   }
  catch (Exception otherExcept)
    {
    throw new StreamParserException(ERR_READOBJECTDATA,otherExcept);
    }
  }
  
  /**
   * Liest ArrayList von der passenden Datenverbindung.
   */
  public ArrayList readArrayListData() throws StreamParserException
  {
  int iDataType=0, iLen=0;
  
  // The tag is read outside the try block, so a tag other than 8 or a failed read surfaces
  // directly with its own code.
  iDataType = readInt();
  if (iDataType != 8)
    throw new StreamParserException(ERR_READARRLISTDATA);
    
  try
    {
    ArrayList objList = new ArrayList();
    iLen = readInt();
    // The count -1 is what writeArrayListData writes for a null list; a count of 0 gives an empty
    // list, and any other negative count skips the loop and also gives an empty list.
    if (iLen == -1)
      return null;              // null-ArrayList
    // ObjectFactory.read picks each element's type from the stream, so one list can hold elements
    // of different types.
    for (int i = 0; i < iLen; ++i)
      objList.add(ObjectFactory.read(this));

    return objList;
    }
  catch (IOException ioExcept)
    {
    throw new StreamParserException(ERR_READARRLISTDATA,ioExcept);
    }
  catch (StreamParserException subExcept)
   {
   throw subExcept;
   }
  catch (Exception otherExcept)
    {
    throw new StreamParserException(ERR_READARRLISTDATA,otherExcept);
    }
  }
  
  public MultiProperties readPropertiesData() throws StreamParserException
  {
  int iDataType = 0x00;

  iDataType = readInt();

  // Tag 24 matches both writePropertiesData and the ID that getSerializationID gives to Properties
  // objects.
  if (iDataType != 24)
    throw new StreamParserException(ERR_READPROPERTIESDATA);      

  MultiProperties prop = new MultiProperties();
  int cnt = readInt();
  
  if (cnt == -1)
    return null;              // null-Properties

  // Each entry is a plain key string followed by a value string; the writer repeats the key once
  // for every value it holds.
  for (int i = 0; i < cnt; ++i)
    {
    String key = readStringData();
    String val = readStringData();
    prop.setProperty(key,val,false);
    }
  
  return prop;
  }

  public HashMap readHashMapData() throws StreamParserException
  {
  // Convenience form that fills a new, empty HashMap.
  return readHashMapData(new HashMap());
  }
  
/**
* Liest Datensatz, der eine HashMap repräsentiert, vom passenden Stream.
*/
  public HashMap readHashMapData(HashMap map) throws StreamParserException
{
int iDataType = 0;
int iLen = 0;
 
  // Entries are added to the caller's map, so keys already in it stay unless the stream overwrites
  // them; the tag must be 12, as written by every map writer here.
  iDataType = readInt();
  if (iDataType != 12)
    throw new StreamParserException(ERR_READHASHMAPDATA);      
    
  try
    {
    iLen = readInt();
    // On -1 null is returned even though a map was passed in; the caller's map is left untouched.
    if (iLen == -1)
      return null;              // null-HashMap
    
    for (int i = 0; i < iLen; ++i)
      {
      // Key and value are read alternately per entry; a repeated key in the stream replaces the
      // earlier value through put.
      Object key = ObjectFactory.read(this);
      Object value = ObjectFactory.read(this);
      map.put(key,value);
      }

    return map;
    }
  catch (IOException ioexcept)
    {
    throw new StreamParserException(ERR_READHASHMAPDATA,ioexcept);      
    }
  catch (Exception otherExcept)
    {
    // Unlike the list reader, this method has no separate clause for StreamParserException, so an
    // inner parse error is wrapped here as ERR_READHASHMAPDATA and its own code only stays
    // available from the cause.
    throw new StreamParserException(ERR_READHASHMAPDATA,otherExcept);
    }
}

  public int writeBytes(byte[] buf, int iLen)
  throws StreamParserException
  {
  // Returns StreamRW's count as reported; writeStartData and writeEndData treat any value other
  // than 1 as a failure.
  return StreamRW.writeBytes(output,buf,iLen);
  }
  
  public void writeBytesData(byte[] buf)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeBytesData(output,buf);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
/**
 * Writes len bytes of buf starting at off, as a block that readBytesData reads back.
 */
public void writeBytesData(byte[] buf,int off,int len)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeBytesData(output,buf,off,len);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }

  public void writeCharData(char c)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeCharData(output,c);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }

  /**
   * writeInt writes the tags and counts of the collection formats, so it must pair with readInt on
   * the reading side.
   */
  public void writeInt(int i)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeInt(output,i);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }

  public void writeIntData(int i)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeIntData(output,i);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }

  public void writeLongData(long i)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeLongData(output,i);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }

  public void writeBooleanData(boolean b)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeBooleanData(output,b);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
 
  public void writeStringData(String str)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeStringData(output,str);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
 
  public void writeDoubleData(double d)
  throws StreamParserException
  {
  try
    {
    StreamRW.writeDoubleData(output,d);
    }
  catch (StreamWriteException exept)
    {
    throw new StreamParserException(exept.getCode(),exept);
    }
  }
 

  /**
   * Schreibt Start-Kennzeichen eines Unterrecords. Das ist '['.
   */
  public void writeStartData() throws StreamParserException
  {
    byte[] c = new byte[1];

    c[0] = '[';
    // A reported count other than 1 is raised as ERR_WRITESTART; writeEndData does the same with
    // ERR_WRITEEND.
    if (writeBytes(c, 1) != 1)
        throw new StreamParserException(ERR_WRITESTART);      
  }

  /**
   * Schreibt Ende-Kennzeichen eines Unterrecords. Das ist ']'
   */
  public void writeEndData() throws StreamParserException
  {
    byte[] c = new byte[1];

    c[0] = ']';
    if (writeBytes(c, 1) != 1)
        throw new StreamParserException(ERR_WRITEEND);      
  }

/**
 * Maps the runtime type to a serialization ID, and the order of checks matters: String, ArrayList,
 * Properties and Locale are all Serializable, but the earlier checks give them 2, 8, 24 and 32
 * before the Serializable fallback (33) is reached; null gives 0.
 */
private int getSerializationID(Object object)
throws StreamParserException
{

    if (object == null)
        return 0;

    if (object instanceof String)
        return 2;
        
    if (object instanceof StringBuffer)
        return 25;

    if (object instanceof Integer)
        return 11;

    if (object instanceof Long)
        return 9;

    if (object instanceof Boolean)
        return 10;

    if (object instanceof Date)
        return 23;

    if (object instanceof java.text.DateFormat)
        return 21;

    if (object instanceof Double)
        return 7;

    if (object instanceof java.text.DecimalFormat)
        return 22;

    if (object instanceof Properties)
        return 24;

    if (object instanceof ArrayList)
        return 8;

    if (object instanceof byte[])
        return 5;
        
    if (object instanceof ResultRemovedValue)
        return 3054;
        
    if (object instanceof Locale)
        return 32;
        
    if (object instanceof ActivatedDocumentName)
        return 3070;
        
    if (object instanceof java.io.ByteArrayOutputStream)
        return 13;
    
    if (object instanceof java.io.Serializable)
      {
        // Versuche Objekt über Java-Serialisierung in ein ByteArray
        // zu codieren
        try
          {
          // The object is serialized into a scratch buffer only to prove that Java serialization
          // works; the bytes are discarded and only the ID 33 is returned.
          java.io.ByteArrayOutputStream bOut = new java.io.ByteArrayOutputStream();
          java.io.ObjectOutputStream outStream = new java.io.ObjectOutputStream(bOut);
          outStream.writeObject(object);
          return 33;
          }
        catch (java.io.NotSerializableException exept)
          {
          // A NotSerializableException is reported and falls through to the throw below; any other
          // IOException falls through without a report.
          Debug.reportException("Serialization of the object marked as Serializable failed.",exept,3);          
          }
        catch (java.io.IOException exept)
          {
          // Dieser Fehler ist nicht erwartbar ...
          }
      } 

    // Unsupported types end here, with the object's toString in the message.
    throw new StreamParserException("Automatic serialization is not supported for given object '" + object + "'.");
}

  
public void writeObjectData(Object object)
throws StreamParserException
{
// The ID is found before anything is written, so an unsupported object fails without writing any
// bytes for itself.
writeObjectData(object,getSerializationID(object));
}

  /**
  * Schreibt Objekt beliebigen Typs (mit gegebener Serialisierungs-ID)
  * in passenden Output Stream
  */
  public void writeObjectData(Object obj,int id) throws StreamParserException
  {
  try
    {
    // A StreamParserException from ObjectFactory extends Exception, so the second clause also
    // catches it and wraps it as ERR_WRITEOBJECTDATA after reporting it.
    ObjectFactory.write(this,obj,id);
    }

  catch (IOException ioExcept)
    {
    Debug.reportException("Failed to write " + obj + "("+id+")",ioExcept,2);
    throw new StreamParserException(ERR_WRITEOBJECTDATA,ioExcept);
    }
  catch (Exception otherExcept)
    {
    Debug.reportException("Failed to write " + obj + "("+id+")",otherExcept,2);
    throw new StreamParserException(ERR_WRITEOBJECTDATA,otherExcept);
    }

  }
 
  /**
   * Schreibt gegebene ArrayList der entsprechenden Datenverbindung.
   */
  public void writeArrayListData(List arr) throws StreamParserException
  {
  // Frame: tag 8, then -1 for null or the size, then the elements; for a list holding "a" and an
  // Integer 5 this writes 8, 2, then "a" with ID 2 and 5 with ID 11.
  writeInt(8);
  
  if (arr == null)            // null-ArrayList
    {
    writeInt(-1);
    return;
    }

  writeInt(arr.size());
  for (int i = 0; i < arr.size(); ++i)
    {
        try
          {
          Object item = arr.get(i);
          // StreamParseable elements supply their own ID; all others go through type detection in
          // writeObjectData.
          if (item instanceof StreamParseable)
            ObjectFactory.write(this,item,((StreamParseable)item).getStreamParseableId());
          else
        		writeObjectData(item);
          }
        catch (IOException ioExcept)
          {
          // A failing element leaves the tag, the count and every earlier element already in the
          // stream.
          Debug.reportException("StreamParserException",ioExcept);
          throw new StreamParserException(ERR_WRITEARRLISTDATA,ioExcept);
          }
        catch (Exception otherExcept)
          {
          Debug.reportException("StreamParserException",otherExcept);
          throw new StreamParserException(ERR_WRITEARRLISTDATA,otherExcept);
          }
    }
  }


public void writeArrayListData(ArrayList arr,int id) throws StreamParserException
{
// Same frame as the List form, but every element is written with the given id and no per-element
// type detection takes place.
writeInt(8);
  
if (arr == null)            // null-ArrayList
  {
  writeInt(-1);
  return;
  }

writeInt(arr.size());
for (int i = 0; i < arr.size(); ++i)
  {
      try
        {
        ObjectFactory.write(this,arr.get(i),id);
        }
      catch (IOException ioExcept)
        {
        throw new StreamParserException(ERR_WRITEARRLISTDATA,ioExcept);
        }
      catch (Exception otherExcept)
        {
        throw new StreamParserException(ERR_WRITEARRLISTDATA,otherExcept);
        }
  }
}


public void writePropertiesData(MultiProperties prop)
throws StreamParserException
{
// Written as tag 24, then -1 for null or prop.size(), followed by string pairs that
// readPropertiesData reads back.
writeInt(24);
  
if (prop == null)            // null-Properties
  {
  writeInt(-1);
  return;
  }

writeInt(prop.size());
for (Iterator it = prop.keySet().iterator(); it.hasNext();)
  {
  Object key = it.next();
  
  if (!(key instanceof String))
    {
    // A non-String key stops the write after the tag and count, and possibly some pairs, are
    // already in the stream.
    throw new StreamParserException("Non String key found in properties.");
    }
  
  // A key with several values is written once per value, each time as a key string followed by one
  // value string.
  for (Iterator valueIt = prop.getPropertyValues((String)key); valueIt.hasNext();)
    { 
    writeStringData((String)key);
    writeStringData((String)valueIt.next());
    }
  }
}


public void writeMixedHashMapData(Map map)
throws StreamParserException
{
// Without the flag, the first key or value that has no serialization ID aborts the write.
writeMixedHashMapData(map,false);
}

public void writeMixedHashMapData(Map<Object, Object> map,boolean ingoreSerializationException)
throws StreamParserException
{
writeInt(12);
  
if (map == null)
  {
  writeInt(-1);
  return;
  }

// Wenn Fehler ignoriert werden sollen, muessen wir erst mal die tatsaechliche Groesse
// rekonstruieren
int mapSize = map.size();
// When skipping is allowed, a pre-pass drops from the count each entry whose key or value has no
// ID, so the count matches what is written; for three entries with one unsupported value, 2 is
// written.
if (ingoreSerializationException)
  {
  for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
    {
    java.util.Map.Entry en = (Entry)it.next();
    Object key = en.getKey();
    Object value = en.getValue();
    if (!(key instanceof StreamParseable))
      {
      try
        {
        getSerializationID(key);
        }
      catch (StreamParserException sException)
        {
        --mapSize; // Dieser Eintrag wird uebersprungen   
        // continue keeps an entry whose key and value both fail from being subtracted twice.
        continue;        
        }  
      }
    if (!(value instanceof StreamParseable))
      {
      try
        {
        getSerializationID(value);
        }
      catch (StreamParserException sException)
        {
        --mapSize; // Dieser Eintrag wird uebersprungen   
        }  
      }
    }  
    
  }

// In this pass both IDs are found before any bytes of an entry are written, so a skipped entry
// leaves nothing in the stream.
writeInt(mapSize);
for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
  {
  try
    {
    java.util.Map.Entry en = (Entry)it.next();
    Object key = en.getKey();
    Object value = en.getValue();
    int keySerializationID=0, valueSerializationID=0;
    if (!(key instanceof StreamParseable))
      {
      try
        {
        keySerializationID = getSerializationID(key);
        }
      catch (StreamParserException sException)
        {
        // Rethrown here without the flag, the exception is still caught by the outer generic
        // clause and wrapped as ERR_WRITEHASHMAPDATA.
        if (ingoreSerializationException)
          continue;
        else
          throw sException;          
        }  
      }
    if (!(value instanceof StreamParseable))
      {
      try
        {
        valueSerializationID = getSerializationID(value);
        }
      catch (StreamParserException sException)
        {
        if (ingoreSerializationException)
          continue;
        else
          throw sException;          
        }  
      }

    // StreamParseable keys and values use their own ID and skip type detection; others use the ID
    // found above.
    if (key instanceof StreamParseable)
      ObjectFactory.write(this,key,((StreamParseable)key).getStreamParseableId());
    else
      writeObjectData(key,keySerializationID);
      
    if (value instanceof StreamParseable)
      ObjectFactory.write(this,value,((StreamParseable)value).getStreamParseableId());
    else
      writeObjectData(value,valueSerializationID);
    
    }
  catch (IOException ioExcept)
    {
    Debug.reportException("StreamParserException",ioExcept);
    throw new StreamParserException(ERR_WRITEHASHMAPDATA,ioExcept);
    }
  catch (Exception otherExcept)
    {
    Debug.reportException("StreamParserException",otherExcept);
    throw new StreamParserException(ERR_WRITEHASHMAPDATA,otherExcept);
    }
  }
}

public void writeHashMapData(Map<Object, Object> map)
throws StreamParserException
{
// Frame is tag 12, then -1 or the size, then key and value per entry; both key and value must be
// StreamParseable.
writeInt(12);
  
if (map == null)
  {
  writeInt(-1);
  return;
  }

writeInt(map.size());
for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
  {
  try
    {
    java.util.Map.Entry en = (Entry)it.next();
    Object key = en.getKey();
    if (key instanceof StreamParseable)
      ObjectFactory.write(this,key,((StreamParseable)key).getStreamParseableId());
    else
      {
      throw new StreamParserException("Trying to write nonparseable object in keySet of HashMap without specifying its type.");
      }
    Object value = en.getValue();
    if (value instanceof StreamParseable)
      ObjectFactory.write(this,value,((StreamParseable)value).getStreamParseableId());
    else
      {
      // The value is checked only after its key is written, so this failure leaves a lone key in
      // the stream; both messages are wrapped as ERR_WRITEHASHMAPDATA below.
      throw new StreamParserException("Trying to write nonparseable object in value of HashMap without specifying its type.");
      }
    
    }
  catch (IOException ioExcept)
    {
    Debug.reportException("StreamParserException",ioExcept);
    throw new StreamParserException(ERR_WRITEHASHMAPDATA,ioExcept);
    }
  catch (Exception otherExcept)
    {
    Debug.reportException("StreamParserException",otherExcept);
    throw new StreamParserException(ERR_WRITEHASHMAPDATA,otherExcept);
    }
  }
}


public void writeHashMapData(Map<?, ?> map,int keyId,int valueId)
throws StreamParserException
{
// Every key is written with keyId and every value with valueId, whatever their runtime type.
writeInt(12);
  
if (map == null)
  {
  writeInt(-1);
  return;
  }

writeInt(map.size());
for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
  {
  try
    {
    java.util.Map.Entry en = (Entry)it.next();
    Object key = en.getKey();
    ObjectFactory.write(this,key,keyId);
    Object value = en.getValue();
    ObjectFactory.write(this,value,valueId);
    }
  catch (IOException ioExcept)
    {
    throw new StreamParserException(ERR_WRITEHASHMAPDATA,ioExcept);
    }
  catch (Exception otherExcept)
    {
    throw new StreamParserException(ERR_WRITEHASHMAPDATA,otherExcept);
    }
  }
}

}
