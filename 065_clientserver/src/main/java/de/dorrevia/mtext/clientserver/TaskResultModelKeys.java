/*
 * Returns a list of string keys for a document operation and serialises it as an array list after
 * the base class data. The list is created empty in the constructor, filled through addKey or
 * replaced through setKeys, and replaced again on reading.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskResultModelKeys extends TaskResultDocumentOp
{
  protected ArrayList
  mKeyList;

 /**
  * Limits default Java serialization of this class's own fields to mKeyList alone.
  */
 private static final ObjectStreamField[] serialPersistentFields = {
	 new ObjectStreamField("mKeyList", ArrayList.class)
	};
 
 
  public
  TaskResultModelKeys( String    sTaskId )
  {
    super( sTaskId );
    mKeyList = new ArrayList();
  } // TaskResultModelKeys


  public void
  addKey(String aKey) 
  {
    mKeyList.add(aKey);
  } // addKey
  
  
  public String
  getKey(int index) 
  {
    // Casts each entry to String, so a list read with another element type throws
    // ClassCastException here.
    return ((String)mKeyList.get(index));
  } // getKey

  
  public void
  setKeys(String[] keys) 
  {
    if (keys==null)
    {
      // Null is kept as given, so getCount and addKey then throw NullPointerException until keys
      // are set again.
      mKeyList=null;
    }
    else
    {
      // Copies the array into a new ArrayList, so later changes to the array do not reach the
      // list.
      mKeyList=new ArrayList(Arrays.asList(keys));
    }
  } // setKeys

  
  public List
  getKeyList()
  {
    return( mKeyList );
  }
  
  
  public int
  getCount()
  {
    return( mKeyList.size() );
  } // getCount

  
  public void
  readFromStreamParser(
                       StreamParser  parser
                       )
    throws StreamParserException 
  {
    super.readFromStreamParser(parser);
    mKeyList = parser.readArrayListData();
  } // readFromStreamParser

  
  public void
  writeToStreamParser(
                      StreamParser  parser
                      )
    throws StreamParserException 
  {
    super.writeToStreamParser(parser);
    parser.writeArrayListData(mKeyList, 2);
  } // writeToStreamParser

  
  public int
  getStreamParseableId() 
  {
    return( 3021 );
  } // getStreamParseableId


} // TaskResultModelKeys
