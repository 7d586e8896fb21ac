/*
 * Builds JFace actions for the rendering destinations read from the formatter configuration, keeps
 * them by lower-cased name, and picks one by name or falls back to the alphabetically first. A
 * drop-down menu creator lists the actions marked as server actions first, then a separator, then
 * the remaining actions. Server actions are enabled only while the active server descriptor
 * reports CONNECTED, which is tracked through listeners registered with the plugin's descriptor
 * registry. Static helpers send a document to the active server's "OMS" destination and report the
 * outcome through a message callback. registerAction, getActions and the menu expect createActions
 * to have run, either directly or lazily through getAction or isActionEnabled; dispose removes
 * every listener and disposes the actions.
 */
package de.dorrevia.mtext.workbench.controlcenter;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.TaskInvokePostProcessData;
import de.dorrevia.mtext.clientserver.TaskResultInvokePostProcess;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MultipleFormatExceptions;
import de.dorrevia.mtext.editor.ui.DocumentExportException;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.OpenExportedFileHelper;
import de.dorrevia.mtext.tonic.module.HandlerRegistration;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlgraphics.util.io.MultiFileOutputStream;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.services.IDisposable;

public class TestDestinationActionHelper implements IDisposable
{
	/**
	 * Output stream that writes to the given file unless multi-file output is active, in which
	 * case the superclass supplies the file names.
	 */
	public static class MultiStream extends MultiFileOutputStream
	{
		private final File mFile;
		public MultiStream(final File file) {
			super(file);
			mFile = file;
		}

		@Override
		protected String getNextFileName() {
			String result;
			if (isMultiStreamOutput())
				result = super.getNextFileName();
			else
				result = mFile.getAbsolutePath();
			return result;
		}

		/**
		 * Numbering is shifted to start at one: fileNumber 0 asks the helper for split file 1,
		 * fileNumber 1 for split file 2.
		 */
		protected String computeNextFileName(final int fileNumber) {
			return OpenExportedFileHelper.getSplitFileName(mFile, fileNumber + 1);
		}
	}

	public static final String DEFAULT_DESTINATION_NAME = "export-application/pdf";

	public static final String UNKNOWN_ICON = "icons/unknown.gif";

	public interface IActionCreator
	{
		Action createAction(Destination destination);

		Action createOpenXmlAction();

		Action createCompareWithServerAction();
	}

	/**
	 * Actions implementing this are stored in the server action map as well as the general one,
	 * and are listed first in the drop-down menu.
	 */
	public interface ActiveServerAction
	{
		// Marker interface
	}

	/**
	 * createTaskExportToOMS calls the three-argument form on success and the one-argument form
	 * with the error text on failure.
	 */
	public interface ExportToOmsMessage
	{
		void setMessage(String successText, String documentName, String inputId);

		void setMessage(String text);

		String getMessage();
	}

	public interface ExecuteActionListener
	{
		void actionExecuted(String documentId);
	}

	/**
	 * All registered actions keyed by lower-cased name; null until createActions runs, then kept
	 * non-null even after disposal.
	 */
	private Map<String, Action> mActions;
	/**
	 * Subset of mActions holding only ActiveServerAction instances, under the same keys.
	 */
	private Map<String, Action> mServerActions;

	/**
	 * Removal handles for registry listeners added by initializeActiveServerAction; dispose runs
	 * and clears them.
	 */
	private List<HandlerRegistration> mActiveDescriptorChangeListenerRegistrations = new ArrayList<HandlerRegistration>();

	private IActionCreator mActionCreator;

	public TestDestinationActionHelper(final IActionCreator actionCreator)
	{
		mActionCreator = actionCreator;
	}

	public void createActions()
	{
		// Disposes actions from an earlier call so that rebuilding does not leave the old ones
		// alive.
		disposeActions();

		mActions = new HashMap<String, Action>();
		mServerActions = new HashMap<String, Action>();

		FormatterConfiguration config;
		try
		{
			// If reading the configuration throws, the maps stay empty rather than null, so
			// getAction and isActionEnabled will not try to rebuild them.
			config = UI.getInstance().getFormatterConfiguration(null);
		}
		catch (final RuntimeException e)
		{
			config = null;
		}
		if (config != null)
		{
			for (final String name : config.getDestinationNames())
			{
				try
				{
					final Destination destination = config.getDestination(name);
					final Action action = mActionCreator.createAction(destination);
					registerAction(name, action);
				}
				catch (final ConfigurationException e)
				{
					CommonPlugin.logError(getClass(), "Unable to read rendering destination configuration " + name, e);
				}
			}

			// These two actions are keyed by their display text, so they share the key space with
			// destination names; a text matching a destination name, ignoring case, replaces that
			// destination's action.
			Action action = mActionCreator.createOpenXmlAction();
			if (action != null) {
				registerAction(action.getText(), action);
			}

			action = mActionCreator.createCompareWithServerAction();
			if (action != null) {
				registerAction(action.getText(), action);
			}
		}
	}

