package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.clientserver.CommErrorInfo;
import de.dorrevia.mtext.clientserver.RequestDataWriter;
import de.dorrevia.mtext.clientserver.StrReader;
import de.dorrevia.mtext.clientserver.StrWriter;
import de.dorrevia.mtext.clientserver.TaskResultSetReader;

/**
 * <code>RWSet</code> holds sets of readers and writers.
 * <p>
 * The following types can be used:
 * <ul>
 *   <li> <code>RW_NO_READER, </code> </li>
 *   <li> <code>RW_NO_WRITER, </code> </li>
 *   <li> <code>RW_STR_READER, </code> </li>
 *   <li> <code>RW_STR_WRITER </code> </li>
 * </ul>
 * 
 */
public class RWSet
{
	/**
	 * Both "none" types are 0; only 7 and 8 build a reader or writer, and all other values are
	 * rejected.
	 */
	public static final int RW_NO_READER  = 0;
	public static final int RW_NO_WRITER  = 0;
	public static final int RW_STR_READER = 7;
	public static final int RW_STR_WRITER = 8;
	
	protected TaskResultSetReader m_Reader;
	protected RequestDataWriter m_Writer;
	protected int m_ReaderType;
	protected int m_WriterType;
	/**
	 * Passed as the position in the CommErrorInfo thrown for unsupported types.
	 */
	int m_ReadPos = 0;
	
	/**
	 * Gets reader of this <code>RWset</code>.
	 * @return The reader stored in this <code>RWset</code>-object
	 * or null if RW_NO_READER.
	 */
	public TaskResultSetReader getReader()
	{
		return m_Reader;
	}

	/**
	 * Gets writer of this <code>RWset</code>.
	 * @return The writer stored in this <code>RWset</code>-object or
	 * null if RW_NO_WRITER.
	 */
	public RequestDataWriter getWriter()
	{
		return m_Writer;
	}

	/**
	 * Compares two given Byte-Arrays.
	 * @param buf1
	 *            first byte array
	 * @param buf2
	 *            second byte array
	 * @param length
	 *            The length, which should be compared
	 * @return "false" if the lengthend first characters are equal
	 *         "true" otherwise
	 */
	boolean memcmp(byte[] buf1, byte[] buf2, int length)
	{   
		// Returns true at the first differing byte and false when the first length bytes match;
		// both arrays need at least length bytes.
		for (int i = 0; i < length; i++)
		{
			if (buf1[i] != buf2[i])
				return true;
		}
		return false;
	}
	
	/**
	 * Sets given reader according to given readerID.
	 * @param readerID The readerID-id. The reader has to be one of the following:
	 * <ul>
	 *   <li> <code>RW_NO_READER: </code>
	 *          The reader will be set to null.
	 *        </li>
	 *   <li> <code>RW_STR_READER: </code>
	 * 		A <code>StrReader</code>-object will be created and set as reader.
	 *        </li>
	 * </ul> 
	 * @throws CommErrorInfo Thrown if the given readerID is not supported.
	 */
	public void setReader(int readerID) throws CommErrorInfo
	{
		// Each call creates a new StrReader; an unsupported ID throws before anything is changed.
		if (readerID == RW_NO_READER)
			m_Reader = null;
		else if (readerID == RW_STR_READER)
		{
			m_Reader = new StrReader();
			m_ReaderType = readerID;
		}
		else
			throw new CommErrorInfo(1000, 4, m_ReadPos);
	}

	/**
	 * Sets given writer according to given writerID.
	 * @param writerID The writerID-id. The writer has to be one of the following:
	 * <ul>
	 *   <li> <code>RW_NO_WRITER: </code>
	 *          The writer will be set to null.
	 *        </li>
	 *   <li> <code>RW_STR_WRITER: </code>
	 * 		A <code>StrWriter</code>-object will be created and set as writer.
	 *        </li>
	 * </ul> 
	 * @throws CommErrorInfo Thrown if the given writerID is not supported.
	 */
	public void setWriter(int writerID) throws CommErrorInfo
	{
		// Each call creates a new StrWriter; an unsupported ID throws before anything is changed.
		if (writerID == RW_NO_WRITER)
			m_Writer = null;
		else if (writerID == RW_STR_WRITER)
		{
			m_Writer = new StrWriter();
				m_WriterType = writerID;
		}
		else
			throw new CommErrorInfo(1000, 4, m_ReadPos);
	}

	/**
	 * Gets ID of the reader-format of this <code>RWSet</code>-object.
	 * @return The reader-ID specified in <code>RWSet</code>.
	 */
	public int getReaderType()
	{
		return m_ReaderType;
	}

	/**
	 * Gets ID of the writer-format of this <code>RWSet</code>-object.
	 * @return The writer-type specified in RWSet.
	 */
	public int getWriterType()
	{
		return m_WriterType;
	}
}
