package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.clientserver.RequestDataWriter;
import de.dorrevia.mtext.clientserver.TaskResultSetReader;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;

import java.util.Map;
import java.util.Properties;

/**
 * <code>CommOptions</code> holds the settings for a communication to an MText server.
 * <p>
 * The settings can be read from properties or, for the ID, be set in code via <code>setID()</code>.
 * They can be queried with the methods <code>getCommType()</code>, <code>getID()</code>, <code>getReader()</code> and 
 * <code>getWriter()</code>.
 * <p>
 * Additionally the {@code getTalkerOptions()} method allows access to options that are specific to the MText communication talker type
 * (e.g. REST communication or JEE communication).
 * <p>
 * Objects of this class could be used as <code>ClientCommunicationFactory</code> input parameters when a valid
 * communication is wanted.
 * <p>
 * The settings valid for communication wide applications and their possible values are summarized in the following table:
 * 
 * <table border="1">
 * <tr> <th>Property-name </th>   <th> Get-methods </th> <th> Allowed values </th> </tr>
 * <tr> <td> <code> CommType </code> </td>    <td> <code> getCommType() </code> </td> <td> <code> COMMTYPE_REST (default) </code> </td> </tr>
 * <tr> <td> <code> ID </code> </td> 		  <td> <code> getID() </code> </td> <td> <code> &gt;=0 (default: 0) </code> </td> </tr>
 * <tr> <td> <code> ReaderType </code> </td> 	  <td> <code> getReader() </code> </td> <td> <code> RW_STR_READER (default) </code> </td> </tr>
 * <tr> <td> <code> WriterType </code> </td> 	  <td> <code> getWriter() </code> </td> <td> <code> RW_STR_WRITER (default) </code> </td> </tr>
 * </table>
 */
public class CommOptions extends Options {

	/** no communication */
	public static final int COMMTYPE_NONE = 0;
	/** REST communication */
	public static final int COMMTYPE_REST = 5;
	/** JEE communication supporting regular authentication via resource adapter. */
	public static final int COMMTYPE_RA = 6;

	/** property name <code>CommType</code> */
	public static final String PROPERTY_NAME_COMMTYPE = "CommType";
	/** property name <code>ID</code> */
	public static final String PROPERTY_NAME_ID = "ID";
	/** property name <code>WriterType</code> */
	public static final String PROPERTY_NAME_WRITERTYPE = "WriterType";
	/** property name <code>ReaderType</code> */
	public static final String PROPERTY_NAME_READERTYPE = "ReaderType";

	/**
	 * The server type targeted by this communication; it is passed on to the created talker options.
	 */
	protected ServerType mServerType;
	/** The configured communication ID */
	protected int mId;
	/** The comm reader/writer types holding the currently set reader and writer objects */
	protected RWSet mRWSet;
	/** The general talker options holding all the properties and values specific to the used talker */
	protected Options mTalkerOptions;
	/** The CommType to be used when creating the mTalker instance */
	protected int mCommType;

	/**
	 * The current default configuration for detecting the preferred communication type from the environment.
	 */
	private DefaultConfiguration mDefaultConfig = DefaultConfiguration.NONE;
	/**
	 * Set once detection has run, so the default CommType is detected at most once per instance;
	 * setDefaultConfig after the first setLocalFromProperties has no effect.
	 */
	private boolean mDefaultCommTypeDetected;

	private static final String PROPERTY_PREFIX = "communication.";
	private static final String SECTION_COMMUNICATION = "Communication";

	/**
	 * Create a new CommOptions object with REST as the default commType and the string reader and writer.
	 * @param serverType the server type of the targeted server
	 * @param COMMNAME_PREFIX the prefix put in front of the communication property prefix
	 */
	public CommOptions(ServerType serverType, String COMMNAME_PREFIX)
	{
		this(serverType, COMMNAME_PREFIX, COMMTYPE_REST, RWSet.RW_STR_READER, RWSet.RW_STR_WRITER);
	}

	private CommOptions(ServerType serverType, String COMMNAME_PREFIX , int aCommType, int aReaderType, int aWriterType) {
		// The property prefix is COMMNAME_PREFIX followed by "communication.", e.g. "client."
		// gives "client.communication.".
		super(COMMNAME_PREFIX+PROPERTY_PREFIX);
		init(serverType, aCommType, aReaderType, aWriterType);
	}

