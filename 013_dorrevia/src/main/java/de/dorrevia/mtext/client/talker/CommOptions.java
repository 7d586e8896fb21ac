package de.dorrevia.mtext.client.talker;

import de.dorrevia.mtext.clientserver.RequestDataWriter;
import de.dorrevia.mtext.clientserver.TaskResultSetReader;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.Options;

import java.util.Map;
import java.util.Properties;

/** Holds the client/server communication options. */
public class CommOptions extends Options
{
  // Property name constants.
  private static final String PROPERTY_PREFIX = "communication.";
  private static final String SECTION_COMMUNICATION = "Communication";
  
  /** No client/server communication. */
  public static final int COMMTYPE_NONE = 0;

  /** Client/server communication via REST. */
  public static final int COMMTYPE_REST = 5;
  
  /** Client/server communication via resource adapter. */
  public static final int COMMTYPE_RA = 6;
  
  /** Property names that are common for most client servers. */
  public static final String PROPERTY_NAME_COMMTYPE = "CommType";
  public static final String PROPERTY_NAME_ID = "ID";
  public static final String PROPERTY_NAME_WRITERTYPE = "WriterType";
  public static final String PROPERTY_NAME_READERTYPE = "ReaderType";

  /** Reader/writer set holding the reader and writer of the communication channel. */
  protected RWSet mRWSet;
  
  /** Options for the used talker factory. */
  protected Options mTalkerOptions;
  
  /** The type of server this options are for. */
  protected ServerType mServerType;

  /** Communication type (e.g. REST, resource adapter). */
  protected int mCommType;

  /** The ID of the client. */
  protected int mId;

  /** What default client talker should be used. If set, no auto detection is done. */
  private DefaultConfiguration mDefaultConfig = DefaultConfiguration.NONE;
  
  /** True, when client communication type already has been detected. */
  private boolean mDefaultCommTypeDetected;
  
  /**
   * Constructor for Options.
   * @param serverType The type of server this CommOptions is for.
   * @param prefix Prefix string for property names.
   */
  public CommOptions(ServerType serverType, String prefix) {
    // The public constructor fixes the channel to COMMTYPE_REST, with reader type 7 and writer
    // type 8.
    this(serverType, prefix, COMMTYPE_REST, 7, 8);
  }

  /**
   * Constructor for Options.
   * @param serverType The type of server this CommOptions is for.
   * @param COMMNAME_PREFIX Prefix string for property names.
   * @param aCommType Type of communication channel.
   * @param aReaderType Reader type ID.
   * @param aWriterType Writer type ID.
   */
  private CommOptions(ServerType serverType, String COMMNAME_PREFIX, int aCommType, int aReaderType, int aWriterType)
  {
    super(COMMNAME_PREFIX + PROPERTY_PREFIX);
    mServerType = serverType;
    init(aCommType, aReaderType, aWriterType);
  } // Constructor.

  /** Defines the default way how client talkers are selected. */
  public void setDefaultConfig(DefaultConfiguration defaultConfig) {
    mDefaultConfig = defaultConfig;
  }
  
  /** Initialize options. */
  private void init(int aCommType, int aReaderType, int aWriterType)
  {
    mId = 0;
    mTalkerOptions = null;

    mRWSet = new RWSet();
      
    mCommType = aCommType;
    setReaderType(aReaderType);
    setWriterType(aWriterType);
  }

  
  /**
   * Runs only once per instance. Later calls keep the type chosen on the first call, even if they
   * pass different properties.
   */
  private void detectDefaultCommType(Properties prop) {
    if (!mDefaultCommTypeDetected) {
      int detectedCommType = mCommType;
  
      // An explicit default configuration skips auto detection entirely. For example, JEE always
      // yields COMMTYPE_RA, whatever the properties contain.
      switch (mDefaultConfig) {
        case JEE:
          detectedCommType = COMMTYPE_RA;
          break;
        case REST:
          detectedCommType = COMMTYPE_REST;
          break;
        default:
          detectedCommType = detectDefaultCommTypeFromProperties(prop);
          break;
      }
      mCommType = detectedCommType;
      mDefaultCommTypeDetected = true;
    }
  }


  /**
   * The first pass asks every factory whose talker options are non-null whether it fits these
   * properties. The second pass takes the first factory reporting itself preferred. The result for
   * the second pass depends on the iteration order of the registry map.
   */
  private int detectDefaultCommTypeFromProperties(Properties prop) {
    for (Map.Entry<Integer,ClientTalkerFactory> entry : ClientTalkerRegistry.getInstance().getFactories().entrySet()) {
      TalkerOptions talkerOptions =  entry.getValue().createTalkerOptions(mServerType);
      if (talkerOptions != null) {
        // The parent is set before isPreferredFor, so the throwaway options can resolve values
        // through this instance.
        talkerOptions.setParent(this);
        if (talkerOptions.isPreferredFor(prop))
          return entry.getKey(); 
      }
    }

    for (Map.Entry<Integer,ClientTalkerFactory> entry : ClientTalkerRegistry.getInstance().getFactories().entrySet()) {
      if (entry.getValue().isPreferred()) {
        return entry.getKey(); 
      }
    }

    // Do nothing by default.
    return mCommType;
  }


