/*
 * Holds a list of TaskResultResourceVersion entries and sends it in compressed form. The stream
 * methods write the base TaskResult fields normally and then hand over to a ParsingCompressor that
 * is built around this object. This class implements Compressable through writeContentToStream and
 * readContentFromStream, which serialize the list as a plain ArrayList through a temporary
 * StreamParser on the given stream.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.InputStream;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This contains a list of resource versions, transferred in compressed form
 */
public class TaskResultResourceVersionList extends TaskResult implements Compressable
{
	/**
	 * Transient, so Java serialization does not carry it; it is set only in the constructor.
	 */
	transient ParsingCompressor mParsingCompressor = null;

	/**
	 * Raw list; getVersion casts each element to TaskResultResourceVersion, so only such objects
	 * should be added.
	 */
	protected ArrayList mVersions = new ArrayList();

	// Fixes the fields for Java serialization
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("mVersions",        ArrayList.class), };


	public TaskResultResourceVersionList(String ident)
	{
		super(ident);
		mParsingCompressor = new ParsingCompressor(this);
	}

	public int getCount() { return mVersions.size(); }
	public TaskResultResourceVersion getVersion(int index) { return (TaskResultResourceVersion) mVersions.get(index); }
	public void addVersion(TaskResultResourceVersion value) { mVersions.add(value); }
	
	public void writeContentToStream(OutputStream out, Object callerData)
		throws StreamParserException
	{
	   StreamParser tmpParser = new StreamParser(out);
	   try
	   {
	      // Errors are logged at level 2 and rethrown, so the caller still sees the failure.
	      tmpParser.writeArrayListData(mVersions);
	   } catch (StreamParserException ex)
	   {
	      Debug.reportException("Error getting uncompressed content.",ex,2);
	      throw ex;
	   }
	}

	public void readContentFromStream(InputStream stream, Object callerData)
		throws StreamParserException
	{
      StreamParser tmpParser = new StreamParser(stream);
      try 
      {
         // Replaces the whole list rather than appending, so earlier entries are dropped.
         mVersions = tmpParser.readArrayListData();
      } catch (StreamParserException ex)
      {
         Debug.reportException("Error getting uncompressed content.",ex,2);
         throw ex;
      }
	}

	/**
	 * Implement the method from StreamParseable
	 */
	public void readFromStreamParser(StreamParser parser) throws StreamParserException
	{
	   super.readFromStreamParser(parser);
		// The superclass fields are read uncompressed first; only the version list goes through
		// the compressor, with no caller data.
		mParsingCompressor.readFromStreamParser(parser, null);
	}

	/**
	 * Implement the method from StreamParseable
	 */
	public void writeToStreamParser(StreamParser parser) throws StreamParserException
	{
	   super.writeToStreamParser(parser);
		mParsingCompressor.writeToStreamParser(parser, null);
	}

	/**
	 * Implement the method from StreamParseable
	 * @return the unique instance number
	 */
	public int getStreamParseableId()
	{
		return 3057;
	}

}
