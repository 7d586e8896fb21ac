/*
 * Tests the template open in the content designer by importing it, with the active test case's
 * embedded data, into a "_testEditor" subfolder of the active server's default folder, then
 * opening that document in the external browser through a local servlet URL. run shows a busy
 * cursor around testInEndUserEditor, which builds the name and content, imports in one server job
 * and saves in a second, notifies the resource provider, and hands off to openInEndUserEditor,
 * which builds the URL later on the UI thread. A listener registered at construction keeps the
 * enabled state and text in step with the active server descriptor's connection state, and dispose
 * removes it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextRuntimeException;
import de.dorrevia.mtext.api.PersistentTextDocument;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.server.ServerJob;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.client.impl.server.CreateTextDocumentConfiguration;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.client.impl.server.PersistentTextDocumentImpl;
import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.ui.UI;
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
import de.dorrevia.mtext.tonic.workbench.templateTesting.TemplateTestingPlugin;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.util.misc.PasswordEncryptor;
import de.dorrevia.mtext.util.misc.UserEnc;
import de.dorrevia.mtext.util.options.DefaultLogin;
import de.dorrevia.mtext.util.streamio.StringInputStream;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.handler.ConnectHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * An action implementation of TestInEndUserEditor
 *
 */
public class TestInEndUserEditorAction extends AbstractAction implements TestDestinationActionHelper.ActiveServerAction
{
	/**
	 * Used both as the command definition id and as the action id, so key bindings and
	 * contribution lookups find this action under the same string.
	 */
	public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.testInEndUserEditor";
	/**
	 * Path segment placed between "/mtext" and the document's full name in the browser URL.
	 */
	private static final String SERVLET_URL_OPEN = "/app/ui/open/";
	/**
	 * Matched by exact, case-sensitive name in checkTestFolderExist and created there when absent.
	 */
	private static final String TEST_IN_END_USER_EDITOR_SUBFOLDER = "_testEditor";

	/**
	 * Source of the controller, the current file and the test case manager used for each run.
	 */
	private ContentDesignerPage mContentDesignerPage;
	/**
	 * Set only when a server descriptor registry exists; dispose uses it to unregister the
	 * listener.
	 */
	private HandlerRegistration mActiveDescriptorChangeListenerRegistration;

	public TestInEndUserEditorAction(ContentDesignerPage page, Shell shell)
	{
		// The title passed here is replaced by checkActiveServerActionEnabled as soon as a
		// registry exists, for example by "title: serverName" when connected.
		super(page.getShell(), Messages.getString("ContentDesignerPage.TestInEndUserEditorTitle"), IAction.AS_PUSH_BUTTON);
		setActionDefinitionId(ACTION_DEFINITION_ID);
		setId(ACTION_DEFINITION_ID);
		setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/testInEndUserEditor.png"));

		mContentDesignerPage = page;

		// Registers the descriptor listener and sets the initial enabled state and text right
		// away, so the action is disabled until a server is connected.
		initializeActiveServerAction(this);
	}

