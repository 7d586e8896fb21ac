package de.dorrevia.mtext.util.regressiontool;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

@SuppressFBWarnings("SECPTI")
public class Configuration
{
  /**
   * SimpleDateFormat pattern for the regression-tool-date element: four-digit year, 24-hour clock,
   * a literal T and no zone, so the value is read in the default time zone.
   */
  public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  /**
   * Placeholders are filled by RegressionToolUtils.formatPath, which lowercases each key before
   * lookup, so ${testCase} matches the "testcase" value.
   */
  public static final String DEFAULT_PATH_FORMAT = "${destination}/${project}/${templatefolder}/${template}_${testCase}.${extension}";  
  /**
   * The parser passes this default through localizePathFormat, so the ReferenceDocuments folder
   * name can be replaced by the resource bundle.
   */
  public static final String DEFAULT_REFERENCES_PATH_FORMAT = "${project}/ReferenceDocuments/${destination}/${templatefolder}/${template}_${testCase}.${extension}";   
  
  
  private final Path mWorkspace;
  private final Path mResults;
  private final Path mExport;
  private final Path mReference;
  /**
   * The array given to the constructor is stored, not copied, so later changes to it show up here.
   */
  private String[] mDestinations;
  private final String mCompareServerURL;
  private final Properties mCompareServerProperties;
  private final boolean mMtextSSOLogin;
  private final String mMtextPassword;
  private final String mMtextUsername;
  private Date mFixedDate;
  private final Charset mDatasourceCharset;
  private final String mResultUrlPrefix;
  private String mPathFormat;
  private String mReferencesPathFormat;
  
  
  /**
   * Values are taken as given, with no validation. Only a null properties object is replaced.
   */
  protected Configuration(Path workspace, Path results, Path export, Path reference, String[] destinations, String compareServerURL, Properties compareServerProperties, boolean ssoLogin, String mtextPassword, String mtextUsername, Date fixedDate, Charset datasourceCharset, String resultUrlPrefix, String pathFormat, String referencesPathFormat)
  {
    mWorkspace = workspace;
    mResults = results;
    mExport = export;
    mReference = reference;
    mDestinations = destinations;
    mCompareServerURL = compareServerURL;
    // An empty Properties takes the place of null, so getCompareServerProperties never returns
    // null.
    mCompareServerProperties = compareServerProperties == null ? new Properties() : compareServerProperties;
    mMtextSSOLogin = ssoLogin;
    mMtextPassword = mtextPassword;
    mMtextUsername = mtextUsername;
    mFixedDate = fixedDate;
    mDatasourceCharset = datasourceCharset;
    mResultUrlPrefix = resultUrlPrefix;
    mPathFormat = pathFormat;
    mReferencesPathFormat = referencesPathFormat;
  }
  
  
  public static Builder builder()
  {
    return new Builder();
  }
  
  /**
   * Builder for configuration objects.
   * 
   *
   */
  public static class Builder
  {    
    /**
     * Every field starts as null or false. The parser fills only fields that are still null, so
     * anything set on the builder before parsing takes precedence over the configuration file.
     */
    private Path mWorkspace;
    private Path mResults;
    private Path mExport;
    private Path mReference;
    private String[] mDestinations;
    private String mCompareServerURL;
    private Properties mCompareServerProperties;
    private boolean mMtextSSOLogin;
    private String mMtextPassword;
    private String mMtextUsername;
    private Date mFixedDate;
    private Charset mDatasourceCharset;
    private String mResultUrlPrefix;
    private String mPathFormat;
    private String mReferencesPathFormat;
    
    
    /**
     * Builds the configuration object.
     * 
     * @return The configuration.
     */
    public Configuration build()
    {
      // Fields that were never set stay null in the result. The destinations array and the
      // properties object are passed on by reference.
      return new Configuration(mWorkspace, mResults, mExport, mReference, mDestinations, mCompareServerURL, mCompareServerProperties, mMtextSSOLogin, mMtextPassword, mMtextUsername, mFixedDate, mDatasourceCharset, mResultUrlPrefix, mPathFormat, mReferencesPathFormat);
    }
    
    
    public Path getWorkspace()
    {
      return mWorkspace;
    }
    
    /**
     * Sets the MTextWorkspace folder.
     * 
     * @param workspace The path.
     * 
     * @return This builder.
     */
    public Builder setWorkspace(Path workspace)
    {
      mWorkspace = workspace;
      return this;
    }
    
    
    /**
     * <b>Convenience method<b>
     * <p>Sets the MTextWorkspace folder.</p>
     * @param workspace The path as definition string.
     * @return This builder.
     */
    public Builder setWorkspace(String workspace)
    {
      // Paths.get throws InvalidPathException for a string that is not a valid path, and
      // NullPointerException for null. The other String setters behave the same way.
      mWorkspace = Paths.get(workspace);
      return this;
    }
    
    
    public Path getResults()
    {
      return mResults;
    }
    
