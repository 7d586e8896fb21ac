/*
 * Formats a print task's tonic content for a named destination and fills the task result with the
 * page count, errors and per-destination print results. format resolves the document name, the
 * formatter factory and the destinations, then picks a post processor: an offline writer, a
 * validation dummy, a shared byte-array collector or the destination's own. It then creates a
 * tonic formatter and either starts a private job or joins a job shared through the print job
 * context. The job's end listener copies result entries into the task result, and a structure
 * builder is kept for getStructure when public structure export is requested. Failures are
 * reported through the task result rather than thrown.
 */
package de.dorrevia.mtext.tonic.server;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.clientserver.DocumentLinesData;
import de.dorrevia.mtext.clientserver.ExportStructureType;
import de.dorrevia.mtext.clientserver.PrintErrorResult;
import de.dorrevia.mtext.clientserver.PrintErrorResultSet;
import de.dorrevia.mtext.clientserver.TaskGetPrintLstData;
import de.dorrevia.mtext.clientserver.TaskPrintDocumentData;
import de.dorrevia.mtext.clientserver.TaskResultPrintDocumentOp;
import de.dorrevia.mtext.clientserver.TaskWithDirtyContentData;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IDocumentDatabaseProvider;
import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.ext.PostProcessor;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.MTextFormatter;
import de.dorrevia.mtext.format.MTextFormatterFactory;
import de.dorrevia.mtext.format.PrintJobContext;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.ext.ByteArrayPostProcessor;
import de.dorrevia.mtext.format.ext.DummyPostProcessor;
import de.dorrevia.mtext.format.ext.FormatterExtensionContext;
import de.dorrevia.mtext.format.ext.WritingOfflinePostProcessor;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.server.AbstractJavaFormatter;
import de.dorrevia.mtext.server.IFormatterFactoryProvider;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.format.MTextFormatterFactoryTonic;
import de.dorrevia.mtext.tonic.format.MTextFormatterTonic;
import de.dorrevia.mtext.tonic.format.StructureDescriptionBuilder;
import de.dorrevia.mtext.tonic.format.intermediate.IFProducerDestination;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.muser.api.Participant;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.fop.render.intermediate.IFException;

public class JavaFormatter extends AbstractJavaFormatter
{
  /**
   * Supplies the tonic formatter that each format call creates.
   */
  private final MTextFormatterFactoryTonic mTonicFormatterFactory;
  /**
   * Replaced by format only when the public structure export type is active; getStructure reads
   * it.
   */
  private StructureDescriptionBuilder mStructureBuilder;

  public JavaFormatter( Participant participant, IFormatterFactoryProvider factoryProvider, PrintJobContext jobContext,
      MTextFormatterFactoryTonic tonicFormatterFactory )
  {
    super( participant, factoryProvider, jobContext );
    mTonicFormatterFactory = tonicFormatterFactory;
  }

  /**
   * Runtime exceptions that format does not catch itself, such as one raised while building the
   * document name, are logged here and mapped to return code 1015.
   */
  public void print( TaskPrintDocumentData aData, IDocumentDatabaseProvider databaseProvider,
      DocumentLinesData allLines, boolean noPhysPrint,
      TaskResultPrintDocumentOp aResult, DocumentMetadata docMetadata )
  {
    try
    {
      format( aData, databaseProvider, allLines, noPhysPrint, aData.getPrinterName(), MTextFormatter.MIME_MFD, aResult,
          docMetadata );
    }
    catch( RuntimeException e )
    {
      Debug.reportException( "Formatting error", e );
      aResult.setReturnCode( 1015 );
      aResult.setError( "Formatting error: " + e.getClass() + ": " + e.getMessage() );
    }
  }
  
