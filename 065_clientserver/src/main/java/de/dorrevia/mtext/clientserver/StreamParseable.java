package de.dorrevia.mtext.clientserver;

/**
* Interface für Klassen, die als ArrayList/HashMap-Element automatisch
* serialisiert werden sollen.
*/
public interface StreamParseable extends StreamParserReadWrite
{
  /**
   * Type id passed to ObjectFactory.write when this object is written as a list element or as a
   * map key or value.
   */
  public int getStreamParseableId();
  
}
