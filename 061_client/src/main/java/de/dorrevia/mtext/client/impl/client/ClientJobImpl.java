/*
 * Runs the interactive operations on documents of a server job. Each document call first passes
 * checkDocument and marks any given result object as used. It then either opens the document in an
 * editor window or formats it in a windowless FormattingEditor to preview or print it. The editor
 * receives the document's cumulated lines, joined with CRLF, together with its embedded objects,
 * and editor saves are copied back into the DocumentImpl. A version comparison opens both versions
 * in a separate job of the same client and diffs them. Checked failures are wrapped in
 * MTextClientRuntimeException.
 */
package de.dorrevia.mtext.client.impl.client;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.ConfigurationFactory;
import de.dorrevia.mtext.api.DocumentAccessMode;
import de.dorrevia.mtext.api.DocumentLine;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.JobInProgressException;
import de.dorrevia.mtext.api.MomsMfdDocument;
import de.dorrevia.mtext.api.OperationResult;
import de.dorrevia.mtext.api.TextDocument;
import de.dorrevia.mtext.api.client.ClientConfigurationFactory;
import de.dorrevia.mtext.api.client.ClientJob;
import de.dorrevia.mtext.api.client.EditDocumentResult;
import de.dorrevia.mtext.api.client.ExplainDocumentResult;
import de.dorrevia.mtext.api.client.ExplainResult;
import de.dorrevia.mtext.api.client.MTextClientDocumentException;
import de.dorrevia.mtext.api.client.MTextClientExplainException;
import de.dorrevia.mtext.api.client.MTextClientLocalOmsDocumentPrintException;
import de.dorrevia.mtext.api.client.MTextClientLocalPrintException;
import de.dorrevia.mtext.api.client.MTextClientPreviewException;
import de.dorrevia.mtext.api.client.MTextClientRuntimeException;
import de.dorrevia.mtext.api.client.PreviewResult;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.ConfigurationUtils;
import de.dorrevia.mtext.client.impl.server.DocumentImpl;
import de.dorrevia.mtext.client.impl.server.ServerJobImpl;
import de.dorrevia.mtext.clientserver.OperationResultImpl;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.docstore.AccessRights;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PreviewReaderException;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.EditorAction;
import de.dorrevia.mtext.editor.ui.EditorActionOpenData;
import de.dorrevia.mtext.editor.ui.IEditorExtension;
import de.dorrevia.mtext.editor.ui.LocatePosition;
import de.dorrevia.mtext.editor.ui.SwingEditor;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A job of the interactive client: the server client's job whose documents are also edited,
 * explained, previewed and printed locally in the desktop editor. The interface declares no checked
 * error of these calls, so their MTextClient*Exception comes as the cause of an MTextClientRuntimeException.
 */
public class ClientJobImpl extends ServerJobImpl implements ClientJob
{
	public ClientJobImpl( MTextClientImpl aMText )
	{
		super( aMText );
	}

	private MTextClientImpl getClient()
	{
		// The constructor takes an MTextClientImpl and hands it to super, and this cast expects
		// getMTextImpl to return that same object.
		return (MTextClientImpl) getMTextImpl();
	}

	/** The checks every call on a document of this job makes first. */
	private DocumentImpl checkDocument( TextDocument doc )
	{
		// The checks run in this order: null argument, closed instance, terminated job, job in
		// progress, then the document's own state. The first check that fails decides which
		// exception the caller sees.
		if (doc == null)
			throw new IllegalArgumentException( "The document parameter must not be null" );
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		// A TextDocument that is not a DocumentImpl fails here with ClassCastException.
		DocumentImpl document = (DocumentImpl) doc;
		document.checkDocumentClosedOrTransported();
		document.checkContentNotAvailable();
		return document;
	}

	/** A result serves one call only. */
	private static void useResult( OperationResult result )
	{
		// The overloads without a result pass null, which skips the check; any other result must
		// not have served an earlier call.
		if (result != null)
			((OperationResultImpl) result).checkUsed();
	}

	/** The document's content as the editor reads it: its lines and embedded objects. */
	static SourceContent getSourceContent( DocumentImpl doc )
	{
		StringBuilder text = new StringBuilder();
		// Every line gets CRLF, the last one included; for example, lines a, b and c give
		// "a\r\nb\r\nc\r\n".
		for (Iterator<DocumentLine> it = doc.getDocumentContentImpl().getCumulatedContentIterator(); it.hasNext();)
			text.append( it.next().toString() ).append( "\r\n" );
		return new SourceContent( new StringReader( text.toString() ), doc.getEmbeddedObjects() );
	}