  public void format( TaskPrintDocumentData aData, IDocumentDatabaseProvider databaseProvider,
      DocumentLinesData allLines, boolean noPhysPrint, String destinationName, String targetFormat,
      TaskResultPrintDocumentOp aResult, DocumentMetadata docMetadata )
  {
    if( "preview".equals( destinationName ) && aData.getMfdDestinationName() != null )
    {
      // a preview print of an MFD run uses the MFD destination passed with the task data
      destinationName = aData.getMfdDestinationName();
    }
    DocumentName docName;
    // The real document name takes precedence; otherwise the name is built from folder and
    // document, using an empty folder and "Unknown" when those values are missing.
    if( aData.getRealDocumentName() != null )
    {
      docName = DocumentName.fromPath( aData.getRealDocumentName() );
    }
    else
    {
      FolderName folder = aData.getFolder() == null ? FolderName.EMPTY : FolderName.fromPath( aData.getFolder() );
      String document = aData.getDocument() == null ? "Unknown" : aData.getDocument();
      docName = new DocumentName( folder, document );
    }
    // When true, collected exceptions are cleared before they are reported, so a print-all run
    // produces no error results from the job.
    boolean printAll = false;
    try
    {
      MTextFormatterFactory factory = getFormatterFactory( databaseProvider, docMetadata.getResourceTimestamp() );
      // A validation run tolerates an unknown destination by falling back to the preview
      // destination.
      if( aData.isValidation() )
      {
        if( !checkDestinationExists( factory, destinationName ) )
        {
          destinationName = "preview";
        }
      }
      configureFormatterFactory( factory, destinationName );
      Content content = allLines.getContent();
      // Dirty content sent with the task replaces the stored lines, and per partes printing is
      // rejected with an IllegalArgumentException.
      if( aData instanceof TaskWithDirtyContentData )
      {
        if( ( (TaskWithDirtyContentData)aData ).isPerPartes() )
        {
          throw new IllegalArgumentException( "Tonic Formatter does not support partial content printing" );
        }
        content = ( (TaskWithDirtyContentData)aData ).getLines().getContent();
      }
      MultiProperties printParams = aData.getPrintParameters();
      // Print parameters are merged into the metadata's user-defined properties, so anything that
      // reads that metadata object later sees them too.
      if( printParams != null )
      {
        MultiProperties props = docMetadata.getUserDefinedProperties();
        props.addAll( printParams );
      }
      Destination destination = factory.getDestination( destinationName );
      if( destination == null )
      {
        // IFException is checked and lands in the final Exception handler, so a missing
        // destination ends as UNEXPECTED_FORMATTING_ERROR with return code 1015.
        throw new IFException( "Destination " + destinationName + " not found.", null );
      }
      Destination formatterDestination = null;
      if( aData.getFormatterDestination() != null )
      {
        formatterDestination = factory.getDestination( aData.getFormatterDestination() );
        if( formatterDestination == null )
        {
          throw new IFException( "Formatter destination " + aData.getFormatterDestination() + " not found.", null );
        }
      }
      // The caller's target format is kept only for a run without physical print that supplies
      // one; otherwise the destination's renderer type is used. For example, print passes the MFD
      // type with noPhysPrint false, so the renderer type wins.
      if( !noPhysPrint || targetFormat == null )
      {
        targetFormat = destination.getRendererMimeType();
      }
      Object postProcessor = null;
      if( aData instanceof TaskPrintDocumentData )
      {
        if( aData.isOffline() )
        {
          String fullname = aData.getFolder() + "\\" + docName;
          postProcessor = new WritingOfflinePostProcessor( databaseProvider, mParticipant.getUID(), destinationName,
              fullname, aData.getDescription() );
        }
        // Checked after the offline case, so a validation run replaces any offline writer with the
        // dummy post processor.
        if( aData.isValidation() )
        {
          postProcessor = new DummyPostProcessor();
        }
      }
      if( noPhysPrint && mJobContext != null )
      {
        // reuse the byte array post processor shared by the print job context
        PostProcessor[] contextPostProcessors = mJobContext.getPostProcessors();
        if( contextPostProcessors != null && contextPostProcessors.length != 0 )
        {
          postProcessor = (ByteArrayPostProcessor)contextPostProcessors[0];
        }
        else
        {
          // Stored in the context so that later documents of the same print job write into this
          // one collector.
          postProcessor = new ByteArrayPostProcessor();
          mJobContext.setPostProcessors( new PostProcessor[]
          {
              (PostProcessor)postProcessor
          } );
        }
      }
      // Falls back to the destination's own post processor when none of the cases above chose one.
      if( postProcessor == null )
      {
        postProcessor = destination.getPostProcessor();
      }
      
      GlobalSettings global = factory.getConfiguration().getGlobal();
      Locale defaultLocale = global.getDefaultLocale();
      // The default locale's string form, for example de_DE, is converted into the formatter's
      // default language.
      Language defaultLanguage = Language.fromString( defaultLocale.toString() );
      MTextFormatterTonic tonicFormatter = mTonicFormatterFactory.createFormatter( destination, targetFormat,
          (PostProcessor)postProcessor, defaultLanguage);

      tonicFormatter.setDocumentName( docMetadata.getDocumentName().getName() );
      tonicFormatter.setRealDocumentName( docName );
      if( formatterDestination != null )
      {
        tonicFormatter.setFormatterDestination( formatterDestination );
      }
      if( aData.getFixedDate() != null )
      {
        tonicFormatter.setFixedDate( aData.getFixedDate() );
      }
      List<IFProducerDestination> additionalDestinations = null;
      // Each additional destination must exist and is rendered with its own renderer type and post
      // processor; one unknown name aborts the whole call.
      if( aData.getAdditionalDestinationsNames() != null )
      {
        additionalDestinations = new ArrayList<IFProducerDestination>();
        for( String addDestinationName : aData.getAdditionalDestinationsNames() )
        {
          Destination addDestination = factory.getDestination( addDestinationName );
          if( addDestination == null )
          {
            throw new IFException( "Destination " + addDestinationName + " not found.", null );
          }
          IFProducerDestination addIFDestination = new IFProducerDestination( addDestination, addDestination
              .getRendererMimeType(), addDestination.getPostProcessor() );
          additionalDestinations.add( addIFDestination );
        }
      }
      if( aData instanceof TaskPrintDocumentData )
      {
        // Only the PRINT_ALL_ALWAYS switch value turns on printAll.
        if( aData.getPrintAllSwitch() == ConfigurationFactory.PRINT_ALL_ALWAYS.intValue() )
        {
          printAll = true;
        }
        if( (Object)aData instanceof TaskGetPrintLstData )
        {
          tonicFormatter.setEmbedAllImages( ( (TaskGetPrintLstData)(Object)aData ).isNeedEmbedImages() );
        }
      }
      int pageCount = 0;
      // a job shared through the print job context is started once and ended by the context
      ClosableJobContextAdapter jobContext = null;
      if( mJobContext != null )
      {
        jobContext = (ClosableJobContextAdapter)mJobContext.getDocumentHandler();
        // The first document of a shared job starts the job and stores the adapter, and later
        // documents reuse its job state; without physical print, the job writes into the byte
        // array post processor's stream.
        if( jobContext == null )
        {
          OutputStream stream = null;
          if( noPhysPrint )
          {
            stream = ( (ByteArrayPostProcessor)postProcessor ).getStream();
          }
          jobContext = new ClosableJobContextAdapter( tonicFormatter, tonicFormatter.startJob( null, docName.getName(),
              docMetadata, stream, additionalDestinations ) );
          mJobContext.setDocumentHandler( jobContext );
        }
      }
      ByteArrayOutputStream output = null;
      MTextFormatterTonic.JobState jobState;
      // Without a print job context, a private job is started here and ended in the finally block
      // below; output is collected only when there is no physical print.
      if( jobContext != null )
      {
        jobState = jobContext.mJob;
        if( noPhysPrint )
        {
          output = ( (ByteArrayPostProcessor)postProcessor ).getStream();
        }
      }
      else
      {
        if( noPhysPrint )
        {
          output = new ByteArrayOutputStream();
        }
        jobState = tonicFormatter.startJob( null, docName.getName(), docMetadata, output, additionalDestinations );
      }
      jobState.setValidation( aData.isValidation() );
      // The listener fills aResult when the job ends, which for a shared job happens only when the
      // context calls the adapter's endJob.
      jobState.addJobEndListener( new AssignPrintResult( aResult ) );
      if( ExportStructureType.PUBLIC.equals( getExportStructureType() ) )
      {
        mStructureBuilder = new StructureDescriptionBuilder();
        jobState.setStructureBuilder( mStructureBuilder );
      }
      tonicFormatter.setPages( getPageRange() );
      try
      {
        pageCount = tonicFormatter.format( content, jobState );
      }
      finally
      {
        // Runs even when formatting throws, so output, collected errors and the page count are
        // still reported; the page count stays 0 if format threw.
        setFormattedData( output );
        if( printAll )
        {
          jobState.clearExceptions();
        }
        List<MTextFormatException> exceptions = jobState.getMapedExceptions();
        // Validation runs keep the return code unchanged but still attach the individual errors.
        if( exceptions != null && exceptions.size() > 0 )
        {
          if( !aData.isValidation() )
          {
            aResult.setReturnCode( 1015 );
            aResult.setError( Localizator.formatMessage( "FORMATTING_ERROR", new Object[]
            {
                docName, destinationName
            } ) );
          }
          aResult.setErrorSet( createPrintErrorResult( exceptions ) );
        }

        aResult.setNumberOfPages( pageCount );
        // A shared job stays open here; the print job context ends it later through
        // ClosableJobContextAdapter.
        if( jobContext == null )
        {
          tonicFormatter.endJob( jobState );
        }
        // Clearing the exceptions here keeps this document's errors out of the next document's
        // report when the job is shared.
        jobState.clearExceptions();
      }
    }
    catch( ExtensionException e )
    {
      // A post processor failure adds an error entry, logs the failure, and sets return code 1015
      // with a plain error text.
      PrintErrorResult resErr = new PrintErrorResult();
      resErr
          .setErrorNumber( MTextFormattingErrorType.POSTPROCESSOR_ERROR.ordinal() );
      String msg = e.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
      resErr.setMessage( Localizator.formatMessage( "POSTPROCESS_ERROR", new Object[]
      {
          docName, destinationName, msg
      } ) );
      aResult.getCreateErrorSet().addError( resErr );
      String logmsg = "PostProcessor error for '" + docName + "' and destination '"
          + destinationName + "': ";
      Debug.reportException( logmsg, e, 5 );
      aResult.setReturnCode( 1015 );
      aResult.setError( "PostProcessor error: " + e.getClass() + ": " + e.getMessage() );
    }
    catch( MTextFormatException e )
    {
      // Format exceptions are logged only at trace level, and validation or print-all runs leave
      // the return code untouched.
      if( Debug.isTraceEnabled() )
      {
        String msg = "Error formatting '" + docName + "' for the destination '" + destinationName + "': ";
        Debug.message( msg + e.toString(), 5 );
      }
      if( !aData.isValidation() && !printAll )
      {
        aResult.setReturnCode( 1015 );
        aResult
            .setError( Localizator.formatMessage( "FORMATTING_ERROR", new Object[]
            {
                docName, destinationName
            } ) );
      }
    }
    catch( RuntimeException e )
    {
      // The text chains each cause and suppressed exception, for example "IllegalStateException:
      // x\nCaused by IOException: y".
      StringBuilder exceptionMessage = new StringBuilder();
      appendExceptionMessage( e, exceptionMessage );
      for (Throwable suppressed : e.getSuppressed())
      {
        exceptionMessage.append( "\nSuppressed: " );
        appendExceptionMessage( suppressed, exceptionMessage );
      }
      Debug.reportException( "Error formatting '" + docName + "' for the destination '" + destinationName + "': \n" +
          exceptionMessage, e, 3 );
      aResult.setReturnCode( 1015 );
      aResult.setError( Localizator.formatMessage( "UNEXPECTED_FORMATTING_ERROR", new Object[]
      {
          docName, destinationName, exceptionMessage.toString()
      } ) );
    }
    catch( Exception e )
    {
      // Any other checked exception, such as IFException for an unknown destination, becomes
      // UNEXPECTED_FORMATTING_ERROR with the class name and localized message.
      if( Debug.isTraceEnabled() )
      {
        String msg = "Error formatting '" + docName + "' for the destination '" + destinationName + "': ";
        Debug.reportException( msg, e, 5 );
      }
      aResult.setReturnCode( 1015 );
      String msg = e.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
      aResult.setError( Localizator.formatMessage( "UNEXPECTED_FORMATTING_ERROR", new Object[]
      {
          docName, destinationName, msg
      } ) );
    }
  }