    /**
     * Sets the result files path.
     * 
     * @param results The path.
     * 
     * @return This builder.
     */
    public Builder setResults(Path results)
    {
      mResults = results;
      return this;
    }
    
    
    /**
     * <b>Convenience method<b>
     * <p>Sets the result files path.</p>
     * @param results The path as definition string.
     * @return This builder.
     */
    public Builder setResults(String results)
    {
      mResults = Paths.get(results);
      return this;
    }
    
    
    public Path getExport()
    {
      return mExport;
    }
    
    /**
     * Sets the export files path.
     * 
     * @param export The path.
     * 
     * @return This builder.
     */
    public Builder setExport(Path export)
    {
      mExport = export;
      return this;
    }
    
    
    /**
     * <b>Convenience method<b>
     * <p>Sets the export files path.</p>
     * @param export The path as definition string.
     * @return This builder.
     */
    public Builder setExport(String export)
    {
      mExport = Paths.get(export);
      return this;
    }
    
    
    public Path getReference()
    {
      return mReference;
    }
    
    /**
     * Sets the reference files path.
     * 
     * @param reference The path.
     * 
     * @return This builder.
     */
    public Builder setReference(Path reference)
    {
      mReference = reference;
      return this;
    }
    
    
    /**
     * <b>Convenience method<b>
     * <p>Sets the reference files path.</p>
     * @param reference The path as definition string.
     * @return This builder.
     */
    public Builder setReference(String reference)
    {
      mReference = Paths.get(reference);
      return this;
    }
    
    
    public String[] getDestinations()
    {
      return mDestinations;
    }
    
    /**
     * Sets the destinations to be tested.
     * 
     * @param destinations The destinations.
     * 
     * @return This builder.
     */
    public Builder setDestinations(String[] destinations)
    {
      mDestinations = destinations;
      return this;
    }
    
    
    /**
     * Adds a destinations to the destinations list to be tested.
     * 
     * @param destination The destination to be added.
     * 
     * @return This builder.
     */
    public Builder addDestination(String destination)
    {
      // The first added destination creates a one-element array.
      if( mDestinations == null)
      {
        mDestinations = new String[]{destination};
      }
      else
      {
        // A new, longer array is made on every call, so an array passed earlier to setDestinations
        // is never changed. For example, two entries grow to three, and the new one goes at index
        // 2.
        mDestinations = Arrays.copyOf(mDestinations, mDestinations.length + 1);
        mDestinations[mDestinations.length - 1] = destination;
      }
      
      return this;
    }   
    
    
    public String getCompareServerURL()
    {
      return mCompareServerURL;
    }
    
    /**
     * Sets the compare tool URL of the compare workbench.
     * 
     * @param compareServerURL The URL.
     * 
     * @return This builder.
     */
    public Builder setCompareServerURL(String compareServerURL)
    {
      mCompareServerURL = compareServerURL;
      return this;
    }
    
    
    public Properties getCompareServerProperties()
    {
      return mCompareServerProperties;
    }    
    
    /**
     * Sets the compare tool properties.
     * 
     * @param compareServerProperties The properties.
     * 
     * @return This builder.
     */
    public Builder setCompareServerProperties(Properties compareServerProperties)
    {
      mCompareServerProperties = compareServerProperties;
      return this;
    }
    
    
    /**
     * Sets whether SSO login is enabled.
     * 
     * @param mtextSSOLogin The flag whether SSO login is enabled.
     * 
     * @return This builder.
     */
    public Builder setMtextSSOLogin(boolean mtextSSOLogin)
    {
      mMtextSSOLogin = mtextSSOLogin;
      return this;
    }
    
    
    public boolean getMtextSSOLogin()
    {
      return mMtextSSOLogin;
    }
    
    
    public String getMtextPassword()
    {
      return mMtextPassword;
    }
    
    /**
     * Sets the MText password.
     * 
     * @param mtextPassword The password.
     * 
     * @return This builder.
     */
    public Builder setMtextPassword(String mtextPassword)
    {
      mMtextPassword = mtextPassword;
      return this;
    }
    
    
    public String getMtextUsername()
    {
      return mMtextUsername;
    }
    
    /**
     * Sets the MText username
     * 
     * @param mtextUsername The username.
     * 
     * @return This builder.
     */
    public Builder setMtextUsername(String mtextUsername)
    {
      mMtextUsername = mtextUsername;
      return this;
    }
    
    
    public Date getFixedDate()
    {
      return mFixedDate;
    }
    