	public void setDefaultConfig(DefaultConfiguration config) {
		mDefaultConfig = config;
	}

	/**
	 * Initialize the CommOptions with defaults and no talker.
	 * @param aCommType the default CommType
	 */
	private void init(ServerType serverType, int aCommType, int aReaderType, int aWriterType)
	{
		mServerType = serverType;
		// An Id of 0 lets ClientCommunicationFactory assign one on connect.
		mId = 0;
		mTalkerOptions = null;
		mRWSet = new RWSet();
		mCommType = aCommType;
		setReaderType(aReaderType);
		setWriterType(aWriterType);
	}

	private void detectDefaultCommType(Properties props) {

		if (!mDefaultCommTypeDetected) {
			int detectedCommType = mCommType;
			// JEE and REST fix the type; NONE asks the registered factories.
			switch (mDefaultConfig) {
			case JEE:
				detectedCommType = COMMTYPE_RA;
				break;
			case REST:
				detectedCommType = COMMTYPE_REST;
				break;
			default:
				detectedCommType = detectDefaultCommTypeFromProperties(props);
			}
			mCommType = detectedCommType;
			mDefaultCommTypeDetected = true;
		}
	}

	private int detectDefaultCommTypeFromProperties(Properties props) {
		// first ask the talker options of each known factory whether they are preferred for the given properties
		for (Map.Entry<Integer,ClientTalkerFactory> talkerFactoryEntry : ClientTalkerRegistry.getInstance().getFactories().entrySet()) {
			ClientTalkerFactory talkerFactory = talkerFactoryEntry.getValue();
			TalkerOptions talkerOptions = talkerFactory.createTalkerOptions(mServerType);
			if (talkerOptions != null) {
				// set this as parent to have prefix and Properties
				talkerOptions.setParent(this);
				if (talkerOptions.isPreferredFor(props)) {
					return talkerFactoryEntry.getKey();
				}
			}
		}
		// then test via factories generally

		for (Map.Entry<Integer,ClientTalkerFactory> talkerFactoryEntry : ClientTalkerRegistry.getInstance().getFactories().entrySet()) {
			ClientTalkerFactory factory = talkerFactoryEntry.getValue();
			if (factory.isPreferred()) {
				return talkerFactoryEntry.getKey();
			}
		}
		// No preference found: keep the current type, COMMTYPE_REST (5) unless changed.
		return mCommType;
	}

	/**
	 * Sets the values from the given <code>Properties</code>-object to the <code>Options</code>.
	 * @param props the Properties to be used for configuring the CommOptions
	 */
	protected void setLocalFromProperties(Properties props)
	{
		// Detection runs before the properties are read, so an explicit CommType property still
		// overrides it.
		detectDefaultCommType(props);
		String value;
		// Taken after detection, so only a CommType from the properties counts as a change below.
		int oldCommType = mCommType;

		if(props!=null)
		{
			String prefix = getPropertyPrefix();
			value = getProperty(props,prefix+PROPERTY_NAME_COMMTYPE);
			// Each value is read with the current setting passed as fallback.
			mCommType = getIntValue(value, mCommType);
			value = getProperty(props,prefix+PROPERTY_NAME_ID);
			setID(getIntValue(value, mId));
			value = getProperty(props,prefix+PROPERTY_NAME_READERTYPE);
			setReaderType(getIntValue(value, getReaderType()));
			value = getProperty(props,prefix+PROPERTY_NAME_WRITERTYPE);
			setWriterType(getIntValue(value, getWriterType()));
		}
		// Talker options are created on the first call and replaced when the CommType changed; if
		// no factory is registered or it returns null, the previous talker options stay.
		if (oldCommType != mCommType || mTalkerOptions == null)
		{
			// if new talker can create talkerOptions, replace them
			TalkerOptions opt = null;
			ClientTalkerFactory factory = ClientTalkerRegistry.getInstance().get(getCommType());
			if (factory != null)
			{
				opt = factory.createTalkerOptions(mServerType);
			}
			// if new TalkerOptions have been created, add them
			if (opt != null) {
				addSubOptions(opt);
				mTalkerOptions = opt;
			}
		}

	}