	static EditorActionOpenData getOpenData( DocumentImpl doc, boolean readOnly )
	{
		SourceContent content = getSourceContent( doc );
		// Access rights are fixed to FULL_RIGHTS; readOnly is the only access setting taken from
		// the caller.
		EditorActionOpenData data = new EditorActionOpenData( new DocumentName( doc.getFullName() ), content, readOnly,
				AccessRights.FULL_RIGHTS, null );
		data.setUserDefinedProperties( doc.getPropertiesClone() );
		return data;
	}

	/** Opens the document in an editor window whose saves go back into the document. */
	private Editor openEditor( final DocumentImpl doc, Configuration configuration ) throws OperationFailedException
	{
		doc.prepareEdit();
		doc.preEdit();
		Editor editor = UI.getInstance().showEditorWindow( getClient().newWindowConfiguration( configuration ),
				getOpenData( doc, doc.isReadOnly() ), getClient() );
		// Each editor save calls copyContent, so the DocumentImpl holds what the user last saved;
		// returning true reports the save as done.
		editor.setEditorExtension( new IEditorExtension()
		{
			public boolean saveDocument( Editor source ) throws OperationFailedException
			{
				copyContent( source, doc );
				return true;
			}

			public void setDeleteInGUI( Editor source, boolean delete )
			{
				// the document stays in its job; deleting it is the job's task
			}
		} );
		return editor;
	}

	private static void copyContent( Editor source, DocumentImpl target ) throws OperationFailedException
	{
		try
		{
			// The versioning flag comes from the target's own document information. An IOException
			// while copying becomes OperationFailedException, which the public calls wrap in turn.
			target.copyContentFrom( source.getDocumentSourceContent(), target.getDocumentInformation().isVersioning() );
		}
		catch (IOException e)
		{
			throw new OperationFailedException( e );
		}
	}

	public ExplainDocumentResult explainDocument( TextDocument doc, Configuration configuration )
	{
		return explainDocument( doc, configuration, null );
	}

	public ExplainDocumentResult explainDocument( TextDocument doc, Configuration configuration,
			EditDocumentResult result )
	{
		// The document is checked before the result is marked used, so a failing check leaves the
		// result unused.
		DocumentImpl document = checkDocument( doc );
		useResult( result );
		ExplainResult state;
		DocumentImpl explained;
		try
		{
			Editor editor = openEditor( document, configuration );
			// Abort or failure of these two editor actions is recorded as a state rather than
			// thrown, and the method goes on to copy the content either way.
			try
			{
				editor.performAction( EditorAction.LOCATE_POSITION, LocatePosition.EDITABLE_POSITION );
				editor.performAction( EditorAction.EXPLAIN, null );
				state = ExplainResult.FINISHED;
			}
			catch (OperationAbortedException e)
			{
				state = ExplainResult.ABORTED;
			}
			catch (OperationFailedException e)
			{
				state = ExplainResult.FAILED;
			}
			// The explained content goes into a new temporary document named like the source. The
			// source changes only through the editor's save extension.
			explained = (DocumentImpl) createTemporaryTextDocument( document.getName(), null );
			copyContent( editor, explained );
			// By default, with editAfterExplain false, the editor closes once the content is
			// copied; with it set to true the window stays open.
			if (!ConfigurationUtils.getBooleanValue( configuration, "editAfterExplain", false ))
				editor.close( false );
		}
		catch (OperationFailedException e)
		{
			// Only failures outside the two actions get here, such as opening the editor or
			// copying content; the cause carries ExplainResult.FAILED.
			throw new MTextClientRuntimeException( e.getMessage(), new MTextClientExplainException( e.getMessage(), document, e, ExplainResult.FAILED ) );
		}
		return new ExplainDocumentResultImpl( explained, state );
	}

	public void editDocument( TextDocument doc, Configuration configuration )
	{
		editDocument( doc, configuration, null );
	}

