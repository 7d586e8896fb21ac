/*
 * Receives conversion events, formats each message as one "LEVEL | path:line | text" line and
 * passes it at once to the injected EventWriter, while it keeps warning, error and processed-file
 * counts and lists of copied and converted files. Per-file state (current path, current line,
 * dedupe lists) is set through setCurrentFile and setCurrentLine and reset by markFileProcessed,
 * which callers run after each file. getHeader and getSummary build banner text blocks on demand
 * from the fixed constructor values, the start timestamp taken at construction and the counters
 * gathered so far.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.report;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DefaultConversionReportHandler implements ConversionReport
{
  /**
   * Path shown in messages while no file is current, for example after markFileProcessed has reset
   * it.
   */
  private static final String    DEFAULT_FILE_PATH                              = "---";

  /**
   * The labels are five characters wide, so "INFO " and "WARN " carry a trailing space to line up
   * with "ERROR".
   */
  private static final String    LEVEL_INFO                                     = "INFO ";
  private static final String    LEVEL_WARN                                     = "WARN ";
  private static final String    LEVEL_ERROR                                    = "ERROR";

  private static final String    TIMESTAMP_FORMAT                               = "yyyy-MM-dd HH:mm:ss.SSS";

  /**
   * %-25s left-justifies the label in 25 characters, so "Files to process:" (17 characters) is
   * followed by 8 spaces before the value.
   */
  private static final String    HEADER_CONVERSION_START_PATTERN                = "#\t\t%-25s%s%n";
  private static final String    HEADER_PATH_PATTERN                            = "#\t\t%-25s\"%s\"%n";
  private static final String    HEADER_TOTAL_FILES_TO_PROCESS_PATTERN          = "#\t\t%-25s%d%n";
  private static final String    HEADER_PATTERN_EMPTY                           = "#%n";

  private static final String    HEADER_DIVIDER                                 = "########################################################################%n";

  private static final String    HEADER_STARTED                                 = "########################## CONVERSION STARTED ###############################%n";
  private static final String    HEADER_SUMMARY                                 = "################################ SUMMARY ####################################%n";

  private final StringBuilder    mEvents                                        = new StringBuilder();

  /**
   * Keys for warnOncePerFile are the plain message; keys for warnOncePerLine are the line number
   * followed by the message. markFileProcessed clears both, so deduplication never reaches across
   * files.
   */
  private final List<String>     mFileUniqueEvents                              = new ArrayList<>();
  private final List<String>     mLineUniqueEvents                              = new ArrayList<>();

  /**
   * A value above zero is printed as one more than itself, so 4 shows as ":5"; zero prints no line
   * suffix at all.
   */
  private int                    mLineNumber;
  private String                 mFilePath                                      = DEFAULT_FILE_PATH;

  /**
   * Taken once at construction and shown as the start time in both the header and the summary.
   */
  public final String            mDateTimeStarted                               = new SimpleDateFormat( TIMESTAMP_FORMAT ).format( new Date() );

  private int                    mTotalWarnings;
  private int                    mTotalErrors;
  private int                    mTotalProcessed;
  private final int              mTotalToProcess;
  private final String           mDestinationDir;
  private final String           mSourceDir;

  /**
   * Stays null until setUsedCharset is called, in which case the summary prints "null" for the
   * encoding.
   */
  private Charset                mCharset;
  private final EventWriter      mWriter;

  private final List<String>     mCopiedFiles     = new ArrayList<>();
  private final List<String>     mConvertedFiles   = new ArrayList<>();

  public DefaultConversionReportHandler( int totalToProcess, String sourceDir, String destinationDir, EventWriter writer )
  {
    mTotalToProcess = totalToProcess;
    mDestinationDir = destinationDir;
    mSourceDir = sourceDir;
    mWriter = writer;
  }

  @Override
  public void setCurrentFile( String filePath )
  {
    mFilePath = filePath;
  }

  @Override
  public void setCurrentLine( int lineNumber )
  {
    mLineNumber = lineNumber;
  }

  public String getHeader()
  {
    StringBuilder sb = new StringBuilder();

    sb.append( String.format( HEADER_STARTED ) );
    sb.append( String.format( HEADER_PATTERN_EMPTY ) );
    sb.append( String.format( HEADER_CONVERSION_START_PATTERN, "Conversion start:", mDateTimeStarted ) );
    sb.append( String.format( HEADER_TOTAL_FILES_TO_PROCESS_PATTERN, "Files to process:", mTotalToProcess ) );
    sb.append( String.format( HEADER_PATH_PATTERN, "Source:", mSourceDir ) );
    sb.append( String.format( HEADER_PATH_PATTERN, "Destination:", mDestinationDir ) );

    sb.append( String.format( HEADER_PATTERN_EMPTY ) );
    sb.append( String.format( HEADER_DIVIDER ) );
    return sb.toString();
  }

  /**
   * The end timestamp is taken when this is called, so call it after the last file. Converted
   * files are listed before copied files, one per line, in the order they were logged.
   */
  public String getSummary()
  {
    String conversionEnd = new SimpleDateFormat( TIMESTAMP_FORMAT ).format( new Date() );

    StringBuilder sb = new StringBuilder();
    sb.append( String.format( HEADER_SUMMARY ) );
    sb.append( String.format( HEADER_PATTERN_EMPTY ) );

    sb.append( String.format( HEADER_CONVERSION_START_PATTERN, "Conversion start:", mDateTimeStarted ) );
    sb.append( String.format( HEADER_CONVERSION_START_PATTERN, "Conversion ended:", conversionEnd ) );
    sb.append( String.format( HEADER_CONVERSION_START_PATTERN, "Source files encoding:", mCharset ) );
    sb.append( String.format( HEADER_PATH_PATTERN, "Source:", mSourceDir ) );
    sb.append( String.format( HEADER_PATH_PATTERN, "Destination:", mDestinationDir ) );

    sb.append( String.format( HEADER_PATTERN_EMPTY ) );

    sb.append( String.format( HEADER_TOTAL_FILES_TO_PROCESS_PATTERN, "Files to process:", mTotalToProcess ) );
    sb.append( String.format( HEADER_TOTAL_FILES_TO_PROCESS_PATTERN, "Total files converted:", mTotalProcessed ) );
    // The blank separator line appears only when at least one file was logged, so an empty run has
    // no doubled blank line here.
    if( !mConvertedFiles.isEmpty() || !mCopiedFiles.isEmpty() )
      sb.append( String.format( HEADER_PATTERN_EMPTY ) );

    mConvertedFiles.forEach( f -> sb.append( String.format( HEADER_PATH_PATTERN, "Converted:", f ) ) );
    mCopiedFiles.forEach( f -> sb.append( String.format( HEADER_PATH_PATTERN, "Copied:   ", f ) ) );
    
    sb.append( String.format( HEADER_PATTERN_EMPTY ) );
    sb.append( String.format( HEADER_TOTAL_FILES_TO_PROCESS_PATTERN, "Errors:", mTotalErrors ) );
    sb.append( String.format( HEADER_TOTAL_FILES_TO_PROCESS_PATTERN, "Warnings:", mTotalWarnings ) );
    sb.append( String.format( HEADER_PATTERN_EMPTY ) );
    sb.append( String.format( HEADER_DIVIDER ) );
    return sb.toString();
  }

  private String formatMessage( String level, String message, int lineNumber )
  {
    return String.format( "%s | %s%s | %s%n", level, mFilePath, lineNumber > 0 ? ":" + (lineNumber + 1) : "", message );
  }

  private String formatMessage( String level, String message )
  {
    return formatMessage( level, message, mLineNumber );
  }

  private String formatWarn( String message, int lineNumber )
  {
    return formatMessage( LEVEL_WARN, message, lineNumber );
  }

  private String formatWarn( String message )
  {
    return formatMessage( LEVEL_WARN, message );
  }
  
  @Override
  public void info( String message )
  {
    mWriter.writeEvent( formatMessage( LEVEL_INFO, message ) );
  }

  @Override
  public void warn( String message )
  {
    mTotalWarnings++;
    mWriter.writeEvent( formatWarn( message ) );
  }

  public void warnOncePerFile( String message )
  {
    if( !mFileUniqueEvents.contains( message ) )
    {
      mTotalWarnings++;
      mWriter.writeEvent( formatWarn( message, 0 ) );
      mFileUniqueEvents.add( message );
    }
  }

  @Override
  public void warnOncePerLine( String message )
  {
    String lineMessage = mLineNumber + message;
    if( !mLineUniqueEvents.contains( lineMessage ) )
    {
      mTotalWarnings++;
      mWriter.writeEvent( formatWarn( message ) );
      mLineUniqueEvents.add( lineMessage );
    }
  }

  @Override
  public void error( String message )
  {
    mTotalErrors++;
    mWriter.writeEvent( formatMessage( LEVEL_ERROR, message ) );
  }

  @Override
  public void error( String message, Throwable t )
  {
    mTotalErrors++;
    // Example: "Read failed" with an IOException whose message is "boom" becomes Read failed:
    // "java.io.IOException:boom".
    message = String.format( "%s: \"%s:%s\"", message, t.getClass().getCanonicalName(), t.getMessage() );
    mWriter.writeEvent( formatMessage( LEVEL_ERROR, message ) );

  }

  public String getEvents()
  {
    return mEvents.toString();
  }

  @Override
  public void setUsedCharset( Charset charset )
  {
    mCharset = charset;
  }

  /**
   * Resets the path to the placeholder, so setCurrentFile must come after this call for the next
   * file. The incremented count is what the summary prints as "Total files converted".
   */
  public void markFileProcessed()
  {
    mLineNumber = 0;
    mLineUniqueEvents.clear();
    mFileUniqueEvents.clear();
    mFilePath = DEFAULT_FILE_PATH;
    ++mTotalProcessed;
  }

  public int getTotalWarnings()
  {
    return mTotalWarnings;
  }

  public int getTotalErrors()
  {
    return mTotalErrors;
  }

  public int getTotalProcessed()
  {
    return mTotalProcessed;
  }

  public int getTotalToProcess()
  {
    return mTotalToProcess;
  }

  public String getSourceDir()
  {
    return mSourceDir;
  }

  public String getDestinationDir()
  {
    return mDestinationDir;
  }

  public Charset getUsedEncoding()
  {
    return mCharset;
  }

  @Override
  public void logCopyiedFile( String messages, String file )
  {
    // The messages argument is not used; only the file name is kept, and the summary lists it
    // under "Copied:".
    mCopiedFiles.add( file );
  }

  @Override
  public void logConvertedFile( String messages, String file )
  {
    mConvertedFiles.add( file );
  }

  /**
   * Returns the field itself, so changes made through this list also show up in getSummary.
   */
  public List<String> getCopiedFiles()
  {
    return mCopiedFiles;
  }

  public List<String> getConvertedFiles()
  {
    return mConvertedFiles;
  }

  /**
   * Each event reaches it as one fully formatted line that already ends with a line separator.
   */
  @FunctionalInterface
  public interface EventWriter
  {
    void writeEvent( String message );
  }

}