	/**
	 * Gets the commType-property, which selects the talker used for the communication.
	 * As default, {@code COMMTYPE_REST} is used.
	 * @return Returns the commType parameter.
	 */
	public int getCommType()
	{
		return mCommType;
	}

	/**
	 * Gets the "id" parameter of the current <code>CommOptions</code>.
	 * The id has to be unique for every instance of <code>Options</code>.
	 * @return Returns the id parameter.
	 */
	public int getID() {
		return mId;
	}

	/**
	 * Gets the <code>TaskResultSetReader</code> of the <code>RWSet</code> referred by this <code>CommOptions</code>.
	 * @return Returns the reader used for reading from a stream.
	 */
	public TaskResultSetReader getReader() {
		return mRWSet.getReader();
	}

	/**
	 * Gets the <code>RequestDataWriter</code> of the <code>RWSet</code> referred by this <code>CommOptions</code>.
	 * @return Returns the writer used for writing to a stream.
	 */
	public RequestDataWriter getWriter() {
		return mRWSet.getWriter();
	}


	/**
	 * Returns the TalkerOptions.
	 * Do not use the type of the returned Options object - use the commType-parameter instead.
	 * @return the TalkerOptions or NULL, if no TalkerOptions are needed.
	 */
	public Options getTalkerOptions()
	{
		return mTalkerOptions;
	}


	/**
	 * @return this options writerType value
	 */
	private int getWriterType() {
		return mRWSet.getWriterType();
	}

	/**
	 * @return this options readerType value
	 */
	private int getReaderType() {
		return mRWSet.getReaderType();
	}

	// ********************* Setters for internal options ****************
	/**
	 * Sets the "id" parameter of the current <code>CommOptions</code>.
	 * @param val The new value for the id parameter.
	 */
	public void setID(int val) {
		mId = val;
	}

	/**
	 * Sets the "readerType" parameter and creates a new reader for this method call.
	 * An invalid type is only logged.
	 * @param val The new value for the readerType parameter.
	 */
	private void setReaderType(int val) {
		// setReader throws before assigning, so an unsupported type keeps the previous reader.
		try {
			mRWSet.setReader(val);
		} catch(Exception e) {
			Debug.message("Invalid reader type.", 2);
		}
	}

	/**
	 * Sets the "writerType" parameter and creates a new writer for this method call.
	 * An invalid type is only logged.
	 * @param val The new value for the writerType parameter.
	 */
	private void setWriterType(int val) {
		// The same holds for the writer: an unsupported type keeps the previous writer.
		try {
			mRWSet.setWriter(val);
		} catch(Exception e) {
			Debug.message("Invalid writer type.", 2);
		}
	}

    /**
     * This method is called when the object is not needed anymore. All resources must be released.
     */
	@Override
	public void cleanup()
	{
		if (mTalkerOptions != null)
		{
			mTalkerOptions.cleanup();
			mTalkerOptions = null;
		}
		// After cleanup, getReader, getWriter and the type getters fail with a
		// NullPointerException; toString checks for this.
		mRWSet = null;
	}

    /**
	 * Return a string representation of this CommOptions and
	 * all suboptions based on the given root path.
     */
	@Override
	public String toString(String rootPath)
	{
		StringBuffer result = new StringBuffer();
		// Keys are grouped below rootPath plus ".Communication", e.g. "root" gives
		// "root.Communication".
		String path = rootPath+".Communication";
		prop2String(result,path,PROPERTY_NAME_COMMTYPE,String.valueOf(mCommType));
		prop2String(result,path,PROPERTY_NAME_ID,String.valueOf(mId));
		if (mRWSet != null)
		{
			prop2String(result,path,PROPERTY_NAME_READERTYPE,String.valueOf(mRWSet.getReaderType()));
			prop2String(result,path,PROPERTY_NAME_WRITERTYPE,String.valueOf(mRWSet.getWriterType()));
		}
		if (mTalkerOptions != null)
		{
			result.append(mTalkerOptions.toString(path));
		}
		return result.toString();
	}

	public ServerType getServerType() {
		return mServerType;
	}

}