	public void registerAction(final String name, final Action action) {
		// Keys are lower-cased so that lookups through getAction are case-insensitive.
		final String n = name.toLowerCase();
		// Any earlier action under the same key is removed from both maps and disposed first;
		// passing a null action therefore just removes the entry.
		disposeAction(n);
		if (action != null)
		{
			mActions.put(n, action);
			if (action instanceof ActiveServerAction) {
				mServerActions.put(n, action);
			}
		}
	}

	private void disposeAction(final String name) {
		final String n = name.toLowerCase();
		final Action oldAction = mActions.remove(n);
		mServerActions.remove(n);
		disposeAction(oldAction);
	}

	private void disposeAction(final Action action) {
		// Only actions that implement IDisposable get an explicit dispose call.
		if (action instanceof IDisposable) {
			((IDisposable)action).dispose();
		}
	}

	public Action getAction(final String actionName)
	{
		Action action = null;
		// Builds the actions lazily on first use.
		if (mActions == null) {
			createActions();
		}

		if (mActions != null)
		{
			if (!StringUtilities.isEmpty(actionName)) {
				action = mActions.get(actionName.toLowerCase());
			}
			// An empty or unknown name falls back to the first key in sorted order. With keys
			// "export-application/pdf" and "export-text/html" and the name "xyz", the pdf action
			// is returned. The result is null only when no action is registered.
			if (action == null)
			{
				if (mActions.size() > 0)
				{
					final List<String> destinations = new ArrayList<String>(mActions.keySet());
					Collections.sort(destinations);
					action = mActions.get(destinations.get(0).toLowerCase());
				}
			}
		}
		return action;
	}

	public Map<String, Action> getActions()
	{
		return mActions;
	}

	public Map<String, Action> getServerActions() {
		return mServerActions;
	}

	public ImageDescriptor getDefaultImageDescriptor(final String actionName, final ImageDescriptor defaultImageDescriptor)
	{
		ImageDescriptor result = null;
		final Action defaultAction = getAction(actionName);
		if (defaultAction != null) {
			result = defaultAction.getImageDescriptor();
		}

		// Falls back to the bundled unknown icon when no action is found or the action has no
		// image.
		return result != null ? result : ImageDescriptor.createFromFile(ControlCenterPlugin.class, UNKNOWN_ICON);
	}

	public boolean isActionEnabled()
	{
		if (mActions == null) {
			createActions();
		}

		// True as soon as at least one action is registered; false when configuration loading
		// yielded nothing or after dispose has cleared the maps.
		if (mActions != null && mActions.size() > 0) {
			return true;
		}
		return false;
	}

	public String getActionText(final String actionName, final String defaultValue)
	{
		final Action defaultAction = getAction(actionName);
		if (defaultAction != null) {
			return defaultAction.getText();
		}
		return defaultValue;
	}

	public String getActionToolTipText(final String actionName, final String defaultValue)
	{
		final Action defaultAction = getAction(actionName);
		if (defaultAction != null) {
			return defaultAction.getToolTipText();
		}
		return defaultValue;
	}

	public void reportException(final File file, final Throwable e)
	{
		final StringBuilder errorText = new StringBuilder();
		boolean logException = true;
		// A stack trace is logged only for unchecked failures; other exceptions are logged by
		// their string form.
		final boolean logStacktrace = (e instanceof RuntimeException || e instanceof Error);
		// Format errors are shown to the user but not logged. For example, a
		// MultipleFormatExceptions holding three errors produces three lines of text and no log
		// entry.
		if (e instanceof MultipleFormatExceptions)
		{
			final MultipleFormatExceptions list = (MultipleFormatExceptions)e;
			for (final MTextFormatException fe : list.getErrors()) {
				errorText.append(fe.getLocalizedMessage()).append("\n");
			}
			logException = false;
		}
		else if (e instanceof MTextFormatException)
		{
			final MTextFormatException sue = (MTextFormatException)e;
			errorText.append(sue.getLocalizedMessage());
			logException = false;
		}
		else
		{
			errorText.append(e.getLocalizedMessage());
		}

		if (logException)
		{
			if (logStacktrace) {
				CommonPlugin.logError(TestDestinationActionHelper.class, e.toString(), e);
			}
			else {
				CommonPlugin.logError(TestDestinationActionHelper.class, e.toString());
			}
		}

		// The dialog names the file and shows at most ten lines of the collected error text.
		CommonPlugin.displayMessage(CommonPlugin.getActiveShell(), Messages.getString("TestDestinationAction.ErrorTitle"), Messages.format("TestDestinationAction.ErrorExportingDocument", file, getShortenedErrorMessage(errorText.toString())));
	}