	public void editDocument( TextDocument doc, Configuration configuration, EditDocumentResult result )
	{
		DocumentImpl document = checkDocument( doc );
		useResult( result );
		try
		{
			Editor editor = openEditor( document, configuration );
			// Without waitForEditorClosing the call returns as soon as the window is open. Later
			// saves still reach the document through the editor extension.
			if (ConfigurationUtils.getBooleanValue( configuration, "waitForEditorClosing", false ))
				UI.getInstance().waitForEditor( editor, editor.getDocument().getName(), true );
		}
		catch (OperationFailedException e)
		{
			throw new MTextClientRuntimeException( e.getMessage(), new MTextClientDocumentException( e.getMessage(), document, e ) );
		}
	}

	/**
	 * An editor without a window that formats the document as the document list's preview and
	 * print do.
	 */
	private class FormattingEditor extends SwingEditor
	{
		/** The API document this editor formats. */
		private final DocumentImpl mApiDocument;
		/** The older version of the document that {@link #compare()} marks the differences against. */
		DocumentImpl mComparedDocument;

		FormattingEditor( DocumentImpl doc ) throws ConfigurationException, IOException, OperationFailedException
		{
			super( UI.getInstance(), getClient().getUserInformationProvider(), getClient() );
			mApiDocument = doc;
			// The document is always opened read-only, because formatting only reads it.
			openDocument( getOpenData( doc, true ) );
		}

		IPreview format( Configuration configuration ) throws OperationFailedException
		{
			// When the configuration lacks mfdDestination and additionalDestinations, null is
			// passed for each.
			return preparePreview( ConfigurationUtils.getStringValue( configuration, "mfdDestination", null ),
					ConfigurationUtils.getStringArrayValue( configuration, "additionalDestinations", null ) );
		}

		void show( IPreview preview ) throws OperationFailedException
		{
			showPreviewWindow( getDocument().getName(), preview );
		}

		/** The document with its differences to the compared version marked, as the version list's comparison shows it. */
		IPreview compare() throws IOException, OperationFailedException
		{
			// Both versions are loaded into DOMs with one shared error list, the old one first,
			// and the UI then builds the diff. A PreviewReaderException becomes
			// OperationFailedException, like the other formatting failures.
			UI ui = getUI();
			DocumentName name = getDocument().getName();
			List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
			Document documentOld = ui.loadDOMForDiff( name, getSourceContent( mComparedDocument ),
					getClient().getUserInformationProvider(), errors, getClient(), null );
			Document documentNew = ui.loadDOMForDiff( name, getSourceContent( mApiDocument ),
					getClient().getUserInformationProvider(), errors, getClient(), null );
			try
			{
				return ui.prepareDocumentDiff( this, name, getClient(), errors, documentOld, documentNew );
			}
			catch (PreviewReaderException e)
			{
				throw new OperationFailedException( e );
			}
		}
	}

	public void showDocumentPreview( TextDocument doc, Configuration configuration )
	{
		showDocumentPreview( doc, configuration, null );
	}

	public void showDocumentPreview( TextDocument doc, Configuration configuration, PreviewResult result )
	{
		DocumentImpl document = checkDocument( doc );
		useResult( result );
		try
		{
			FormattingEditor editor = new FormattingEditor( document );
			// The preview is first built from the configuration's destinations and then shown in a
			// window.
			editor.show( editor.format( configuration ) );
		}
		catch (OperationFailedException | ConfigurationException | IOException e)
		{
			throw new MTextClientRuntimeException( e.getMessage(), new MTextClientPreviewException( e.getMessage(), document, e ) );
		}
	}

	public void printDocumentOnLocalPrinter( TextDocument doc, String printerName, Configuration configuration )
	{
		DocumentImpl document = checkDocument( doc );
		try
		{
			// This uses the same formatting as the preview, but sends the result to the printer.
			// This call takes no result object, so nothing is marked used.
			print( new FormattingEditor( document ).format( configuration ), printerName, configuration );
		}
		catch (OperationFailedException | ConfigurationException | IOException e)
		{
			throw new MTextClientRuntimeException( e.getMessage(), new MTextClientLocalPrintException( e.getMessage(), document, e ) );
		}
	}

	/** Prints a formatted document as the editor's print does, with the local print settings. */
	private static void print( IPreview preview, String printerName, Configuration configuration )
			throws OperationFailedException
	{
		// When the configuration lacks them, the three keys default to no printer dialog, no
		// progress info and no job name.
		UI.getInstance().printDocumentPreview( preview, printerName,
				ConfigurationUtils.getBooleanValue( configuration, ClientConfigurationFactory.LOCAL_PRINT_SHOW_PRINTER_DIALOG, false ),
				ConfigurationUtils.getBooleanValue( configuration, ClientConfigurationFactory.LOCAL_PRINT_SHOW_PROGRESS_INFO, false ),
				ConfigurationUtils.getStringValue( configuration, ClientConfigurationFactory.LOCAL_PRINT_JOB_NAME, null ) );
	}