  /**
   * Follows the whole cause chain to its end; a null message is appended as the text "null".
   */
  private void appendExceptionMessage( Throwable e, StringBuilder exceptionMessage )
  {
    exceptionMessage.append( e.getClass().getSimpleName() );
    exceptionMessage.append( ": " );
    exceptionMessage.append( e.getMessage() );
    Throwable cause = e.getCause();
    while (cause != null)
    {
      exceptionMessage.append( "\nCaused by " );
      exceptionMessage.append( cause.getClass().getSimpleName() );
      exceptionMessage.append( ": " );
      exceptionMessage.append( cause.getMessage() );
      cause = cause.getCause();
    }
  }

  /**
   * Maps each format exception to one result entry whose number is the ordinal of its identifier,
   * so reordering that enum changes the reported numbers.
   */
  private PrintErrorResultSet createPrintErrorResult( List<MTextFormatException> errors )
  {
    PrintErrorResultSet resErrors = new PrintErrorResultSet();
    for( MTextFormatException exception: errors )
    {
      PrintErrorResult resErr = new PrintErrorResult();
      resErrors.addError( resErr );
      MTextFormatException err = exception;
      resErr.setErrorNumber( err.getIdent().ordinal() );
      resErr.setErrorValue( err.getExtraData() );
      resErr.setMessage( err.getLocalizedMessage() );
    }
    return resErrors;
  }
  
