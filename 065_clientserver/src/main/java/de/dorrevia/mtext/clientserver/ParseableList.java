/*
 * Streams a list of items of one type as a count followed by each item's own data. Subclasses
 * supply createItemInstance so that reading can create empty items to fill. Reading appends to any
 * existing contents.
 */
package de.dorrevia.mtext.clientserver;

import java.util.ArrayList;

public abstract class ParseableList<T extends StreamParserReadWrite> extends ArrayList<T> implements StreamParserReadWrite
{
  public void writeToStreamParser(StreamParser parser) throws StreamParserException
  {
    int cnt = size();
    parser.writeInt(cnt);
    for (int i = 0; i < cnt; i++)
    {
      get(i).writeToStreamParser(parser);
    }
  }

  public void readFromStreamParser(StreamParser parser) throws StreamParserException
  {
    int cnt = parser.readInt();
    for (int i = 0; i < cnt; i++)
    {
      T o = createItemInstance();
      o.readFromStreamParser(parser);
      add(o);
    }
  }

  public abstract T createItemInstance();
}
