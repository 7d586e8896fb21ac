/*
 * Carries the server's answer to an init request: locale formats and separators, session and lock
 * identifiers, server and database details, user permissions, folder attributes, roles and several
 * flags, but no content items. The server fills it through the setters. writeToStreamParser sends
 * every field after the base class data in one fixed sequence, and readFromStreamParser restores
 * them in exactly that sequence on the other side, so the two methods must be changed together.
 * Permission questions are answered by the embedded ResultMTextPermissions, which is serialised in
 * the middle of that field sequence.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.util.xml.DocTypeHandling;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
The response to a {init} request.<br>
It carries no content.
*/

public class
  TaskResultInit extends TaskResult
{
  /**
   * The three format objects travel as whole objects through writeObjectData, and the reader casts
   * them straight back to SimpleDateFormat and DecimalFormat.
   */
  protected SimpleDateFormat    mDateFormat;
  protected SimpleDateFormat    mTimeFormat;
  protected DecimalFormat       mDecimalFormat;
  protected char                mDecimalSeparator;
  protected String              mDefaultLanguage;
  protected char                mThousandsSeparator;
  protected boolean             mLeftSign;
  protected boolean             mSignPasswordChecked;
  /**
   * Server time in milliseconds as given to setServerTimeMillis; it is sent as a long with no
   * conversion.
   */
  protected long                mServerTime;
  protected String              mGUID;
  protected String              mLoginId;
  private Date                  mLastActivationTimestamp;
  private Date                  mLastUserUpdate;
  /**
   * May be null; writeToStreamParser sends null as ordinal 0, so after a round trip a null arrives
   * as the first DocTypeHandling constant.
   */
  private DocTypeHandling       mDocTypeHandling;
  private String                mChecksum;
  private boolean               mOfflineClient;

  protected String              mLockGUID;
  /**
   * Held as a mutable StringBuffer; getDefaultFolder returns this very instance, so a caller's
   * changes appear here and in the next serialisation.
   */
  protected StringBuffer        mDefaultFolder;

  
  
  public String
  getLoginId()
  {
    return mLoginId;
  }
 
  public void
  setLoginId(String loginId)
  {
    mLoginId = loginId;
  }
  

  /**
   * Final and created eagerly, so the permission getters below never meet null; getAttributes
   * hands out this same instance.
   */
  private final ResultMTextPermissions
                                mAttributes = new ResultMTextPermissions();

  
 /**
  * The anonymous subclass tells the list how to create an empty MUserStringAttribute, which a
  * generic list cannot do on its own because of type erasure; items are added through
  * addFolderAttribute and serialised by the list itself.
  */
 private final ParseableList<MUserStringAttribute>
                                mFolderAttributes
                                  = new ParseableList<MUserStringAttribute>()
                                    {
                                      public MUserStringAttribute
                                      createItemInstance()
                                      {
                                        return new MUserStringAttribute();
                                      }
                                    };

 protected String
 mServerVersion;
 
 private String
 mServerDatabaseGUID, mServerDatabaseName, mServerDatabaseDescription;
 
 /**
  * Stored as an int but exposed as a boolean: getActivateUncommited reports true only for values
  * above zero.
  */
 private int
 mActivateUncommitted;
 
 protected int
 mLanguageId;

 protected boolean
 mUseFavourites, mModifyFavourites;

 protected String
 mClientCachePassword;
 /**
  * Starts empty so addRole and getRoleCount work before any read; readFromStreamParser replaces
  * the whole list with the one read from the stream.
  */
 private List<String> mRoles= new ArrayList<String>();
 private int mUseActivationPackages;


  public
  TaskResultInit( String    sIdent )
  {
    super( sIdent );
  } // TaskResultInit

  
  /**
   * Always zero because the init answer has no content items, which matches getContent returning
   * null for any index.
   */
  public int
  getContentCount()
  {
    return 0;
  }
  
  public TaskResultContent
  getContent( int         iIdx )
  {
    return( null );
  }

  public SimpleDateFormat
  getDateFormat()
  {
    return( mDateFormat );
  }

  public void
  setDateFormat(
                          SimpleDateFormat             value
                          )
  {
    mDateFormat = value;
  }

  public SimpleDateFormat
  getTimeFormat()
  {
    return( mTimeFormat );
  }

  public void
  setTimeFormat(
                          SimpleDateFormat             value
                          )
  {
    mTimeFormat = value;
  }

  public DecimalFormat
  getDecimalFormat()
  {
    return( mDecimalFormat );
  }

  public void
  setDecimalFormat(
                          DecimalFormat                value
                          )
  {
    mDecimalFormat = value;
  }

  public char
  getDecimalSeparator()
  {
    return( mDecimalSeparator );
  }

  public void
  setDecimalSeparator(
                                  char      value
                                  )
  {
    mDecimalSeparator = value;
  }

  public String
  getDefaultLanguage()
  {
    return( mDefaultLanguage );
  }

  public void
  setDefaultLanguage(
                                String    value
                                )
  {
    mDefaultLanguage = value;
  }

  public char
  getThousandsSeparator()
  {
    return( mThousandsSeparator );
  }

  public void
  setThousandsSeparator(
                          char                value
                          )
  {
    mThousandsSeparator = value;
  }

  public boolean
  isLeftSign()
  {
    return( mLeftSign );
  }

  public void
  setLeftSign  ( boolean     leftSign )
  {
    mLeftSign = leftSign;
  }

  public boolean
  getSignPasswordChecked()
  {
    return( mSignPasswordChecked );
  }

  public void
  setSignPasswordChecked(
                                boolean    value
                                )
  {
    mSignPasswordChecked = value;
  }

  public long
  getServerTimeMillis()
  {
    return( mServerTime );
  }

  public void
  setServerTimeMillis( long  val )
  {
    mServerTime = val;
  }


  public String
  getGUID()
  {
    return( mGUID );
  }

  public void
  setGUID(
                                String    value
                                )
  {
    mGUID = value;
  }
  
  public String
  getLockGUID()
  {
    return( mLockGUID );
  }

  public void
  setLockGUID(
                                String    value
                                )
  {
    mLockGUID = value;
  }

  public StringBuffer
  getDefaultFolder()
  {
    return( mDefaultFolder );
  }

  public void
  setDefaultFolder(StringBuffer folder)
  {
    mDefaultFolder = folder;
  }

  /**
   * These three getters are shortcuts for isGranted with a fixed UserPermission.
   */
  public boolean
  getUseServerApi()
  {
    return( mAttributes.isGranted( UserPermission.USE_SERVER_API ) );
  }

 public boolean
 getUseClientApi()
 {
   return( mAttributes.isGranted( UserPermission.USE_CLIENT_API ) );
 }

 public boolean
 getUseControlCenter()
 {
   return( mAttributes.isGranted( UserPermission.USE_CONTROL_CENTER ) );
 }
 
 public boolean
 isGranted(UserPermission permission)
 {
   return(mAttributes.isGranted(permission));
 }
 
 public boolean
 isExplicitlySet(UserPermission permission)
 {
   return(mAttributes.isExplicitlySet(permission));
 }

 
public String
getServerVersion()
{
  return( mServerVersion );
}

public void
setServerVersion(String version)
{
  mServerVersion = version;
}

public int
getLanguage()
{
  return( mLanguageId );
}

public void
setLanguage(int  value)
{
  mLanguageId = value;
}

  public void
  writeToStreamParser(
                      StreamParser      parser
                      )
    throws StreamParserException
  {
    // Base class data goes first; the reading side also calls its super first, which keeps both
    // sides aligned.
    super.writeToStreamParser(parser);
    // From here on, every write has a read at the same position in readFromStreamParser; adding,
    // removing or reordering a field on one side only shifts every later value and corrupts the
    // rest of the message.
    parser.writeObjectData( mDateFormat, 21 );
    parser.writeObjectData( mTimeFormat, 21 );
    parser.writeObjectData( mDecimalFormat, 22 );

    parser.writeCharData( mDecimalSeparator );
    parser.writeStringData( mDefaultLanguage );
    parser.writeCharData( mThousandsSeparator );
    parser.writeBooleanData( mLeftSign );
    parser.writeBooleanData( mSignPasswordChecked );
    parser.writeLongData( mServerTime );
    parser.writeStringData( mGUID );
    parser.writeStringData( mLoginId );
    parser.writeStringData( mLockGUID );

    parser.writeObjectData( mDefaultFolder, 25 );

    // The permission set and the folder attribute list serialise themselves in place, so their own
    // formats become part of this sequence.
    mAttributes.writeToStreamParser(parser);
    parser.writeStringData(mServerVersion);
    
    // Uses writeInt rather than writeIntData, and the read side pairs it with readInt; the two
    // calls have to stay matched.
    parser.writeInt(mLanguageId);
    
    mFolderAttributes.writeToStreamParser(parser);

    parser.writeStringData(mServerDatabaseGUID);
    parser.writeStringData(mServerDatabaseName);
    parser.writeStringData(mServerDatabaseDescription);
    
    parser.writeIntData(mActivateUncommitted);
    
    parser.writeStringData(mClientCachePassword);
    parser.writeBooleanData(mUseFavourites);
    parser.writeBooleanData(mModifyFavourites);
    parser.writeArrayListData(mRoles);
    parser.writeObjectData(mLastActivationTimestamp, 23);
    parser.writeObjectData(mLastUserUpdate, 23);
    parser.writeIntData(mUseActivationPackages);
    // The enum is sent as its ordinal and null as 0, so reordering the DocTypeHandling constants
    // changes the meaning of values already written.
    parser.writeIntData(mDocTypeHandling == null? 0 : mDocTypeHandling.ordinal());
    parser.writeStringData(mChecksum);
    parser.writeBooleanData(mOfflineClient);
  }

  @Override
  public void
  readFromStreamParser(
                       StreamParser     parser
                       )
    throws StreamParserException
  {
    super.readFromStreamParser(parser);
    // Each cast relies on the writer having sent an object of exactly this type at this position;
    // a mismatch fails with ClassCastException.
    mDateFormat = (SimpleDateFormat)parser.readObjectData();
    mTimeFormat = (SimpleDateFormat)parser.readObjectData();
    mDecimalFormat = (DecimalFormat)parser.readObjectData();
    mDecimalSeparator = parser.readCharData();
    mDefaultLanguage = parser.readStringData();
    mThousandsSeparator = parser.readCharData();
    mLeftSign = parser.readBooleanData();
    mSignPasswordChecked = parser.readBooleanData();
    mServerTime = parser.readLongData();
    mGUID = parser.readStringData();
    mLoginId = parser.readStringData();
    mLockGUID = parser.readStringData();

    mDefaultFolder =  (StringBuffer)parser.readObjectData();

    
    mAttributes.readFromStreamParser(parser);
    mServerVersion = parser.readStringData();
    mLanguageId = parser.readInt();
    mFolderAttributes.readFromStreamParser(parser);
    mServerDatabaseGUID = parser.readStringData();
    mServerDatabaseName = parser.readStringData();
    mServerDatabaseDescription = parser.readStringData();
    mActivateUncommitted = parser.readIntData();
    mClientCachePassword = parser.readStringData();
    mUseFavourites = parser.readBooleanData();
    mModifyFavourites = parser.readBooleanData();
    // Replaces the list created at construction, so any roles added before reading are dropped.
    mRoles = parser.readArrayListData();
    mLastActivationTimestamp = (Date)parser.readObjectData();
    mLastUserUpdate = (Date)parser.readObjectData();
    mUseActivationPackages = parser.readIntData();
    // Ordinal lookup: a written 2 yields values()[2]; a value outside the enum's range throws
    // ArrayIndexOutOfBoundsException.
    mDocTypeHandling = DocTypeHandling.values()[parser.readIntData()];
    mChecksum = parser.readStringData();
    mOfflineClient = parser.readBooleanData();
  }

  public int
  getStreamParseableId()
  {
    return( 3010 );
  }

  public ResultMTextPermissions
  getAttributes()
  {
    return mAttributes;
  }

  
 public int
 getFolderAttributeCount()
 {
   return( mFolderAttributes.size() );
 }

 public MUserStringAttribute
 getFolderAttribute( int index )
 {
   return( mFolderAttributes.get( index ) );
 }

 public void
 addFolderAttribute(MUserStringAttribute value)
 {
   mFolderAttributes.add(value);
 }

public String
getServerDatabaseDescription()
{
  return mServerDatabaseDescription;
}

public void
setServerDatabaseDescription(String serverDatabaseDescription)
{
  mServerDatabaseDescription = serverDatabaseDescription;
}

public String
getServerDatabaseName()
{
  return mServerDatabaseName;
}

public void
setServerDatabaseName(String serverDatabaseName)
{
  mServerDatabaseName = serverDatabaseName;
}

public String
getServerDatabaseGUID()
{
  return mServerDatabaseGUID;
}

public void
setServerDatabaseGUID(String serverDatabaseGUID)
{
  mServerDatabaseGUID = serverDatabaseGUID;
}

public boolean
getActivateUncommited()
{
  // Example: 1 gives true, while 0 or a negative value gives false.
  return( mActivateUncommitted > 0 );
}

public void
setActivateUncommited(int activateUncommited)
{
  mActivateUncommitted = activateUncommited;
}

public String
getClientCachePassword()
{
  return( mClientCachePassword );
}

public void
setClientCachePassword(String clientCachePassword)
{
  mClientCachePassword = clientCachePassword;
}

public boolean
getModifyFavourites()
{
  return mModifyFavourites;
}

public void
setModifyFavourites(boolean  value)
{
  mModifyFavourites = value;
}

public boolean
getUseFavourites()
{
  return mUseFavourites;
}

public void
setUseFavourites(boolean value)
{
  mUseFavourites = value;
}

public void
addRole(String role)
{
  mRoles.add(role);
}

public int
getRoleCount()
{
  return mRoles.size();
}

public String
getRole(int index)
{
  return mRoles.get(index);
}

public String[]
getRolesArray()
{
  // Returns a new array sized to the list, so changes to the array do not affect the stored roles.
  return mRoles.toArray(new String[mRoles.size()]);
}

public void
setRoles(String[] roles)
{
  // Clears before copying, so the call replaces the roles rather than adding to them; a null array
  // throws NullPointerException in the loop after the list is already cleared.
  mRoles.clear();
  for (String r : roles)
  {
    mRoles.add(r);
  }
}

public Date
getLastActivationTimestamp()
{
  return mLastActivationTimestamp;
}

public void
setLastActivationTimestamp(Date lastActivationTimestamp)
{
  mLastActivationTimestamp = lastActivationTimestamp;
}

public Date
getLastUserUpdate()
{
  return mLastUserUpdate;
}

public void
setLastUserUpdate(Date lastUserUpdate)
{
  mLastUserUpdate = lastUserUpdate;
}

public void
setUseActivationPackages(int useActivationPackages)
{
  mUseActivationPackages = useActivationPackages;
}

public boolean
useActivationPackages()
{
  // Same int-to-boolean rule as getActivateUncommited: only values above zero count as enabled.
  return mUseActivationPackages > 0;
}

public DocTypeHandling
getDocTypeHandling()
{
  return mDocTypeHandling;
}

public void
setDocTypeHandling(DocTypeHandling docTypeHandling)
{
  mDocTypeHandling = docTypeHandling;
}

public String
getChecksum()
{
  return mChecksum;
}

public void
setChecksum(String checksum)
{
  mChecksum = checksum;
}

public boolean
isOfflineClient()
{
  return mOfflineClient;
}

public void
setOfflineClient(boolean offlineClient)
{
  mOfflineClient = offlineClient;
}


} // TaskResultInit
