/*
 * Sends the edited content to the active test server as an MText document named after the edited
 * file and the active test case. run wraps sendDocument in a busy cursor. sendDocument builds the
 * name, packs the content and the test case's embedded objects into a compressed stream, asks
 * before overwriting an existing document, then imports and assigns it in two server jobs. Whether
 * the action is enabled follows the active server descriptor: a registry listener re-evaluates it
 * on each change, and dispose removes that listener through the stored registration.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.server.CreateTextDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.PersistentTextDocumentImpl;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.util.SpecialCharacterEscaper;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.util.streamio.StringInputStream;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Action for sending the current content of the ContentDesignerPage as a MText
 * document to the test server.
 */
public class SendTestDocumentAction extends AbstractAction implements
		TestDestinationActionHelper.ActiveServerAction {

	/** The action's definition id */
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.sendTestDocument";

	/** The parent page instance */
	private ContentDesignerPage mContentDesignerPage;

	/**
	 * Handle that removes the active-descriptor listener; set by initializeActiveServerAction only
	 * when a registry exists, and cleared by dispose so a second dispose has nothing left to
	 * remove.
	 */
	private HandlerRegistration mActiveDescriptorChangeListenerRegistration;

	/**
	 * Constructor
	 * 
	 * @param page
	 *            the parent ContentDesignerPage to be embedded.
	 * @param shell
	 *            the parent Shell.
	 */
	public SendTestDocumentAction(ContentDesignerPage page, Shell shell) {
		super(page.getShell(), Messages
				.getString("ContentDesignerPage.SendTestDocumentTitle"),
				AbstractAction.AS_PUSH_BUTTON);
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);

		setImageDescriptor(ContentDesignerPlugin
				.getImageDescriptor("icons/sendTestDocument.gif"));

		mContentDesignerPage = page;

		// Registers the listener and sets the initial enabled state, so when a registry exists the
		// button stays disabled until the active server is connected.
		initializeActiveServerAction(this);
	}

	@Override
	public String getText() {
		// The label ends with the current test server name and is rebuilt on each call, so it
		// follows a change of the active server.
		return Messages
				.getString("ContentDesignerPage.SendTestDocumentTitle") + TestDestinationActionHelper.getServerName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// showWhile runs the task synchronously on the calling thread with a busy cursor shown;
		// Display.getCurrent() returns a display only when called on a UI thread.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

			public void run() {
				sendDocument();
			}
		});
	}

	/**
	 * Create, import and assign a new MText document to send to the test
	 * server.
	 */
	protected void sendDocument() {
		ContentDesignerController controller = mContentDesignerPage
				.getController();

		TestCase activeTestCase = mContentDesignerPage
				.getTestCaseManager().getActiveTestCase();

		IFile original = controller.getCurrentFile();
		// Stays empty when there is no active test case or when it is the default one, so the
		// default case adds no suffix.
		String activeTestCaseName = "";
		if (activeTestCase != null) {
			activeTestCaseName = activeTestCase.getName();
			if (activeTestCaseName.equals(TestCases.getDefaultTestCaseName())) {
				activeTestCaseName = "";
			} else {
				// Any other test case is appended after a '-' and escaped for file names, so file
				// Invoice.tonic with a case named Gold starts out as Invoice- followed by the
				// escaped case name.
				activeTestCaseName = "-"
						+ FilenameEscaper.escape(activeTestCaseName);
			}
		}
		// The base is the file name up to its first dot, so Invoice.v2.tonic gives Invoice.
		String docNameString = original.getName().substring(0,
				original.getName().indexOf('.'))
				+ activeTestCaseName;
		docNameString = SpecialCharacterEscaper
				.unescapeSpecialCharacters(docNameString);
		// Special-character escapes are first turned back into characters, then the validator gets
		// '_' as its replacement character for anything it rejects.
		docNameString = DocumentNameValidator.makeValidDocumentName(
				docNameString, '_');
		// The name is capped at 128 characters; a 140-character result keeps its first 128, which
		// can cut into the test case suffix.
		if (docNameString.length() > 128) {
			docNameString = docNameString.substring(0,
					128);
		}

		try {
			// fetch the document content from the controller
			String content = controller.getDocumentContent();
			// The content stream starts with a .BASE line naming the project of the document's
			// base; the editor text is then stored as UTF-8 bytes, and the IOException this can
			// raise is handled by the outer catch.
			Content tonicContent = new Content(
					new StringInputStream(".BASE "
							+ controller.getDocument().getBase()
									.getProjectName()));
			tonicContent.setTonicContent(content.getBytes("UTF-8"));

			// add all reference documents and variant documents
			// to the <content> object
			if (activeTestCase != null) {
				// Reference and variant documents of the active test case travel inside the same
				// content; without a test case only the text is sent.
				EmbeddedObjects emObj = activeTestCase
						.getEmbeddedObjects();
				emObj.saveToContent(tonicContent);
			}
			// generate binary representation
			InputStream tonicContentStream = tonicContent
					.getCompressedDataStream();
			// import the document under the preferred name
			try {
				// The cast requires the active descriptor's MText to be an MTextActivationServer;
				// refresh runs before the default folder is read.
				MTextActivationServer server = (MTextActivationServer)TestDestinationActionHelper.getActiveServerDescriptor().getMText();
				server.refresh();
				Folder defaultFolder = server.getDefaultFolder();
				// The document is placed in the server's default folder under the derived name.
				DocumentName docName = new DocumentName(new FolderName(
						defaultFolder.getQualifiedName()), docNameString);
				IResourceProvider resourceProvider = ((MTextActivationServer) server).getInternalResourceProvider();
				boolean importFile = true;
				// An existing document triggers a yes/no question; answering no skips the import
				// and shows no confirmation.
				if ( resourceProvider.existsDocument ( docName ) )
				{
					importFile = CommonPlugin.questionMessage(getShell(),
							Messages.getString("ContentDesignerPage.OverwriteConfirmationTitle"),
							Messages.format("ContentDesignerPage.OverwriteConfirmationMessage",docName.toString()));
				}
				
				if (importFile){
					// The first job imports the compressed stream as application/mtxz with
					// overwrite enabled, which the confirmation above permits; the returned
					// document is used only after this job executes.
					ServerJob job = server.createJob();	
					job.begin();
						
					Configuration config = server.getConfigurationFactory().newImportDocumentConfiguration();
					config.put("documentName", docName.getFullName());
					((CreateTextDocumentConfiguration)config).setOverwriteEnabled(true);
					PersistentTextDocument doc = job.importDocument(tonicContentStream, "application/mtxz", config);
					job.execute();	
					
					// A second job assigns the imported document, and save and close are called
					// between its begin and execute.
					job = server.createJob();	
					job.begin();
					job.assignDocument( doc );
					doc.save();
					doc.close();
					job.execute();
						
					// Providers that listen for resource changes are told that this document name
					// changed.
					if ( resourceProvider instanceof IResourceChangeListener )
					{
						((IResourceChangeListener)resourceProvider).resourceChanged(docName);
					}
					
					// The confirmation shows the full name taken from the imported document, cast
					// to its implementation class.
					CommonPlugin
					.displayMessage(
							CommonPlugin.getActiveShell(),
							Messages.getString("ContentDesignerPage.SendTestDocumentTitle"),
							Messages.format(
									"ContentDesignerPage.TestDocumentSend",
									((PersistentTextDocumentImpl) doc).getFullName()));
				} 
			} catch (MTextException | InvalidFolderNameException | ProviderException | MTextRuntimeException e) {
				// Server-side failures show an error dialog with the localized message and are
				// also logged with the full exception.
				CommonPlugin
						.errorMessage(
								this.getClass(),
								Messages.getString("ContentDesignerPage.ErrorSendingTestDocument"),
								e.getLocalizedMessage());
				CommonPlugin
						.logError(
								this.getClass(),
								Messages.getString("ContentDesignerPage.ErrorSendingTestDocument"),
								e);
			}
		} catch (IOException x) {
			// IOException while building the content gets only a message dialog, with no log
			// entry.
			CommonPlugin
					.displayMessage(
							CommonPlugin.getActiveShell(),
							Messages.getString("ContentDesigner.ErrorMsgTitle"),
							Messages.format(
									"ContentDesignerPage.ErrorSendingTestDocument",
									x.getMessage()));
		}
	}
	
	@Override
	public void dispose ()
	{
		// The null check and reset keep a repeated dispose from removing the listener twice.
		if (mActiveDescriptorChangeListenerRegistration != null) {
			mActiveDescriptorChangeListenerRegistration.removeHandler();
			mActiveDescriptorChangeListenerRegistration = null;
		}
	}


	/**
	 * Without a registry nothing is registered and the enabled state is left unchanged.
	 */
	public void initializeActiveServerAction(final Action action) {
		final ServerDescriptorRegistry registry = TestDestinationActionHelper.getServerDescriptorRegistry();
		if ( registry != null )
		{
			// Register for changes of the active descriptor
			IActiveServerDescriptorListener activeDescriptorChangeListener = new IActiveServerDescriptorListener() {
	
				// Never vetoes a change of the active descriptor.
				public boolean allowDescriptorChange(
						IServerDescriptor activeServerDescriptor, boolean stateChange) 
				{
					return true;
				}
	
				public void activeDescriptorChanged(
						IServerDescriptor activeServerDescriptor) 
				{
					checkActiveServerActionEnabled(action, activeServerDescriptor);				
				}
	
				public void activeDescriptorUpdated(
						IServerDescriptor activeServerDescriptor) 
				{
					checkActiveServerActionEnabled(action, activeServerDescriptor);
				}
			};
			
			registry.addActiveDescriptorChangeListener(activeDescriptorChangeListener);
	
			// The registration closes over registry and listener, so dispose removes exactly this
			// listener.
			mActiveDescriptorChangeListenerRegistration = () -> {
					registry.removeActiveDescriptorChangeListener(activeDescriptorChangeListener);
				};
			// Sets the initial state from the descriptor active now, because the listener only
			// reacts to later changes.
			checkActiveServerActionEnabled(action, registry.getActiveServerDescriptor());
		}
	}

	/**
	 * Enabled only for a non-null descriptor in state CONNECTED; a null descriptor or any other
	 * state disables the action.
	 */
	private void checkActiveServerActionEnabled(final Action action, IServerDescriptor activeServerDescriptor) {
		action.setEnabled ( activeServerDescriptor != null && activeServerDescriptor.getState() == IServerDescriptor.ServerState.CONNECTED);
	}

	/**
	 * Sending reads the edited content but does not change it.
	 */
	@Override
	protected boolean isContentModification() {
		return false;
	}


}
