/*
 * Generic base for task results that carry a list of stream-parseable elements.
 * writeToStreamParser writes the element count after the base class data, then writes the elements
 * either directly or, above a fixed size, through a ParsingCompressor given this object.
 * writeContentToStream and readContentFromStream serve that compressed path. Reading mirrors
 * writing, with subclasses supplying each empty element through createElement.
 */
package de.dorrevia.mtext.clientserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class TaskResultList<E extends StreamParserReadWrite>
  extends TaskResult implements Compressable {
  
  /**
   * Lists with more than 100 elements are compressed: 100 are written inline, 101 take the
   * compressed path. Reader and writer decide from the same count written just before, so they
   * pick the same branch.
   */
  private static final int ZIP_LIMIT = 100;

  private final ArrayList<E> mElements = new ArrayList<E>();

  public TaskResultList(String ident) {
    super(ident);
  }

  public int getCount() {
    return mElements.size();
  }

  public E get(int index) {
    return mElements.get(index);
  }

  public void add(E value) {
    mElements.add(value);
  }

  @Override
  public void writeToStreamParser(StreamParser parser)
    throws StreamParserException {

    super.writeToStreamParser(parser);

    int cnt = getCount();
    parser.writeIntData(cnt);

    if (cnt > ZIP_LIMIT) {
      ParsingCompressor compressor = new ParsingCompressor(this);
      compressor.writeToStreamParser(parser, cnt);
    } else {
      writeElements(cnt, parser);
    }
  }

  private void writeElements(int cnt, StreamParser parser)
    throws StreamParserException {

    for (int i = 0; i < cnt; i++) {
      mElements.get(i).writeToStreamParser(parser);
    }
  }

  @Override
  public void writeContentToStream(OutputStream stream, Object callerData) throws StreamParserException {

    StreamParser parser = new StreamParser(stream);

    // Expects the element count as caller data, the value writeToStreamParser passes to the
    // compressor; anything other than an Integer fails the cast.
    int cnt = (Integer) callerData;

    writeElements(cnt, parser);
  }

  @Override
  public void readContentFromStream(
    InputStream stream, Object callerData) throws StreamParserException {

    StreamParser parser = new StreamParser(stream);
    int cnt = (Integer) callerData;
    readElements(cnt, parser);
  }

  /**
   * Must return a new empty element for each entry; readElements fills it from the stream and
   * appends it.
   */
  abstract E createElement();

  abstract public int getStreamParseableId();

  @Override
  public void readFromStreamParser(StreamParser parser)
    throws StreamParserException {

    super.readFromStreamParser(parser);
    int cnt = parser.readIntData();

    if (cnt > ZIP_LIMIT) {
      ParsingCompressor compressor = new ParsingCompressor(this);
      compressor.readFromStreamParser(parser, cnt);
    } else {
      readElements(cnt, parser);
    }
  }

  private void readElements(int cnt, StreamParser parser)
    throws StreamParserException {

    // Appends after any elements already held rather than replacing them.
    for (int i = 0; i < cnt; i++) {
      E value = createElement();
      value.readFromStreamParser(parser);
      mElements.add(value);
    }
  }
}