	private String getShortenedErrorMessage(final String message) {
		final int linesCount = 10;
		// split drops trailing empty strings, so a text ending in a single newline counts one line
		// fewer than its newline characters suggest.
		final String[] lines = message.split("\n");
		// With 12 lines, the first 10 are joined by newlines and a final "..." line is appended;
		// 10 or fewer lines are returned unchanged.
		if (lines.length > linesCount)
		{
			final StringBuilder result = new StringBuilder();
			for (int i = 0; i < linesCount; i++) {
				if (i > 0) {
					result.append("\n");
				}
				result.append(lines[i]);
			}
			result.append("\n...");
			return result.toString();
		}
		return message;
	}

	public IMenuCreator getMenuCreator() {
		// Each call returns a new creator with its own menu, which it disposes itself.
		return new DestinationsDropDownCreator();
	}

	private class DestinationsDropDownCreator implements IMenuCreator
	{
		private Menu mMenu;

		@Override
		public void dispose()
		{
			if (mMenu != null)
			{
				mMenu.dispose();
				mMenu = null;
			}
		}

		@Override
		public Menu getMenu(final Control parent)
		{
			// The previous menu is disposed so each opening rebuilds the items from the current
			// action maps.
			dispose();
			mMenu = new Menu(parent);
			fillMenu(mMenu);
			return mMenu;
		}

		@Override
		public Menu getMenu(final Menu parent) {
			dispose();
			mMenu = new Menu(parent);
			fillMenu(mMenu);
			return mMenu;
		}

		/**
		 * Server actions come first in sorted key order, followed by a separator only if there is
		 * at least one of them. The remaining actions follow in sorted order, with keys already
		 * listed as server actions skipped.
		 */
		private void fillMenu(final Menu parent) {
			final Map<String, Action> serverActions = getServerActions();
			final List<String> serverDestinations = new ArrayList<>(serverActions.keySet());
			Collections.sort(serverDestinations);
			for (final String name : serverDestinations) {
				addActionToMenu(mMenu, serverActions.get(name.toLowerCase()));
			}
			if (!serverDestinations.isEmpty()) {
				new MenuItem(mMenu, SWT.SEPARATOR);
			}

			final Map<String, Action> actions = getActions();
			final List<String> destinations = new ArrayList<String>(actions.keySet());
			Collections.sort(destinations);
			for (final String name : destinations) {
				if (!serverDestinations.contains(name)) {
					addActionToMenu(mMenu, actions.get(name.toLowerCase()));
				}
			}
		}

		protected void addActionToMenu(final Menu parent, final IAction action) {
			final ActionContributionItem item = new ActionContributionItem(action);
			// An index of -1 appends the item at the end of the menu.
			item.fill(parent, -1);
		}
	}

	public static ServerDescriptorRegistry getServerDescriptorRegistry() {
		final ControlCenterPlugin plugin = ControlCenterPlugin.getDefault();
		// Returns null when the plugin has no default instance, and callers check for that.
		if (plugin != null) {
			return plugin.getServerDescriptorRegistry();
		}
		return null;
	}

	public static ServerDescriptor getActiveServerDescriptor() {
		ServerDescriptor result = null;
		final ServerDescriptorRegistry registry = getServerDescriptorRegistry();
		if (registry != null) {
			result = registry.getActiveServerDescriptor();
		}
		return result;
	}


	public void initializeActiveServerAction(final Action action)
	{
		final ServerDescriptorRegistry registry = getServerDescriptorRegistry();
		if (registry != null)
		{
			// The listener never vetoes a descriptor change and refreshes the action's enabled
			// state on both change and update events.
			final IActiveServerDescriptorListener activeDescriptorChangeListener = new IActiveServerDescriptorListener()
			{
				@Override
				public boolean allowDescriptorChange(final IServerDescriptor activeServerDescriptor, final boolean stateChange) {
					return true;
				}

				@Override
				public void activeDescriptorChanged(final IServerDescriptor activeServerDescriptor)
				{
					checkActiveServerActionEnabled(action, activeServerDescriptor);
				}

				@Override
				public void activeDescriptorUpdated(final IServerDescriptor activeServerDescriptor) {
					checkActiveServerActionEnabled(action, activeServerDescriptor);
				}
			};

			registry.addActiveDescriptorChangeListener(activeDescriptorChangeListener);
			// The handle is stored so that dispose can remove the listener from this registry.
			mActiveDescriptorChangeListenerRegistrations.add(new HandlerRegistration()
			{
				@Override
				public void removeHandler() {
					registry.removeActiveDescriptorChangeListener(activeDescriptorChangeListener);
				}
			});

			// Sets the initial state right away, since the listener reacts only to later changes.
			// Without a registry the action's enabled state is left as it was.
			checkActiveServerActionEnabled(action, registry.getActiveServerDescriptor());
		}
	}

