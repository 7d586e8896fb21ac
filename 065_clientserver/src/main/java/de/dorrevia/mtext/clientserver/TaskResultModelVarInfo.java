/*
 * Returns details of one model variable by wrapping a ModelVarUpdateInfo and forwarding every
 * getter and setter to it. Serialisation writes the fields through those getters and reads them
 * back through the setters, in one fixed order.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.clientserver.updates.ModelVarUpdateInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskResultModelVarInfo extends TaskResultDocumentOp implements Serializable
{
  /**
   * The instance passed to the two-argument constructor is stored directly, so the caller and this
   * result share it.
   */
  private final ModelVarUpdateInfo mData;

  public
  TaskResultModelVarInfo(String    sTaskId )
  {
    this(sTaskId, new ModelVarUpdateInfo());
  }

  public
  TaskResultModelVarInfo(String  sTaskId, ModelVarUpdateInfo data)
  {
    super( sTaskId );
    mData = data;
  }


  public void
  setName(int name)
  {
    mData.setName(name);
  }

  public int
  getName()
  {
    return mData.getName();
  }

  public void
  setGlobalVarName(String name)
  {
    mData.setGlobalVarName(name);
  }

  public String
  getGlobalVarName()
  {
    return mData.getGlobalVarName();
  }

  public void
  setComment(String comment)
  {
    mData.setComment(comment);
  }

  public String
  getComment()
  {
    return mData.getComment();
  }


  public void
  setType(String type)
  {
    mData.setType(type);
  }

  public String
  getType()
  {
    return mData.getType();
  }


  public void
  setAllowed(ArrayList list)
  {
    mData.setAllowed(list);
  }

  public void
  addAllowed(String value)
  {
    mData.addAllowed(value);
  }

  public ArrayList
  getAllowed()
  {
    return mData.getAllowed();
  }

  public void setMandatory(Boolean value) {
    mData.setMandatory(value);
  }

  public Boolean getMandatory() {
    return mData.getMandatory();
  }

  public void setMaxLength(Integer value) {
    mData.setMaxLength(value);
  }

  public Integer getMaxLength() {
    return mData.getMaxLength();
  }

  public void
  readFromStreamParser( StreamParser  parser )
          throws StreamParserException
  {
    super.readFromStreamParser(parser);
    // The order must mirror writeToStreamParser: name as int, global variable name, comment, type,
    // allowed list, then mandatory and maximum length.
    setName(parser.readIntData());
    setGlobalVarName(parser.readStringData());
    setComment(parser.readStringData());
    setType(parser.readStringData());
    setAllowed(parser.readArrayListData());
    // Mandatory and maximum length travel as boxed objects, matching the Boolean and Integer types
    // of their accessors.
    setMandatory((Boolean)parser.readObjectData());
    setMaxLength((Integer)parser.readObjectData());
  }


  public void
  writeToStreamParser( StreamParser  parser )
          throws StreamParserException
  {
    super.writeToStreamParser(parser);
    parser.writeIntData(getName());
    parser.writeStringData(getGlobalVarName());
    parser.writeStringData(getComment());
    parser.writeStringData(getType());
    parser.writeArrayListData(getAllowed(), 2);
    parser.writeObjectData(getMandatory(), 10);
    parser.writeObjectData(getMaxLength(), 11);
  }


  public int
  getStreamParseableId()
  {
    return( 3022 );
  }

} // TaskResultModelVarInfo
