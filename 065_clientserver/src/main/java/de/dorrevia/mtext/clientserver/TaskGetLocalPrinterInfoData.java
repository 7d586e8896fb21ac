package de.dorrevia.mtext.clientserver;

/**
 * Implementation of the socket-based communication class for tasks requesting
 * local printer information.
 */
public class TaskGetLocalPrinterInfoData extends MTextTaskData {

	/**
	 * The system name of the printer
	 */
	private String mPrinterName;
	
	/**
	 * Initializes a new object
	 */
	public TaskGetLocalPrinterInfoData() {
		// The task id goes to the superclass; the printer name is the only added field.
		super(94);
	}

	/**
	 * @return the stream parseable id of this class
	 * @see MTextTaskData#getStreamParseableId()
	 */
	public int getStreamParseableId() {
		return 2047;
	}

	/**
	 * Serializes this object
	 * 
	 * @param parser stream parser to use
	 * @throws StreamParserException thrown if an error occurs while writing
	 */
	public void writeToStreamParser(StreamParser parser)
					throws StreamParserException
	{
		super.writeToStreamParser(parser);
		// It is written as it is, including when it is null if no name was set.
		parser.writeStringData(mPrinterName);
	}

	/**
	 * Deserializes this object
	 * 
	 * @param parser stream parser to use
	 * @throws StreamParserException thrown if an error occurs while reading
	 */
	public void readFromStreamParser(StreamParser parser)
					throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mPrinterName = parser.readStringData();
	}

	/**
	 * @return {@link #mPrinterName}
	 */
	public String getPrinterName() {
		return mPrinterName;
	}

	/**
	 * @param printerName {@link #mPrinterName}
	 */
	public void setPrinterName(String printerName) {
		mPrinterName = printerName;
	}
	
}