	private void checkActiveServerActionEnabled(final Action action, final IServerDescriptor activeServerDescriptor) {
		// Enabled only when there is an active descriptor and its state is CONNECTED; a null
		// descriptor disables the action.
		action.setEnabled(activeServerDescriptor != null && activeServerDescriptor.getState() == IServerDescriptor.ServerState.CONNECTED);
	}

	public static String getServerName() {
		final ServerDescriptor activeServerDescriptor = getActiveServerDescriptor();
		// Yields an empty string when no server is active.
		return activeServerDescriptor == null ? "" : activeServerDescriptor.getName();
	}

	public static void createTaskExportToOMS(final DocumentName documentName, final byte[] mfd, final Map extensionContextUserData, final ExportToOmsMessage exportToOmsMessage)
	{
		// Every exception is caught here and turned into a message for the callback, so callers
		// receive either a success text or an error text.
		try
		{
			String inputIDStr = "";
			final Map<String, Object> postProcessorResults = exportToOms(mfd, extensionContextUserData);

			if (postProcessorResults != null)
			{
				final Object inputIDObj = postProcessorResults.get("InputId");
				// Only a Long InputId is shown: 42L becomes "42", while a missing or differently
				// typed value leaves the id empty.
				if (inputIDObj instanceof Long)
				{
					inputIDStr += Long.toString(((Long)inputIDObj).longValue());
				}
			}

			exportToOmsMessage.setMessage(Messages.getString("SendToOMSAction.SucessfullySent"), documentName.getName(), inputIDStr);
		}
		catch (final Exception e)
		{
			String message = e.getLocalizedMessage();
			if (StringUtilities.isEmpty(message)) {
				message = Messages.format("SendToOMSAction.ErrorSending", documentName);
			}

			// Each reason of an export exception is appended on its own line, using the plain
			// message when the localized one is empty.
			if (e instanceof DocumentExportException)
			{
				final DocumentExportException dee = (DocumentExportException)e;
				final StringBuilder reasons = new StringBuilder(message);
				for (final Exception reason : dee.getReasons())
				{
					reasons.append("\n");
					reasons.append(StringUtilities.isEmpty(reason.getLocalizedMessage()) ? reason.getMessage() : reason.getLocalizedMessage());
				}
				message = reasons.toString();
			}
			CommonPlugin.logError("de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper", "Sending document " + documentName.getName() + " to M/OMS failed.", e);

			exportToOmsMessage.setMessage(message);
		}
	}

	/**
	 * Expects an active server descriptor whose MText is an MTextImpl, and sends the MFD bytes
	 * with the user data as a post-process task to the "OMS" destination.
	 */
	public static Map<String, Object> exportToOms(final byte[] mfd, final Map extensionContextUserData) throws OperationFailedException
	{
		final ServerDescriptor activeServerDescriptor = TestDestinationActionHelper.getActiveServerDescriptor();
		final MText mtext = activeServerDescriptor.getMText();
		final TaskInvokePostProcessData task = new TaskInvokePostProcessData();
		task.setMFD(mfd);
		task.setExtensionContextUserData(extensionContextUserData);
		task.setDestinationName("OMS");
		final TaskResultInvokePostProcess invokeResult = (TaskResultInvokePostProcess)((MTextImpl)mtext).executeSingleTask(task);

		// Any non-zero return code becomes an OperationFailedException carrying both an English
		// message and a localized one.
		if (invokeResult.getReturnCode() != 0) {
			final String message =  MessageFormat.format("Printing to M/OMS on server failed, error message: {0}", invokeResult.getError());
			final String localizedMessage = Messages.format("SendToOMSAction.ErrorPrintToOMSOnServer", invokeResult.getError());
			throw new OperationFailedException(message, localizedMessage);
		}
		final Map<String, Object> postProcessorResults = invokeResult.getPostProcessorResults();
		// The map may be null, and createTaskExportToOMS checks for that.
		return postProcessorResults;
	}

	@Override
	public void dispose()
	{
		// Listeners are removed before the actions are disposed, and the list is cleared so that a
		// second dispose removes nothing twice.
		for (final HandlerRegistration handlerRegistration : mActiveDescriptorChangeListenerRegistrations) {
			handlerRegistration.removeHandler();
		}
		mActiveDescriptorChangeListenerRegistrations.clear();

		disposeActions();
	}

	private void disposeActions()
	{
		if (mActions != null)
		{
			for (final Action action : mActions.values())
				disposeAction(action);
			// The maps are cleared but not set to null, so later getAction calls return null
			// instead of rebuilding the actions.
			mActions.clear();
			mServerActions.clear();
		}
	}
}
