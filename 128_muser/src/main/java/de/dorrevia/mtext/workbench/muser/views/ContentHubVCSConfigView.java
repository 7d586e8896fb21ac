/*
 * Edits a global VCS configuration kept as a JSON string attribute on the one role that
 * MUserHelperImpl.isGlobalConfigObject accepts. The constructor and refreshListInternal find that
 * role, read its JSON with getJsonFromDB and parse it into mConfig. initView then builds the SWT
 * controls, the content provider, the view creator and the toolbar actions around that config.
 * Edits and validation go through setDirty and setStatus, and mInvalidState blocks saving while
 * the config has errors. refactorUserConfig only queues id renames; writeChanges stores the JSON
 * produced by getResult, replays the queued renames across the VCS attributes of every role and
 * user, and then saves the role.
 */
package de.dorrevia.mtext.workbench.muser.views;

import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.contenthubsupport.gwtcompatible.BackendMode;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostRef;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSUserConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.parsers.VCSConfigParser;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade.VCSUpgradeFailure;
import de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.internalapi.activation.MUserRole;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.IConfigView;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigContentProvider;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigViewCreator;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.muser.ContentHubVCSConfigMUserUtils;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.operations.KeyBasedPropertyOperation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchPartConstants;

public class ContentHubVCSConfigView extends UserBaseView implements IConfigView
{
	/**
	 * Wraps mConfig for the viewer and produces the edited config that getResult serializes.
	 */
	private VCSConfigContentProvider mProvider;
	/**
	 * Two status lines that show the first and second line of a validation error message;
	 * setStatus fills both.
	 */
	private StatusLineManager mStatusManager;
	private SashForm mSashForm;
	private Text mDescriptionText;
	private Composite mMainComposite;
	private boolean mDirty = false;
	private MUserRole mRole;
	private StatusLineManager mStatusManager2;
	/**
	 * Set by setStatus for any non-OK status; while true, doSave, applyChanges and
	 * promptToSaveOnClose refuse to write and offer to discard instead.
	 */
	private boolean mInvalidState = false;
	/**
	 * Full error text of the last failing status, including lines beyond the two that the status
	 * lines can show.
	 */
	private String mMessage = "";
	private VCSConfig mConfig;
	/**
	 * Pending id renames in insertion order, added by refactorUserConfig and replayed only by
	 * writeChanges through modifyUserConfig.
	 */
	private Deque<UserConfigEditMemory> mEditMemoryList;
	private VCSConfigViewCreator mCreator;
	/**
	 * True only after refreshListInternal has found the global config role; every toolbar action
	 * checks it in isEnabled.
	 */
	private boolean mActive;
	private IToolBarManager mManager;
	/**
	 * One resolver for the life of the view, shared by the provider, the creator and the preview
	 * action, so replacing its map changes what every part resolves.
	 */
	private final VCSConfigVariableResolver mResolver = new VCSConfigVariableResolver();
	private VCSConfigWizardUtils.VCSConfigMUserResolverInfo mResolverInfo;
	private UsersSelectionDialog mDialog;
	/**
	 * Gates revert, import, export and isActive; fetched again on each initView.
	 */
	private boolean mIsUserRightsAdmin;


	/**
	 * Takes the first role that isGlobalConfigObject accepts. If there is none, or parsing fails,
	 * mConfig stays an empty VCSConfig and the error is only logged. The parser receives
	 * writeChanges as a callback; any call it makes stores JSON on mRole and saves the role,
	 * exactly as a normal save does.
	 */
	public ContentHubVCSConfigView()
	{
		Collection<MUserRole> roleDefinitions = getFromHelper(h -> h.getRoleDefinitions(), null);
		if(roleDefinitions != null)
		{
			for(MUserRole role : roleDefinitions)
			{
				if(MUserHelperImpl.isGlobalConfigObject(role))
				{
					mRole = role;
					break;
				}
			}
		}

		mEditMemoryList = new ArrayDeque<>();
		mConfig = new VCSConfig();
		try
		{
			if(mRole != null)
				mConfig = new VCSConfig(VCSConfigParser.parseGlobalJson(getJsonFromDB(), this::writeChanges), null);
		}
		catch(IOException | VCSUpgradeFailure e)
		{
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}
	}