	/**
	 * Test the current document in the end user editor.
	 */
	@Override
	public void run()
	{
		// The runnable runs synchronously on the calling thread while the busy cursor is shown;
		// only the browser opening is deferred.
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
		{
			@Override
			public void run()
			{
				testInEndUserEditor();
			}
		});

	}

	/**
	 * Failures never propagate: a communication timeout triggers a reconnect, while other server
	 * errors and IO errors show an error message and are logged.
	 */
	protected void testInEndUserEditor()
	{
		ContentDesignerController controller = mContentDesignerPage.getController();
		TestCase activeTestCase = mContentDesignerPage.getTestCaseManager().getActiveTestCase();

		IFile original = controller.getCurrentFile();

		// construct a document name
		String activeTestCaseName = "";
		// With no active test case, or the default one, the name is the file's base name;
		// otherwise "-" plus the escaped test case name is appended, so "Letter.tonic" with test
		// case T gives "Letter-" followed by the escaped T.
		if (activeTestCase != null)
		{
			activeTestCaseName = activeTestCase.getName();
			if (activeTestCaseName.equals(TestCases.getDefaultTestCaseName()))
			{
				activeTestCaseName = "";
			}
			else
			{
				activeTestCaseName = "-" + FilenameEscaper.escape(activeTestCaseName);
			}
		}
		// The base name is cut at the first dot, so "a.b.tonic" yields "a"; the file name must
		// contain a dot for substring to succeed.
		String docNameString = original.getName().substring(0, original.getName().indexOf('.')) + activeTestCaseName;
		docNameString = SpecialCharacterEscaper.unescapeSpecialCharacters(docNameString);
		// Characters not allowed in document names are replaced by '_' after special-character
		// escapes are undone.
		docNameString = DocumentNameValidator.makeValidDocumentName(docNameString, '_');
		// make sure document name string has at most 128 characters
		if (docNameString.length() > 128)
		{
			// Keeps the first 128 characters, so a 150-character name loses its last 22, possibly
			// including the test case suffix.
			docNameString = docNameString.substring(0, 128);
		}

		try
		{
			// create a tonic content and set the test case data
			String content = controller.getDocumentContent();
			// The content is seeded with a ".BASE" line naming the project of the document's base
			// before the template bytes are set.
			Content tonicContent = new Content(new StringInputStream(".BASE " + controller.getDocument().getBase().getProjectName()));
			// Encoding to UTF-8 can throw an IOException, which the outer catch reports.
			tonicContent.setTonicContent(content.getBytes("UTF-8"));
			if (activeTestCase != null)
			{
				// The test case's embedded objects are written into the same content, so the
				// imported document carries the test data.
				EmbeddedObjects embeddedObjects = activeTestCase.getEmbeddedObjects();
				embeddedObjects.saveToContent(tonicContent);
			}
			// The compressed stream is what the import below reads as "application/mtxz".
			InputStream tonicContentStream = tonicContent.getCompressedDataStream();

			try
			{

				// Taken from the active server descriptor, so the document goes to whichever
				// server is active at run time.
				MTextActivationServer server = (MTextActivationServer)TestDestinationActionHelper.getActiveServerDescriptor().getMText();

				// refresh the connection
				server.refresh();

				// check if testfolder _testEditor, to where document shall be imported, exists and create it if not
				Folder defaultFolder = server.getDefaultFolder();

				// From here on, the default folder means the "_testEditor" subfolder, created on
				// demand.
				defaultFolder = checkTestFolderExist(defaultFolder);

				// create document name
				DocumentName docName = new DocumentName(new FolderName(defaultFolder.getQualifiedName()), docNameString);

				// resource provider to be notified about the changed document
				IResourceProvider resourceProvider = server.getInternalResourceProvider();

				// save document on server
				ServerJob job = server.createJob();
				// The import job must execute before the document can be assigned to the second
				// job, which saves and closes it.
				job.begin();
				// import tonic content to doc store
				Configuration config = server.getConfigurationFactory().newImportDocumentConfiguration();
				// Overwrite is enabled, so running the test again for the same template and test
				// case replaces the earlier document.
				config.put("documentName", docName.getFullName());
				((CreateTextDocumentConfiguration)config).setOverwriteEnabled(true); // overwrite existing document
				PersistentTextDocument doc = job.importDocument(tonicContentStream, "application/mtxz", config);
				job.execute();
				job = server.createJob();
				job.begin();
				job.assignDocument(doc);
				doc.save();
				doc.close();
				job.execute();

				// Only providers that also listen for changes are told, so views backed by them
				// can pick up the new or replaced document.
				if (resourceProvider instanceof IResourceChangeListener)
				{
					((IResourceChangeListener)resourceProvider).resourceChanged(docName);
				}

				// finally open the end user editor with the test document
				openInEndUserEditor((PersistentTextDocumentImpl)doc);

			}
			catch (MTextException | InvalidFolderNameException | URISyntaxException | MTextRuntimeException e)
			{
				// check if communication timeout
				if (e instanceof MTextRuntimeException
						&& MTextImpl.getCommunicationTimeoutExpiredException((MTextRuntimeException)e) != null)
				{
					// reconnect to the active server
					ServerDescriptor descriptor = TestDestinationActionHelper.getActiveServerDescriptor();
					// After a timeout the connection is rebuilt but the import is not retried; the
					// user has to run the action again.
					try
					{
						// If the reconnect itself fails, the import error message is shown and the
						// reconnect exception is logged.
						ConnectHandler.reconnect(descriptor, true);
					}
					catch (Exception ex)
					{
						CommonPlugin.displayMessage(CommonPlugin.getActiveShell(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
								.getString("ContentDesignerPage.ErrorImportingTestEndUserEditorDocument"));
						CommonPlugin.logError(getClass(), Messages.getString("ContentDesignerPage.ErrorImportingTestEndUserEditorDocument"), ex);
					}
				}
				else
				{
					CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
							.getString("ContentDesignerPage.ErrorImportingTestEndUserEditorDocument"));
					CommonPlugin.logError(getClass(), Messages.getString("ContentDesignerPage.ErrorImportingTestEndUserEditorDocument"), e);
				}
			}
		}
		catch (IOException e)
		{
			// Reached for IO failures while building the content or preparing the browser URL,
			// using the same message as the import errors.
			CommonPlugin.displayMessage(CommonPlugin.getActiveShell(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
					.getString("ContentDesignerPage.ErrorImportingTestEndUserEditorDocument"));
			CommonPlugin.logError(getClass(), Messages.getString("ContentDesignerPage.ErrorImportingTestEndUserEditorDocument"), e);
		}
	}

	/**
	 * Scans the direct subfolders in order and returns the first with the exact test folder name;
	 * otherwise creates it, and server exceptions pass up to testInEndUserEditor.
	 */
	private Folder checkTestFolderExist(Folder folder)
			throws FolderDeletedException, MTextInstanceClosedException, FolderCreationException, MTextCommunicationException
	{

		ReadOnlyListIterator subFolders = folder.getSubFolders();
		Folder subFolder;
		while (subFolders.hasNext())
		{
			subFolder = (Folder)subFolders.next();
			if (subFolder.getName().equals(TEST_IN_END_USER_EDITOR_SUBFOLDER))
				return subFolder;
		}
		return folder.createSubFolder(TEST_IN_END_USER_EDITOR_SUBFOLDER);
	}

	/**
	 * Only a REST server descriptor can serve the editor URL; for any other type an error is shown
	 * and no browser opens.
	 */
	private void openInEndUserEditor(PersistentTextDocumentImpl doc) throws IOException, URISyntaxException
	{
		ServerDescriptorRegistry registry = TestDestinationActionHelper.getServerDescriptorRegistry();
		if (!registry.getActiveServerDescriptor().getServerType().equals("REST"))
		{
			CommonPlugin.errorMessage(getClass(), null, Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages.getString("ContentDesignerPage.NoRESTServerDescriptorConnected"));
			return;
		}

		// Deferred to the UI thread, so exceptions here are handled inside the runnable and never
		// reach testInEndUserEditor's catch blocks.
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// open default browser via IWorkbenchBrowserSupport
				try
				{
					URI jettyServer = TemplateTestingPlugin.getInstance().getRunningJettyURI();
					String docURLString = "http://" + ContentDesignerPlugin.getDefault().getTemplateTestingLocalhostIPAddress() + ":" + jettyServer.getPort() + "/mtext";
					docURLString += SERVLET_URL_OPEN + doc.getFullName().replace("\\", "%5C");

					// append auto login data to Text Provider URL
					MText mText = TestDestinationActionHelper.getActiveServerDescriptor().getMText();
					// Login data is appended only for an activation server connection that does
					// not use SSO: Windows default login with auto login sends an encrypted user
					// name, otherwise user and encoded password are sent.
					if (mText instanceof MTextActivationServerImpl && !((MTextImpl)mText).isUsingSSO())
					{
						boolean autoLogin = ((MTextImpl)mText).isAutoLogin();
						if (autoLogin && DefaultLogin.WINDOWS.equals(UI.getInstance().getUIOptions().getDefaultLogin()))
						{
							docURLString += "?usernameEncrypted=" + UserEnc.encrypt(mText.getCurrentUser().getLoginId());
						}
						else
						{
							docURLString += "?user=" + mText.getCurrentUser().getLoginId() + "&password="
									+ PasswordEncryptor.encode(((MTextActivationServerImpl)mText).getLoginPassword());
						}
					}

					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(docURLString));
				}
				catch (Exception e)
				{
					// The exception message fills the second placeholder of the message pattern;
					// the first is given null.
					CommonPlugin.errorMessage(getClass(), null, Messages.getString("ContentDesigner.ErrorMsgTitle"), MessageFormat
							.format(Messages.getString("ContentDesignerPage.ErrorOpeningExternalEditor"), null, e.getMessage()));
					CommonPlugin.logError(getClass(), Messages.getString("ContentDesignerPage.ErrorOpeningExternalEditor"), e);
				}
			}
		});
	}

	/**
	 * Importing and opening a test document does not change the editor's content.
	 */
	@Override
	protected boolean isContentModification()
	{
		return false;
	}

	/**
	 * Clearing the registration makes a second dispose a no-op.
	 */
	@Override
	public void dispose()
	{
		if (mActiveDescriptorChangeListenerRegistration != null)
		{
			mActiveDescriptorChangeListenerRegistration.removeHandler();
			mActiveDescriptorChangeListenerRegistration = null;
		}
	}

	/**
	 * The listener updates the given action rather than this instance, and its registration is
	 * stored in this instance's field for dispose.
	 */
	public void initializeActiveServerAction(final Action action)
	{
		ServerDescriptorRegistry registry = TestDestinationActionHelper.getServerDescriptorRegistry();
		if (registry != null)
		{
			// register ServerDescriptor change listener for enabling/disabling the 'Open in End User Editor' action
			IActiveServerDescriptorListener activeDescriptorChangeListener = new IActiveServerDescriptorListener()
			{
				public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean stateChange)
				{
					// Never vetoes a descriptor change; the listener only reacts to changes.
					return true;
				}

				public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor)
				{
					checkActiveServerActionEnabled(action, activeServerDescriptor);
				}

				public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor)
				{
					checkActiveServerActionEnabled(action, activeServerDescriptor);
				}
			};
			registry.addActiveDescriptorChangeListener(activeDescriptorChangeListener);
			// Captures the registry and listener so dispose can unregister exactly this listener.
			mActiveDescriptorChangeListenerRegistration = new HandlerRegistration()
			{
				@Override
				public void removeHandler()
				{
					registry.removeActiveDescriptorChangeListener(activeDescriptorChangeListener);
				}
			};

			// check if the 'Open in End User Editor' action has to be enabled or disabled for the current server descriptor
			checkActiveServerActionEnabled(action, registry.getActiveServerDescriptor());
		}
	}

	/**
	 * Enabled only for a non-null descriptor in CONNECTED state, whose name is then shown in the
	 * text, for example "title: Server1"; otherwise the action is disabled and shows the plain
	 * title.
	 */
	private void checkActiveServerActionEnabled(Action action, IServerDescriptor activeServerDescriptor)
	{
		if (activeServerDescriptor != null && activeServerDescriptor.getState() == IServerDescriptor.ServerState.CONNECTED)
		{
			action.setEnabled(true);
			action.setText(Messages.getString("ContentDesignerPage.TestInEndUserEditorTitle") + ": " + activeServerDescriptor.getName());
		}
		else
		{
			action.setEnabled(false);
			action.setText(Messages.getString("ContentDesignerPage.TestInEndUserEditorTitle"));
		}
	}

}