	public void printDataOnLocalPrinter( InputStream xslFo, List handles, String printerName, Configuration configuration )
	{
		throw new MTextClientRuntimeException( "Printing spool data locally is not available in this editor." );
	}

	/** Prints an MFD document of the server, read as the control center's documents view previews a formatted one. */
	public void printDataOnLocalPrinter( MomsMfdDocument mfd, String deviceMapping, Configuration conf )
	{
		// The MFD is not a document of this job, so checkDocument is not used and only the job
		// state is checked.
		if (mfd == null)
			throw new IllegalArgumentException( "The mfd parameter must not be null" );
		checkJobTerminated();
		checkJobNotInProgress();
		try
		{
			// deviceMapping goes where the document prints pass the printer name.
			print( UI.getInstance().preparePreview( getClient(), mfd.getData(), new ArrayList<MTextFormatException>() ),
					deviceMapping, conf );
		}
		catch (OperationFailedException | IOException | PreviewReaderException e)
		{
			throw new MTextClientRuntimeException( e.getMessage(),
					new MTextClientLocalOmsDocumentPrintException( e.getMessage(), 0, mfd ) );
		}
	}

	/** Opens the two versions through the server client, in a job of their own; the editor holds the new one. */
	private FormattingEditor openVersions( DocumentVersion oldVersion, DocumentVersion newVersion )
			throws ConfigurationException, IOException, OperationFailedException
	{
		// Null versions throw IllegalArgumentException, which is unchecked, so the public callers
		// pass it on unwrapped.
		if (oldVersion == null || newVersion == null)
			throw new IllegalArgumentException( "The version parameters must not be null" );
		checkInstanceClosed();
		checkJobTerminated();
		checkJobNotInProgress();
		// Both versions are opened inside one begin and execute of a new job, and they are used
		// only after execute returns.
		ClientJobImpl job = getClient().createJob();
		DocumentImpl oldDocument, newDocument;
		try
		{
			job.begin();
			oldDocument = openVersion( job, oldVersion );
			newDocument = openVersion( job, newVersion );
			job.execute();
		}
		catch (JobInProgressException | JobExecutionException e)
		{
			throw new OperationFailedException( e );
		}
		// The editor formats the new version and keeps the old one only for compare().
		FormattingEditor editor = new FormattingEditor( newDocument );
		editor.mComparedDocument = oldDocument;
		return editor;
	}

	private DocumentImpl openVersion( ClientJobImpl job, DocumentVersion version )
	{
		// Each version gets its own open configuration carrying DOCUMENT_VERSION, and it is opened
		// shared read-only by its document ID.
		Configuration configuration = getClient().getConfigurationFactory().newOpenTextDocumentConfiguration();
		configuration.put( ConfigurationFactory.DOCUMENT_VERSION, version );
		return (DocumentImpl) job.openTextDocument( version.getDocumentInformation().getDocumentID(),
				DocumentAccessMode.SHARED_READ_ONLY, configuration );
	}

	public void showVersionComparisonPreview( DocumentVersion oldVersion, DocumentVersion newVersion,
			Configuration configuration )
	{
		try
		{
			FormattingEditor editor = openVersions( oldVersion, newVersion );
			editor.show( editor.compare() );
		}
		catch (OperationFailedException | ConfigurationException | IOException e)
		{
			// Here the checked exception itself is the cause, not an MTextClient*Exception as in
			// the document calls.
			throw new MTextClientRuntimeException( e.getMessage(), e );
		}
	}

	public void printVersionComparisonOnLocalPrinter( DocumentVersion oldVersion, DocumentVersion newVersion,
			String printerName, Configuration configuration )
	{
		try
		{
			// This is the same comparison as the preview, sent to the printer instead of a window.
			print( openVersions( oldVersion, newVersion ).compare(), printerName, configuration );
		}
		catch (OperationFailedException | ConfigurationException | IOException e)
		{
			throw new MTextClientRuntimeException( e.getMessage(), e );
		}
	}
}