  /**
   * Lets the print job context end a shared job later, rethrowing extension failures as
   * IFException.
   */
  private static class ClosableJobContextAdapter implements PrintJobContext.ClosableJobContext
  {
    private final MTextFormatterTonic mFormatter;
    private final MTextFormatterTonic.JobState mJob;
    
    ClosableJobContextAdapter( MTextFormatterTonic formatter, MTextFormatterTonic.JobState job )
    {
      mFormatter = formatter;
      mJob = job;
    }
    
    @Override
    public void endJob() throws IFException
    {
      try
      {
        mFormatter.endJob( mJob );
      }
      catch( ExtensionException e )
      {
        throw new IFException( e.getMessage(), e );
      }
    }
    
  }

  /**
   * Returns the structure built by a format call that used public structure export, or null if no
   * call has built one yet.
   */
  @Override
  public String getStructure()
  {
    return mStructureBuilder == null ? null : mStructureBuilder.getResult();
  }
  
  /**
   * Copies the main context's result entries into the task result, followed by each additional
   * destination's entries matched by index; null contexts are skipped.
   */
  private static class AssignPrintResult implements MTextFormatterTonic.JobEndListener
  {
    private final TaskResultPrintDocumentOp mTaskResult;

    AssignPrintResult( TaskResultPrintDocumentOp taskResult )
    {
      mTaskResult = taskResult;
    }

    @Override
    public void jobEnd( FormatterExtensionContext context, String[] additionalDestinations,
        FormatterExtensionContext[] additionalDestinationContexts )
    {
      if( context != null )
      {
        for( Map.Entry<String, Object> e: context.getResultEntries().entrySet() )
        {
          mTaskResult.addPrintResult( e.getKey(), e.getValue() );
        }
      }
      if( additionalDestinations != null )
      {
        for( int i = 0; i < additionalDestinations.length; ++i )
        {
          // additionalDestinationContexts needs at least as many elements as
          // additionalDestinations, because both arrays are indexed with the same i.
          if( additionalDestinationContexts[i] != null )
          {
            for( Map.Entry<String, Object> e: additionalDestinationContexts[i].getResultEntries().entrySet() )
            {
              mTaskResult.addAdditionalPrintResult( additionalDestinations[i], e.getKey(), e.getValue() );
            }
          }
        }
      }
    }
    
  }

}