	/**
	 * Walks every attribute element of mRole and returns the first ResultAttributeInformation with
	 * a String value, in the map's iteration order. It returns an empty string when no element
	 * matches.
	 */
	private String getJsonFromDB()
	{
		KeyBasedProperty prop = mOperationHandler.requestKeyBasedProperty(mRole, UserProperty.ATTRIBUTES);
		for(Object key : prop.getElements().keySet())
		{
			if(prop.getElements().get(key) instanceof ResultAttributeInformation)
			{
				ResultAttributeInformation tmp = (ResultAttributeInformation) prop.getElements().get(key);
				if(tmp.getValue() instanceof String)
					return (String) tmp.getValue();
			}
		}
		return "";
	}


	/**
	 * Order matters here. initView adds mMainComposite as the first child of the sash and the
	 * description text becomes the second, so the 55/45 weights split main and description. The
	 * closing refreshListInternal call is the first one that passes its null guard, and it decides
	 * which child is maximized.
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		mSashForm = new SashForm(parent, SWT.VERTICAL);
		initView();
		mDescriptionText = new Text(mSashForm, SWT.MULTI | SWT.WRAP);
		mDescriptionText.setText(de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Visible_after_login"));
		mDescriptionText.setEnabled(false);
		mSashForm.setWeights(new int[]{55, 45});
		refreshListInternal(true, true);
	}


	/**
	 * Runs from createPartControl and again every time refreshListInternal finds the role. It
	 * builds a fresh provider from the current mConfig, so mConfig must be parsed before this
	 * runs.
	 */
	private void initView()
	{
		mStatusManager = new StatusLineManager();
		mStatusManager2 = new StatusLineManager();

		mIsUserRightsAdmin = ContentHubVCSConfigMUserUtils.isUserRightsAdmin(mOperationHandler);
		mProvider = new VCSConfigContentProvider(mConfig, true, mResolver, null, false, mIsUserRightsAdmin);
		mMainComposite = new Composite(mSashForm, SWT.NONE);

		// Check if the backend mode is GITMODE
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		// executeContentHubServerTask returns null when no server is connected. In that case the
		// warning banner is not shown.
		TaskResultContentHubOperation taskResult = executeContentHubServerTask(taskData, ContentHubServerRequestInfo.RequestType.GET_BACKEND_MODE.getRequestTypeId());
		// The banner appears only when the mode is known and differs from GITMODE.
		if(taskResult != null && taskResult.getBackendMode() != BackendMode.GITMODE)
		{
			// Display no effect warning text
			Composite warningTextComposite = new Composite(mMainComposite, SWT.NONE);
			Color backgroundColor = new Color(255, 253, 153);
			warningTextComposite.setBackground(backgroundColor);
			GridData gridLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
			// Fixed 25 px height, with the grid data filling horizontally but not vertically.
			gridLayoutData.heightHint = 25;
			warningTextComposite.setLayoutData(gridLayoutData);
			// Draws a 1 px border around the painted area. Width and height are reduced by one so
			// the right and bottom edges fall inside it.
			PaintListener paintListener = e -> {
				GC gc = e.gc;
				gc.setForeground(new Color(255, 129, 44));
				gc.drawRectangle(e.x, e.y, e.width - 1, e.height - 1);
				gc.dispose();
			};
			warningTextComposite.addPaintListener(paintListener);
			// Detaches the paint listener when the banner composite is disposed.
			warningTextComposite.addDisposeListener(e -> warningTextComposite.removePaintListener(paintListener));
			warningTextComposite.setLayout(new GridLayout());
			StyledText noEffectWarningText = new StyledText(warningTextComposite, SWT.SINGLE);
			noEffectWarningText.setEditable(false);
			noEffectWarningText.setText(de.dorrevia.mtext.workbench.muser.Messages.getString("ContentHubConfigView.No_effect_warning_text"));
			noEffectWarningText.setForeground(new Color(165, 39, 41));
			noEffectWarningText.setBackground(backgroundColor);
			// Bold style over the whole warning text, from index 0 to its length.
			StyleRange styleRange = new StyleRange(0, noEffectWarningText.getText().length(), null, null, SWT.BOLD);
			noEffectWarningText.setStyleRanges(new StyleRange[]{styleRange});
		}

		// Anonymous subclass that only sets the dialog title. The same dialog instance is also
		// given to createResolverInfo on every server change.
		mDialog = new UsersSelectionDialog(mMainComposite.getShell(), getMTextActivationServer(), false)
		{
			@Override
			protected void configureShell(Shell newShell)
			{
				super.configureShell(newShell);
				newShell.setText(de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.SelectUsers"));
			}
		};

		// Supplies the login id provider and the per-user variable maps used by the preview
		// action.
		mResolverInfo = ContentHubVCSConfigMUserUtils.createResolverInfo(getMTextActivationServer(), mDialog);
		mCreator = new VCSConfigViewCreator(mMainComposite, true, mProvider, this, mResolver, mResolverInfo);
		// The creator's viewer becomes mViewer, which setFocus, the actions and the server change
		// handlers refresh.
		mViewer = mCreator.getViewContent();

		mManager = getViewSite().getActionBars().getToolBarManager();
		// initView runs repeatedly, so the toolbar is emptied first; otherwise each reload would
		// append another full set of actions.
		mManager.removeAll();

		// Revert drops pending renames and reloads the config from the stored role. The resolver
		// map is captured before the reload and put back afterwards, so the preview variables in
		// effect before are still in effect after.
		mManager.add(new Action()
		{
			@Override
			public void run()
			{
				mEditMemoryList.clear();
				Map<VCSConfigVariableResolver.UserVariableWithHint, String> map = mResolver.getVariablesMap();
				refreshViewContents();
				mResolver.replaceVariablesMap(map);
				mViewer.refresh();
			}

			@Override
			public String getText()
			{
				return de.dorrevia.mtext.workbench.muser.Messages.getString("ContentHubConfigView.RevertChanges");
			}

			@Override
			public ImageDescriptor getImageDescriptor()
			{
				return MUserPlugin.getImageDescriptor("icons/revert.gif");
			}

			@Override
			public boolean isEnabled()
			{
				// Enabled only when the view is active, has unsaved edits and the user is a rights
				// admin.
				if(!mActive || !mDirty || !mIsUserRightsAdmin)
					return false;
				else
					return true;
			}
		});

		mManager.add(new Separator());

		// Preview switch: resolves the config as another user would see it. A null login id leaves
		// the current preview untouched.
		mManager.add(new Action()
		{
			@Override
			public void run()
			{
				String loginId = (String) mResolverInfo.getLoginIdProvider().get();
				if(loginId != null)
				{
					mResolver.replaceVariablesMap(mResolverInfo.getResolverMap(loginId));

					String user = mResolver.getUserName();
					// setText updates the label at once; getText computes the same string for
					// later toolbar updates.
					setText(Messages.format("ContentHubConfigView.SwitchPreview", user));

					mViewer.refresh();
				}
			}

			@Override
			public String getText()
			{
				String user = mResolver.getUserName();
				return Messages.format("ContentHubConfigView.SwitchPreview", user);
			}

			@Override
			public ImageDescriptor getImageDescriptor()
			{
				return MUserPlugin.getImageDescriptor("icons/right_origin_user.gif");
			}

			@Override
			public boolean isEnabled()
			{
				// Unlike the other own actions, preview needs no admin rights, only an active
				// view.
				return mActive;
			}
		});

		mManager.add(new Separator());

		// Import reads the chosen file as UTF-8. A read failure or invalid global JSON each shows
		// an error and returns before anything changes. Only a yes answer writes the file's JSON
		// straight to the role through writeChanges, which also replays queued renames, and then
		// reparses from the role. The viewer refresh is posted with asyncExec so it runs after the
		// current event completes.
		mManager.add(new Action()
		{
			@Override
			public void run()
			{
				FileDialog fileSave = new FileDialog(mMainComposite.getShell(), SWT.OPEN);
				fileSave.setFilterNames(new String[]{"json"});
				fileSave.setFilterExtensions(new String[]{"*.json"});
				String sourcePath = fileSave.open();

				if(sourcePath == null)
					return;

				String globalJson = "";
				try
				{
					globalJson = Files.readString(Paths.get(sourcePath), StandardCharsets.UTF_8);
				}
				catch(IOException e)
				{
					String title = Messages.getString("ContentHubConfigView.ImportErrorDialogTitle");
					ErrorDialog.openError(mMainComposite.getShell(), title, null, Status.error(e.getMessage()));
					return;
				}

				if(!VCSConfigParser.isValidGlobalJson((globalJson)))
				{
					String title = Messages.getString("ContentHubConfigView.ImportErrorDialogTitle");
					String message = Messages.getString("ContentHubConfigView.ImportErrorDialogMessage");
					ErrorDialog.openError(mMainComposite.getShell(), title, null, Status.error(message));
					return;
				}

				// Boolean.TRUE.equals treats a null answer as no.
				if(Boolean.TRUE.equals(CommonPlugin.questionYesNoMessage(Messages.getString("ContentHubConfigView.ReplaceDialogTitle"),
						Messages.getString("ContentHubConfigView.ReplaceDialogText"))))
				{
					writeChanges(globalJson);
					refreshViewContents();
					Display.getCurrent().asyncExec(mViewer::refresh);
				}
			}

			@Override
			public String getText()
			{
				return Messages.getString("ContentHubConfigView.ImportActionText");
			}

			@Override
			public ImageDescriptor getImageDescriptor()
			{
				return MUserPlugin.getImageDescriptor("icons/vcsConfigImport.gif");
			}

			@Override
			public boolean isEnabled()
			{
				if(!mActive || !mIsUserRightsAdmin)
					return false;
				else
					return true;
			}
		});

		// Export writes the JSON currently stored on the role from getJsonFromDB, not the unsaved
		// edits held by the provider.
		mManager.add(new Action()
		{
			@Override
			public void run()
			{
				FileDialog fileSave = new FileDialog(mMainComposite.getShell(), SWT.SAVE);
				fileSave.setFilterNames(new String[]{"json"});
				fileSave.setFilterExtensions(new String[]{"*.json"});
				// The default file name gets a timestamp in the pattern yyyy-MM-dd_HH-mm-ss, which
				// avoids characters such as ':' in the name.
				String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
				fileSave.setFileName("contenthub_vcs_config_" + now + ".json");
				String destinationPath = fileSave.open();

				if(destinationPath == null)
					return;

				try
				{
					String globalJson = getJsonFromDB();
					Path outputPath = Paths.get(destinationPath);
					// An existing file is overwritten only after a yes; a new path is written
					// without asking.
					if(!Files.exists(outputPath) || Boolean.TRUE.equals(CommonPlugin.questionYesNoMessage(
							Messages.getString("ContentHubConfigView.OverwriteDialogTitle"),
							Messages.format("ContentHubConfigView.OverwriteDialogText", outputPath.toString()))))
						Files.writeString(outputPath, globalJson);
				}
				catch(IOException e)
				{
					String title = Messages.getString("ContentHubConfigView.ExportErrorDialogTitle");
					ErrorDialog.openError(mMainComposite.getShell(), title, e.getMessage(), Status.error(""));
				}
			}

			@Override
			public String getText()
			{
				return Messages.getString("ContentHubConfigView.ExportActionText");
			}

			@Override
			public ImageDescriptor getImageDescriptor()
			{
				return MUserPlugin.getImageDescriptor("icons/vcsConfigExport.gif");
			}

			@Override
			public boolean isEnabled()
			{
				if(!mActive || !mIsUserRightsAdmin)
					return false;
				else
					return true;
			}
		});

		mManager.add(new Separator());

		// Actions supplied by the view creator come after this view's own actions.
		for(ContributionItem action : mCreator.getActionContributionItemsList())
			mManager.add(action);

		getViewSite().getActionBars().updateActionBars();

		mStatusManager.createControl(mMainComposite);
		mStatusManager2.createControl(mMainComposite);
		// Sets the initial toolbar enablement and status line from the new provider.
		setDirty(false);
		setFocus();
	}


	/**
	 * Returns null when no server is connected. A non-zero return code is logged, but the result
	 * is still returned, so callers must check its fields themselves.
	 */
	private TaskResultContentHubOperation executeContentHubServerTask(TaskContentHubOperationData taskData, int taskType)
	{
		MTextImpl mtext = (MTextImpl) getMTextActivationServer();
		if(mtext != null)
		{
			taskData.setRequestTypeId(taskType);
			TaskResultContentHubOperation result = (TaskResultContentHubOperation) mtext.executeSingleTask(taskData);
			if(result.getReturnCode() != 0)
				CommonPlugin.logError(getClass(), result.getError());
			return result;
		}
		return null;
	}


	@Override
	public boolean isModified()
	{
		return mDirty;
	}


	/**
	 * Tells whether the config view is active and the current user has the rights to edit the global config.
	 *
	 * @return true if the view is active
	 */
	public boolean isActive()
	{
		if(!mActive || !mIsUserRightsAdmin)
			return false;
		else
			return true;
	}


	/**
	 * Resets the dirty flag without writing anything to the role.
	 */
	@Override
	public void clear()
	{
		setDirty(false);
		firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
	}


	/**
	 * When the config is invalid nothing is written. The return value is the user's answer to
	 * discarding, so agreeing to discard counts as success.
	 */
	@Override
	public boolean applyChanges()
	{
		if(mInvalidState)
			return CommonPlugin.questionYesNoMessage(de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Discard"),
					de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Cannot_save") + "\n\n" +
							de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Discard_confirm"));
		else
			return writeChanges(getResult());
	}


	/**
	 * Saves in a fixed order: set the JSON attribute on mRole, apply the queued renames to other
	 * roles and users, save mRole, refresh the server, clear dirty. If the global config attribute
	 * definition is missing, the method logs, returns false, and leaves both the dirty flag and
	 * the rename queue unchanged.
	 */
	private boolean writeChanges(String jsonConfig)
	{
		// The returned property is unused; the call requests the role's attributes before one of
		// them is set.
		mOperationHandler.requestKeyBasedProperty(mRole, UserProperty.ATTRIBUTES);
		MUserAttributeDefinition globalConfigAttribute = mOperationHandler.getMUserHelper()
				.getAttributeDefinitionByFullName("Attribute._contenthub_global_configuration_.GlobalConfig");

		if(globalConfigAttribute != null)
		{
			Object globalConfigKey = globalConfigAttribute.getKey();
			mRole.getUserProperties().setOrAddKeyBasedProperty(mRole, UserProperty.ATTRIBUTES, globalConfigKey,
					new ResultAttributeInformation(true, jsonConfig));

			// Save any pending config list edits
			modifyUserConfig();

			// Save global config
			boolean res = mOperationHandler.modifyUser(mRole);
			getMTextActivationServer().refresh();

			setDirty(false);
			return res;
		}
		else
		{
			CommonPlugin.logError(getClass(), "VCS Configuration attribute definition was not found!");
			return false;
		}
	}


	/**
	 * Replays renames in insertion order. Order matters for chained edits: with repoA renamed to
	 * repoB and then repoB to repoC, the first replay turns repoA into repoB so the second can
	 * reach repoC. Clearing afterwards keeps each rename from being applied twice.
	 */
	private void modifyUserConfig()
	{
		for(UserConfigEditMemory editMemory : mEditMemoryList)
			internalRefactorUserConfig(editMemory.mOldId, editMemory.mNewId, editMemory.mHostId);

		mEditMemoryList.clear();
	}


	/**
	 * In the invalid state this shows the stored error text instead of saving; nothing is written
	 * and the view stays dirty.
	 */
	@Override
	public void doSave(IProgressMonitor monitor)
	{
		if(mInvalidState)
			CommonPlugin.displayErrorMessage(getViewSite().getShell(), mMessage.replace("\n", "\n&&\n"),
					de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Cannot_save"));
		else
			writeChanges(getResult());
	}


	/**
	 * In the invalid state, a yes closes without saving (NO), while a no or null answer cancels
	 * the close (CANCEL).
	 */
	@Override
	public int promptToSaveOnClose(boolean cancelEnabled)
	{
		if(mInvalidState)
		{
			Boolean result = CommonPlugin
					.questionYesNoMessage(de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Discard"),
							de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Cannot_save") + "\n\n" +
									de.dorrevia.mtext.workbench.muser.Messages.getString("GlobalConfigView.Discard_confirm"));
			return result != null && result ? ISaveablePart2.NO : ISaveablePart2.CANCEL;
		}
		else
			return super.promptToSaveOnClose(cancelEnabled);
	}


	/**
	 * Both parameters are ignored. Each call reparses the stored JSON and rebuilds the view, so
	 * unsaved edits are lost. If the role list is non-null but has no global config role, the
	 * method returns without changing mActive or the display. Only a null list makes the view
	 * inactive, shows the description text and disables every action item.
	 */
	@Override
	protected void refreshListInternal(boolean countChanged, boolean reloadProperties)
	{
		// The controls have not been created yet
		if(mDescriptionText == null)
		{
			// Runs before createPartControl has built the description text; there is nothing to
			// show yet.
			return;
		}

		Collection<MUserRole> roleDefinitions = getFromHelper(h -> h.getRoleDefinitions(), null);
		if(roleDefinitions != null)
		{
			for(MUserRole role : roleDefinitions)
			{
				if(MUserHelperImpl.isGlobalConfigObject(role))
				{
					mRole = role;
					mConfig = new VCSConfig();
					try
					{
						mConfig = new VCSConfig(VCSConfigParser.parseGlobalJson(getJsonFromDB(), this::writeChanges), null);
					}
					catch(IOException | VCSUpgradeFailure e)
					{
						CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
					}

					initView();

					mActive = true;
					mSashForm.setMaximizedControl(mMainComposite);
					return;
				}
			}
			return;
		}
		mActive = false;
		mSashForm.setMaximizedControl(mDescriptionText);
		for(IContributionItem action : mManager.getItems())
			if(action instanceof ActionContributionItem)
				(((ActionContributionItem) action).getAction()).setEnabled(false);
	}


	public String getContributorId()
	{
		return "de.dorrevia.mtext.workbench.muser.UsersObjectView";
	}


	/**
	 * Ignored before initView has created the status managers, and for a null status. For an error
	 * "A\nB\nC", "A" and "B" go to the two status lines, while "C" is kept only in mMessage, which
	 * doSave displays.
	 */
	public void setStatus(IStatus status)
	{
		if(mStatusManager != null && status != null)
		{
			if(status.isOK())
			{
				mMessage = "";
				mInvalidState = false;
				mStatusManager.setMessage("");
				mStatusManager2.setMessage("");
			}
			else
			{
				mInvalidState = true;
				mMessage = status.getMessage();
				String[] messages = mMessage.split("\n");
				mStatusManager.setMessage(MUserPlugin.getImage("icons/delete_obj.gif"), messages[0]);
				if(messages.length > 1)
				{
					mStatusManager2.setMessage(MUserPlugin.getImage("icons/delete_obj.gif"), messages[1]);
				}
				else
				{
					mStatusManager2.setMessage("");
				}
			}
			mStatusManager.update(true);
			mStatusManager2.update(true);
		}
	}


	/**
	 * Each focus reloads the current user's variables and refreshes the viewer, so resolved values
	 * follow the active server.
	 */
	@Override
	public void setFocus()
	{
		if(mSashForm != null)
			mSashForm.setFocus();

		refreshVariables(getActiveServerDescriptor());

		if(mViewer != null)
			mViewer.refresh();
	}


	/**
	 * Serializes the provider's edited global config. On an IOException it logs and returns the
	 * parser's minimal global JSON, which a save then stores.
	 */
	public String getResult()
	{
		try
		{
			return VCSConfigParser.writeGlobalJson(mProvider.getResult().getGlobalConfig());
		}
		catch(IOException e)
		{
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return VCSConfigParser.writeMinimalGlobalJson();
		}
	}


	/**
	 * Reloads variables and content for the new server. mResolverInfo is null until initView has
	 * run; once set, it is refreshed in place with newly created info rather than replaced,
	 * keeping the preview action's reference valid.
	 */
	@Override
	protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor)
	{
		super.activeDescriptorChangedInternal(activeServerDescriptor);
		refreshVariables(activeServerDescriptor);
		refreshViewContents();
		if(mResolverInfo != null)
			mResolverInfo.refresh(ContentHubVCSConfigMUserUtils.createResolverInfo(getMTextActivationServer(), mDialog));
	}


	/**
	 * Same steps as activeDescriptorChangedInternal, run when the active server is updated instead
	 * of switched.
	 */
	@Override
	protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor)
	{
		super.activeDescriptorUpdatedInternal(activeServerDescriptor);
		refreshVariables(activeServerDescriptor);
		refreshViewContents();
		if(mResolverInfo != null)
			mResolverInfo.refresh(ContentHubVCSConfigMUserUtils.createResolverInfo(getMTextActivationServer(), mDialog));
	}


	/**
	 * Runs only when a server with a logged-in user exists. It loads that user's base data into
	 * the resolver, which replaces any previewed user's variables.
	 */
	private void refreshVariables(IServerDescriptor activeServerDescriptor)
	{
		// Ignore the event as long as there is no current user
		if(activeServerDescriptor != null && activeServerDescriptor.getMText() != null
				&& activeServerDescriptor.getMText().getCurrentUser() != null && mResolver != null)
		{
			try
			{
				activeServerDescriptor.getMText().refresh();
				Map<VCSConfigVariableResolver.UserVariableWithHint, String> newMap = ContentHubVCSConfigMUserUtils.getMUserBaseData(
						activeServerDescriptor.getMText().getCurrentUser());
				mResolver.replaceVariablesMap(newMap);
				// Keeps the dirty flag as it is but re-evaluates exportability, since changed
				// variable values can change the status message.
				setDirty(mDirty); // reset status message
			}
			catch(MTextInstanceClosedException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * This view lists no users, so the list-related hooks of the base view do nothing here.
	 */
	@Override
	void updateKeyProperties(KeyBasedPropertyOperation operation, boolean redone)
	{
		// ignore
	}


	@Override
	protected void invalidateUsers(Set<MUserObject> users, boolean countChanged)
	{
		// ignore
	}


	@Override
	protected void refreshViewContents()
	{
		refreshListInternal(false, true);
	}


	@Override
	public void removeFromList(MUserObject user)
	{
		// ignore
	}


	/**
	 * No table columns; the viewer comes from the VCS config view creator instead.
	 */
	@Override
	protected AbstractViewColumns getColumns()
	{
		return null;
	}


	/**
	 * Also used with an unchanged value just to refresh the status. The toolbar update
	 * re-evaluates isEnabled, for example for revert, and the status follows
	 * provider.isExportable(true) before PROP_DIRTY is fired.
	 */
	public void setDirty(boolean dirty)
	{
		mDirty = dirty;
		if(getViewSite() != null)
			getViewSite().getActionBars().getToolBarManager().update(true);

		if(mProvider != null)
		{
			if(mProvider.isExportable(true))
				setStatus(new Status(IStatus.OK, ContentHubVCSConfigView.class, ""));
			else
				setStatus(new Status(IStatus.ERROR, ContentHubVCSConfigView.class,
						Messages.getString("ContentHubConfigView.ConfigContainsErrors")));
		}

		firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
	}


	/**
	 * Applies one rename to every role definition and every user; each object whose VCS attribute
	 * changed is then saved once for this rename.
	 */
	private void internalRefactorUserConfig(String oldId, String newId, String hostId)
	{
		List<MUserObject> modifiedUsers = new ArrayList<>();

		// Update the config of all roles and users that reference the changed id
		mOperationHandler.getMUserHelper().getRoleDefinitions()
				.forEach(role -> updateUserConfig(oldId, newId, hostId, modifiedUsers, role));
		mOperationHandler.getMUserHelper().getUsers()
				.forEach(user -> updateUserConfig(oldId, newId, hostId, modifiedUsers, user));

		// Change users with edited config
		for(MUserObject muserObject : modifiedUsers)
			mOperationHandler.modifyUser(muserObject);
	}


	/**
	 * A null hostId means a host rename; otherwise oldId and newId are repository ids under that
	 * host. Only string attribute values are rewritten, and an object is added to modifiedUsers
	 * only when the rewritten JSON differs from the stored text.
	 */
	private void updateUserConfig(String oldId, String newId, String hostId, List<MUserObject> modifiedUsers, MUserObject user)
	{
		MUserAttributeDefinition vcsConfigAttribute = mOperationHandler.getMUserHelper()
				.getAttributeDefinitionByFullName("Attribute.Rights.MText.ContentHub.VCSConfig");

		if(vcsConfigAttribute != null)
		{
			Object vcsConfigKey = vcsConfigAttribute.getKey();
			KeyBasedProperty property = mOperationHandler.requestKeyBasedProperty(user, UserProperty.ATTRIBUTES);

			// Get user config if it exists
			ResultAttributeInformation configAttribute = (ResultAttributeInformation) property.getElements().get(vcsConfigKey);
			if(configAttribute != null)
			{
				Object value = configAttribute.getValue();
				if(value instanceof String)
				{
					String value1 = (String) value;

					// Modify host-ref
					String newValue;
					if(hostId == null)
					{
						newValue = replaceHostId(value1, oldId, newId);
					}
					else
					{
						newValue = replaceUserId(value1, oldId, newId, hostId);
					}

					// Only add the user to "modified" if any of his host refs were updated
					if(!newValue.equals(value1))
					{
						user.getUserProperties().setOrAddKeyBasedProperty(user, UserProperty.ATTRIBUTES, vcsConfigKey,
								new ResultAttributeInformation(true, newValue));
						modifiedUsers.add(user);
					}
				}
			}
		}
	}


	/**
	 * Example: with hostId "h1" and oldId "repoA" renamed to "repoB", only the repository ref
	 * under host ref "h1" changes; refs under other hosts stay as they are. The parser callback
	 * marks the view dirty. Parse and write failures are logged.
	 */
	private String replaceUserId(String json, String oldId, String newId, String hostId)
	{
		try
		{
			VCSUserConfig userConfig = VCSConfigParser.parseUserJson(json, u -> setDirty(true));

			// Rename key in repo list
			GitHostRef hostRef = userConfig.getHostRef(hostId);
			if(hostRef != null && hostRef.getRepoRef(oldId) != null)
			{
				hostRef.getRepoRef(oldId).setRepoId(newId);
			}
			return VCSConfigParser.writeUserJson(userConfig);
		}
		catch(IOException | VCSUpgradeFailure e)
		{
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return "{}";
		}
	}


	/**
	 * Renames the host ref's id; the repository refs beneath it keep their ids. Nothing changes
	 * when no ref has oldHostId.
	 */
	private String replaceHostId(String json, String oldHostId, String newHostId)
	{
		try
		{
			VCSUserConfig userConfig = VCSConfigParser.parseUserJson(json, u -> setDirty(true));

			// Rename host id of the host-ref
			GitHostRef hostRef = userConfig.getHostRef(oldHostId);
			if(hostRef != null)
				hostRef.setHostId(newHostId);

			return VCSConfigParser.writeUserJson(userConfig);
		}
		catch(IOException | VCSUpgradeFailure e)
		{
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			return "{}";
		}
	}


	/**
	 * Only queues the rename; it reaches users and roles when writeChanges runs. A null hostId is
	 * rejected because a null host in the queue marks a host rename.
	 */
	public void refactorUserConfig(String oldRepoId, String newRepoId, String hostId)
	{
		if(hostId == null)
			throw new IllegalArgumentException("HostId cannot be null when modifying repoId");

		mEditMemoryList.add(new UserConfigEditMemory(oldRepoId, newRepoId, hostId));
	}


	/**
	 * Queued with a null host id, which modifyUserConfig later turns into a host rename.
	 */
	public void refactorUserConfig(String oldHostId, String newHostId)
	{
		mEditMemoryList.add(new UserConfigEditMemory(oldHostId, newHostId, null));
	}


	/**
	 * Immutable entry of the rename queue; mHostId is null for host renames and holds the owning
	 * host for repository renames.
	 */
	private static class UserConfigEditMemory
	{
		public final String mOldId;
		public final String mNewId;
		public final String mHostId;


		public UserConfigEditMemory(String oldId, String newId, String hostId)
		{
			this.mOldId = oldId;
			this.mNewId = newId;
			this.mHostId = hostId;
		}
	}
}