  /**
   * Detection runs before the properties are read, so an explicit CommType property always
   * overrides the detected type. oldCommType is taken after detection, so the talker options are
   * rebuilt only when the property changes the type or none exist yet. The first call always
   * builds them, because mTalkerOptions starts null.
   */
  protected void setLocalFromProperties(Properties prop) {
    detectDefaultCommType(prop);
    
    int oldCommType = mCommType;
    
    if (prop != null) {
      String prefix = getPropertyPrefix();
      // Each current value is passed as the fallback for a missing property.
      mCommType = getIntValue(getProperty(prop, prefix+PROPERTY_NAME_COMMTYPE), mCommType);
      setID(getIntValue(getProperty(prop, prefix+PROPERTY_NAME_ID), mId));
      setReaderType(getIntValue(getProperty(prop, prefix+PROPERTY_NAME_READERTYPE), getReaderType()));
      setWriterType(getIntValue(getProperty(prop, prefix+PROPERTY_NAME_WRITERTYPE), getWriterType()));
    }

    // Replaces mTalkerOptions only when the factory yields options. A factory that returns null,
    // or an unregistered type, leaves the previous options (possibly null) in place.
    if ((oldCommType != mCommType) || (mTalkerOptions == null)) {
      Options opt = null;
      ClientTalkerFactory clientTalkerFactory = ClientTalkerRegistry.getInstance().get(getCommType());
      if (clientTalkerFactory != null) {
        opt = clientTalkerFactory.createTalkerOptions(mServerType);
      }
      if (opt != null) {
        addSubOptions(opt);
        mTalkerOptions = opt;
      }
    }
  } // setLocalFromProperties.

  /** Returns the ID of the needed client talker. */
  public int getCommType()
  {
    return mCommType;
  }

  /** Returns ID of client. */
  public int getID()
  {
    return mId;
  }

  /** Returns the task result set reader. Caution: No duplicate of reader is created. */
  public TaskResultSetReader getReader()
  {
    return mRWSet.getReader();
  }

  /** Returns the request data writer. Caution: No duplicate of writer is created. */
  public RequestDataWriter getWriter()
  {
    return mRWSet.getWriter();
  }

  /** Returns the options of the talker factory. */
  public Options getTalkerOptions()
  {
    return mTalkerOptions;
  }
  
  /** Returns the writer type ID of the current writer. */
  private int getWriterType() {return mRWSet.getWriterType(); }
  
  /** Returns the reader type ID of the current reader. */
  private int getReaderType() {return mRWSet.getReaderType(); }
  
  /** Set the ID of the client. */
  public void setID(int val)
  {
    mId = val;
  }

  /** Set the reader type ID of the reader. */
  private void setReaderType(int val) {
    // An invalid type is only logged. Construction and property loading continue.
    try {
      mRWSet.setReader(val);
    }
    catch (Exception e) {
      Debug.message("Invalid reader type.", 2);
    }
  } // setReaderType.

  /** Set the writer type ID of the writer. */
  private void setWriterType(int val) {
    try {
      mRWSet.setWriter(val);
    }
    catch (Exception e) {
      Debug.message("Invalid writer type.", 2);
    }
  } // setWriterType.
  
  @Override
  public void cleanup()
  {
    if (mTalkerOptions != null) {
      mTalkerOptions.cleanup();
      mTalkerOptions = null;
    }
    // After cleanup, getReader and getWriter must not be called, because mRWSet is null. toString
    // checks for this case.
    mRWSet = null;
  } // cleanup.

  @Override
  public String toString(String rootPath)
  {
    StringBuffer result = new StringBuffer();
    String path = rootPath + "." + SECTION_COMMUNICATION;
    prop2String(result, path, PROPERTY_NAME_COMMTYPE, String.valueOf(mCommType));
    prop2String(result, path, PROPERTY_NAME_ID, String.valueOf(mId));
    if (mRWSet != null) {
      prop2String(result, path, PROPERTY_NAME_READERTYPE, String.valueOf(mRWSet.getReaderType()));
      prop2String(result, path, PROPERTY_NAME_WRITERTYPE, String.valueOf(mRWSet.getWriterType()));
    }
    if (mTalkerOptions != null)
      result.append(mTalkerOptions.toString(path));
    return result.toString();
  }
  
  public ServerType getServerType() {
    return mServerType;
  }
  
} // class CommOptions.