    /**
     * Sets a fixed date to be used for creating the result document.
     * 
     * @param fixedDate The date.
     * 
     * @return This builder.
     */
    public Builder setFixedDate(Date fixedDate)
    {
      mFixedDate = fixedDate;
      return this;
    }
    
    
    /**
     * Returns the character set that shall be used to open the data sources.
     * 
     * @return The character set
     */
    public Charset getDatasourceCharset()
    {
      return mDatasourceCharset;
    }
    
    /**
     * Sets the character set that shall be used to open the data sources.
     * 
     * @param databindingCharset The character set
     */
    public void setDatasourceCharset(Charset databindingCharset)
    {
      mDatasourceCharset = databindingCharset;
    }
    
    
    /**
     * Returns the URL prefix of the result.
     * 
     * @return The URL prefix.
     */
    public String getResultUrlPrefix()
    {
      return mResultUrlPrefix;
    }
    
    /**
     * Sets the URL prefix of the result.
     * 
     * @param resultUrlPrefix The URL prefix.
     */
    public void setResultUrlPrefix(String resultUrlPrefix)
    {
      mResultUrlPrefix = resultUrlPrefix;
    }
        
    
    /**
     * Returns the file path format for test case files.
     * 
     * @return The file path format.
     */
    public String getPathFormat()
    {
      return mPathFormat;
    }

    /**
     * Sets the file path format for test case files.
     * 
     * @param pathFormat The file path format.
     */
    public void setPathFormat(String pathFormat)
    {
      mPathFormat = pathFormat;
    }
    
    
    /**
     * Returns the file path format for references files.
     * 
     * @return The file path format.
     */
    public String getReferencesPathFormat()
    {
      return mReferencesPathFormat;
    }

    /**
     * Sets the file path format for references files.
     * 
     * @param referencesPathFormat The file path format.
     */
    public void setReferencesPathFormat(String referencesPathFormat)
    {
      mReferencesPathFormat = referencesPathFormat;
    }
    
  }
  
  
  public Path getWorkspace()
  {
    return mWorkspace;
  }
  
  public Path getResults()
  {
    return mResults;
  }
  
  public Path getExport()
  {
    return mExport;
  }
  
  public Path getReference()
  {
    return mReference;
  }
  
  /**
   * Returns the stored array itself, so changes made through it affect this configuration.
   */
  public String[] getDestinations()
  {
    return mDestinations;
  }
  
  public String getCompareServerURL()
  {
    return mCompareServerURL;
  }
  
  public Properties getCompareServerProperties()
  {
    return mCompareServerProperties;
  }
  
  public boolean getMtextSSOLogin()
  {
    return mMtextSSOLogin;
  }
  
  public String getMtextPassword()
  {
    return mMtextPassword;
  }
  
  public String getMtextUsername()
  {
    return mMtextUsername;
  }
  
  public Date getFixedDate()
  {
    return mFixedDate;
  }
  
  public Charset getDatasourceCharset()
  {
    return mDatasourceCharset;
  }
  
  public String getResultUrlPrefix()
  {
    return mResultUrlPrefix;
  }  
  
  public String getPathFormat()
  {
    return mPathFormat;
  }
  
  public String getReferencesPathFormat()
  {
    return mReferencesPathFormat;
  }
      
  
  /**
   * Describes the configuration.
   * <p>
   * User name and password are only reported as present or absent.
   * </p>
   */
  @Override
  public String toString()
  {
    return String.format("Configuration ["
        + "     mWorkspace=\"%s\",%n"
        + "     mResults=\"%s\",%n"
        + "     mExport=\"%s\",%n"
        + "     mReference=\"%s\",%n"
        + "     mDestinations=\"%s\",%n"
        + "     mCompareServerURL=\"%s\",%n"
        + "     mCompareServerProperties=\"%s\",%n"
        + "     mFixedDate=\"%s\",%n"
        + "     mMtextUsername=\"%s\",%n"
        + "     mMtextPassword=\"%s\",%n"
        + "     mMtextSSOLogin=\"%s\""
        + "     mDatasourceCharset=\"%s\""
        + "     mResultUrlPrefix=\"%s\""
        + "     mPathFormat=\"%s\""
        + "     mReferencesPathFormat=\"%s\"" + "]", 
        mWorkspace,
        mResults,
        mExport,
        mReference,
        Arrays.toString(mDestinations),
        mCompareServerURL,
        mCompareServerProperties,
        mFixedDate,
        mMtextUsername != null,
        mMtextPassword != null,
        mMtextSSOLogin, 
        mDatasourceCharset,
        mResultUrlPrefix,
        mPathFormat,
        mReferencesPathFormat);
  }
  
}
