/*
 * Shows and edits the VCS config JSON stored as an attribute of one selected user or role in a
 * tabbed property sheet. setInput picks the owner and registers this section as a listener.
 * readJson, initProvider and initView then run in that order, building a content provider from the
 * global config, the owner's JSON and, for users, the configs of their roles. setDirty, the
 * IConfigView method, serializes the provider's result and writes it back to the owner when it
 * changed. Attribute change events reload the content, while mSaving blocks reloads caused by the
 * section's own saves; refresh and aboutToBeShown rebuild the content when roles, rights or the
 * global config change.
 */
package de.dorrevia.mtext.workbench.muser.property;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dorrevia.mtext.api.AttributeNotFoundException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextUser;
import de.dorrevia.mtext.api.Role;
import de.dorrevia.mtext.api.UserNotFoundException;
import de.dorrevia.mtext.client.impl.activation.MUserHelperImpl;
import de.dorrevia.mtext.clientserver.userprops.IUserPropertiesChangeListener;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.clientserver.userprops.UserPropertyNotFoundException;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSGlobalConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSRoleConfig;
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
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.IUserChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.UsersSelectionDialog;
import de.dorrevia.mtext.workbench.muser.ContentHubVCSConfigMUserUtils;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.Messages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Property section for the VCS configs of MText Users and Roles.
 */
public class VCSConfigPropertySection extends AbstractPropertySection implements IUserPropertiesChangeListener, IUserChangeListener, IConfigView {

    /**
     * The single selected user or role. It is null when nothing usable is selected, and it is the
     * object whose property listeners point at this section.
     */
    private MUserObject mOwner;
    private MUserOperationHandler mHandler;
    /**
     * Key of the VCS config attribute inside the owner's ATTRIBUTES property, set by readJson.
     * Change events and saves are matched against it.
     */
    private Object mVCSConfigKey;
    /**
     * False only while more than one MUserObject is selected; clear() resets it to true before
     * each new selection is counted.
     */
    private boolean mSingleSelection;
    private VCSConfigWizardUtils.VCSConfigMUserName mMUserName;
    /**
     * JSON last read from or saved to the owner. configChanged uses it as the baseline, so a save
     * must update it to stop the same content being saved again.
     */
    private String mJson;
    /**
     * True when the owner has a blank login id, which is treated as a role. Role content leaves
     * out role configs, and rolesChanged then never reports changes.
     */
    private boolean mRoleDialog;
    private boolean mIsUserRightsAdmin;
    /**
     * Built by initProvider for each new owner. The import action, the show-roles toggle and
     * reloadContent update it in place instead of replacing it.
     */
    private VCSConfigContentProvider mProvider;
    private final VCSConfigVariableResolver mResolver = new VCSConfigVariableResolver();
    private TreeViewer mViewContent;
    /**
     * Unsaved-edit flag. setDirty clears it after a save or when nothing changed, and setInput
     * clears it when a different owner is selected.
     */
    private boolean mDirty;
    private Text mDescriptionText;
    /**
     * Set only for the duration of saveResultJson, so that attribute events fired by the section's
     * own write do not reload the content.
     */
    private boolean mSaving;
    private Composite mParent;
    private IToolBarManager mToolBarManager;
    private StatusLineManager mStatusManager;
    private SashForm mSashForm;
    /**
     * Toolbar items built once in createControls. aboutToBeShown adds them to the page's shared
     * toolbar and aboutToBeHidden removes them.
     */
    private List<IContributionItem> mActionList = new ArrayList<>();
    private Action mShowRolesAction;
    /**
     * Full names of all roles of the selected user at the last build, including roles without a
     * config, filled in getVCSConfig and compared in rolesChanged.
     */
    private Set<String> mActiveUserRoles = new HashSet<>();
    /**
     * Raw global JSON from the last getGlobalConfig call. globalChanged compares against it.
     */
    private String mGlobalConfigJson;
    /**
     * Static, so it is shared by every instance of this section: it stays true after a role was
     * shown, which forces the next user shown to rebuild its content.
     */
    private static boolean mIsRoleOpen;

    /**
     * Cleans up the resources if necessary. When this method is called the widget
     * is already disposed; so no need to dispose the widgets.
     */
    @Override
    public void dispose() {
        // The widgets are already gone here, so only the listener registrations and the owner need
        // releasing.
        clear();
    }

    /**
     * Clears the members. The method is called for disposal and when the user
     * selection changes.
     */
    private void clear() {
        // Listeners are registered only when an owner is set, so they are removed only in that
        // case. This keeps clear() safe to call repeatedly.
        if (mOwner != null) {
            // clear the property change listener
            mOwner.getUserProperties().removePropertyChangeListeners(this);
            mHandler.getUserChangeListenerList().remove(this);
            mOwner = null;
        }
        mSingleSelection = true;
    }

    private void initViewContent() {
        // Emptied first because getVCSConfig refills it while the provider is being built.
        mActiveUserRoles.clear();
        if (mSingleSelection) {
            // The order matters: initProvider needs mMUserName and mJson from readJson, and
            // initView needs the provider.
            readJson();
            initProvider();
            initView();
        } else {
            if (mSashForm != null) {
                // With several objects selected the view is not rebuilt; only the description
                // text, which holds the single-selection hint, is shown maximized.
                mSashForm.setMaximizedControl(mDescriptionText);
            }
        }
    }

    private void initView() {
        // The whole sash is rebuilt for each new owner, so the old one is disposed first to avoid
        // stacking controls in mParent.
        if (mSashForm != null) {
            mSashForm.dispose();
        }
        mSashForm = new SashForm(mParent, SWT.VERTICAL);
        Composite mainComposite = new Composite(mSashForm, SWT.NONE);
        mStatusManager = new StatusLineManager();
        mStatusManager.createControl(mainComposite);
        mDescriptionText = new Text(mSashForm, SWT.MULTI | SWT.WRAP);
        mDescriptionText.setText(Messages.getString("VCSConfigPropertySection.SingleSelection"));
        mDescriptionText.setEnabled(false);
        // The tree area gets 55 percent and the hint text 45 percent, but the tree composite is
        // maximized below, so the text is only visible in multi-selection mode.
        mSashForm.setWeights(new int[] { 55, 45 });

        UsersSelectionDialog dialog = new UsersSelectionDialog(mParent.getShell(), mHandler.getMTextActivationServer(), false);
        // The selection dialog is passed into the resolver info so that the view can let the user
        // pick other users from the activation server.
        VCSConfigWizardUtils.VCSConfigMUserResolverInfo resolverInfo = ContentHubVCSConfigMUserUtils.createResolverInfo(mHandler.getMTextActivationServer(), dialog);
        VCSConfigViewCreator creator = new VCSConfigViewCreator(mainComposite, false, mProvider, this, mResolver, resolverInfo);
        mViewContent = creator.getViewContent();
        // Rerunning setDirty against the new provider refreshes the status line and saves any edit
        // still flagged as dirty.
        setDirty(mDirty);
        mSashForm.setMaximizedControl(mainComposite);
        mSashForm.pack();
    }

    /**
     * Remembers the parent and creates the toolbar actions.
     */
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        // Only the parent is stored here. The view itself is built later, once setInput knows the
        // owner.
        mParent = parent;
        IActionBars actionBars = aTabbedPropertySheetPage.getSite().getActionBars();
        mToolBarManager = actionBars.getToolBarManager();
        createToolbar();
    }

    /**
     * Reads the json and the login id.
     */
    private void readJson() {
        String loginId;
        String username;
        try {
            // A user has a LOGINID property. When it is missing, the catch below treats the object
            // as a role, so loginId becomes empty and the plain NAME is used.
            loginId = (String) mOwner.getUserProperties().getProperty(UserProperty.LOGINID);
            username = ContentHubVCSConfigMUserUtils.getMUserNameWithGuid(mOwner);
        } catch (UserPropertyNotFoundException e) {
            loginId = "";
            try {
                username = (String) mOwner.getUserProperties().getProperty(UserProperty.NAME);
            } catch (UserPropertyNotFoundException e1) {
                username = "";
            }
        }
        // Reset so that an owner without the attribute definition or the attribute value shows an
        // empty config rather than the previous owner's JSON.
        mJson = "";
        MUserAttributeDefinition vcsConfigAttribute = mHandler.getMUserHelper()
                .getAttributeDefinitionByFullName("Attribute.Rights.MText.ContentHub.VCSConfig");
        if (vcsConfigAttribute != null) {
            KeyBasedProperty attributes = mHandler.requestKeyBasedProperty(mOwner, UserProperty.ATTRIBUTES);
            if (attributes != null) {
                mVCSConfigKey = vcsConfigAttribute.getKey();
                Object object = attributes.getElements().get(mVCSConfigKey);
                // Only a ResultAttributeInformation carries a value. Any other element under the
                // key, for example a removed marker, leaves mJson empty.
                if (object instanceof ResultAttributeInformation attInfo) {
                    mJson = (String) attInfo.getValue();
                }
            }
        }
        mMUserName = new VCSConfigWizardUtils.VCSConfigMUserName(loginId, username);
    }

    /**
     * Looked up on every call, so refresh() can detect that the current operation handler has been
     * swapped.
     */
    private static MUserOperationHandler getOperationHandler() {
        return ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
    }

    /**
     * Sets the selected mUser.
     * 
     * @param part
     * @param selection
     *            the selected mUser, an MUserObject as mUser or role. If the same single mUser stays selected the
     *            content is only refreshed.
     */
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        if (selection instanceof IStructuredSelection structSelection) {
            // Only the first MUserObject becomes the owner. When a second one turns up, the loop
            // marks multi-selection and stops, and non-MUserObject entries are skipped.
            Iterator<?> iterator = structSelection.iterator();
            MUserObject previousOwner = mOwner;
            boolean previousSelection = mSingleSelection;
            // Unhooks the listeners of the previous owner before the new one registers. The
            // previous owner and mode were saved above so they can be compared afterwards.
            clear();
            mHandler = getOperationHandler();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (!(next instanceof MUserObject owner)) {
                    continue;
                }
                if (mOwner != null) {
                    mSingleSelection = false;
                    break;
                }
                mOwner = owner;
                mOwner.getUserProperties().addPropertyChangeListeners(this);
                mHandler.getUserChangeListenerList().add(this);
            }
            // With no MUserObject in the selection, the previous view stays as it is.
            if (mOwner == null) {
                return;
            }
            // A different owner discards the unsaved-edit flag, so edits are never saved onto the
            // wrong object.
            if (!mOwner.equals(previousOwner)) {
                mDirty = false;
            }
            // Same single owner selected again, for example after a reselect of the same user:
            // only the variables and the tree are refreshed, so expansion state and unsaved edits
            // stay.
            if (mOwner.equals(previousOwner) && mSingleSelection && previousSelection) {
                registerVariables();
                // Deferred to the UI queue so that the refresh runs after the current selection
                // handling has finished.
                Display.getCurrent().asyncExec(() -> {
                    if (mViewContent != null) {
                        mViewContent.refresh();
                    }
                });
            } else {
                initViewContent();
            }

        }
    }

    @Override
    public void propertyChanged(Object changedUser, UserProperty<?> property, Object oldValue, Object newValue) {
    }

    @Override
    public void KeyBasedPropertyChanged(Object changedUser, UserProperty<?> property, Object key, Object oldValue, Object newValue) {
        // Reacts only to a new attribute value under the VCS config key; other attributes of the
        // owner are ignored.
        if ((changedUser != null) && newValue instanceof ResultAttributeInformation userJson && key.equals(mVCSConfigKey)) {
            reloadContent(userJson.getValue().toString());
        }
    }

    @Override
    public void KeyBasedPropertyRemoved(Object changedUser, UserProperty<?> property, Object key, Object oldValue) {
        // A removed config has no new value to show, so the content is rebuilt from the owner,
        // which yields an empty config.
        if ((changedUser != null) && (key != null) && key.equals(mVCSConfigKey)) {
            initViewContent();
        }
    }

    @Override
    public void KeyBasedPropertyAdded(Object changedUser, UserProperty<?> property, Object key, Object newValue) {
        // An added config is shown the same way as a changed one.
        if ((changedUser != null) && newValue instanceof ResultAttributeInformation userJson && key.equals(mVCSConfigKey)) {
            reloadContent(userJson.getValue().toString());
        }
    }

    private void reloadContent(String userJson) {
        // Skips events raised while this section writes its own result, which would otherwise
        // rebuild the provider from the JSON it just produced.
        if (mSaving) {
            return;
        }
        VCSConfig config = getVCSConfig(userJson);
        mProvider.update(config);
        // The toggle state is applied again after the update so the role configs keep the
        // visibility chosen in the toolbar.
        mProvider.setShowRoles(mShowRolesAction.isChecked());
        Display.getCurrent().asyncExec(() -> {
            if (mViewContent != null) {
                mViewContent.refresh();
                mViewContent.expandAll();
            }
        });
    }

    /**
     * Inits the provider with the current data.
     */
    private void initProvider() {
        // A blank login id means the selected object is a role
        mRoleDialog = mMUserName.getLoginId().isBlank();

        // getVCSConfig also fills mActiveUserRoles and, for users, refreshes the activation
        // server.
        VCSConfig config = getVCSConfig(mJson);
        registerVariables();

        // Cached so that rightsChanged can spot a change later and the admin-only actions can read
        // it in isEnabled.
        mIsUserRightsAdmin = ContentHubVCSConfigMUserUtils.isUserRightsAdmin(mHandler);

        // Updating the toolbar makes the actions query isEnabled again now that the rights are
        // known.
        mToolBarManager.update(true);

        // Roles are identified by their name with GUID and users by their login id.
        mProvider = new VCSConfigContentProvider(config, false, mResolver,
                mRoleDialog ? mMUserName.getNameWithGuid() : mMUserName.getLoginId(),
                mRoleDialog,
                mIsUserRightsAdmin);
        mProvider.setShowRoles(mShowRolesAction.isChecked());
    }

    /**
     * Inits the variables that are provided by the mUser itself, or by the current user if the mUser can't be found.
     */
    private void registerVariables() {
        try {
            // Variable values come from the selected user. If the login id lookup throws (a blank
            // login id of a role, a closed instance), the current user's data is used instead.
            registerConfigVariables(mHandler.getMTextActivationServer().getUserByLoginId(mMUserName.getLoginId()));
        } catch (MTextInstanceClosedException | UserNotFoundException e) {
            registerConfigVariables(mHandler.getMTextActivationServer().getCurrentUser());
        }
    }

    /**
     * Constructs the configuration based on the json and the global config.
     * 
     * @param jsonValue
     *            The json.
     */
    private VCSConfig getVCSConfig(String jsonValue) {

        // The global config is common for all users and roles.
        VCSGlobalConfig globalConf = getGlobalConfig();

        // The User json belongs to the selected user
        VCSUserConfig userConfig;
        try {
            // A blank value gives an empty config of the latest version. The parser also gets
            // saveResultJson and may call it, which writes JSON to the owner's attribute.
            userConfig = jsonValue.isBlank() ? VCSUserConfig.getEmptyWithLatestVersion()
                    : VCSConfigParser.parseUserJson(jsonValue, this::saveResultJson);
        } catch (IOException | VCSUpgradeFailure e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            // When the owner's JSON cannot be read or upgraded, the error is logged and role
            // configs are left out, so the view shows an empty user config.
            return new VCSConfig(globalConf, VCSUserConfig.getEmptyWithLatestVersion());
        }

        // Dialog for roles
        if (mRoleDialog) {
            return new VCSConfig(globalConf, userConfig);
        }

        // Retrieve and sort roles
        try {
            Map<String, String> roleConfigJsons = new HashMap<>();
            // Refreshed so that the role list reflects the server state rather than a cached user.
            mHandler.getMTextActivationServer().refresh();
            mHandler.getMTextActivationServer().getUserByLoginId(mMUserName.getLoginId()).getRoles().forEachRemaining(r -> {
                try {
                    // Added before the attribute is read, so roles without a config still count
                    // for rolesChanged even though they get no role config.
                    mActiveUserRoles.add(r.getFullName());
                    roleConfigJsons.put(r.getFullName(),
                            (String) r.getAttributeByName("Rights.MText.ContentHub.VCSConfig").getValue());
                } catch (AttributeNotFoundException e) {
                }
            });

            // The HashMap has no order, so the entries are sorted by full role name: roles "B" and
            // "A" appear as A then B.
            List<VCSRoleConfig> roleConfigs = roleConfigJsons.entrySet().stream()
                    .sorted((e1, e2) -> e1.getKey().compareTo(e2.getKey()))
                    .map(entry -> {
                        try {
                            return new VCSRoleConfig(VCSConfigParser.parseUserJson(entry.getValue()), entry.getKey());
                        } catch (IOException | VCSUpgradeFailure e) {
                            // A role whose JSON cannot be parsed still appears in the list, with
                            // an empty config.
                            return new VCSRoleConfig(VCSUserConfig.getEmptyWithLatestVersion(), entry.getKey());
                        }
                    }).toList();

            return new VCSConfig(globalConf, userConfig, roleConfigs);
        } catch (MTextInstanceClosedException | UserNotFoundException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            // If the user cannot be read, only the global and user configs are shown.
            return new VCSConfig(globalConf, userConfig);
        }
    }

    /**
     * Fills the resolver with variables.
     */
    private void registerConfigVariables(MTextUser mTextUser) {
        mHandler.getMTextActivationServer().refresh();
        // The map replaces all previous variables, so values from the previously selected user do
        // not linger in the resolver.
        Map<VCSConfigVariableResolver.UserVariableWithHint, String> newMap = ContentHubVCSConfigMUserUtils.getMUserBaseData(mTextUser);
        mResolver.replaceVariablesMap(newMap);
    }

    /**
     * Reads the global config json from the server.
     */
    private VCSGlobalConfig getGlobalConfig() {
        String globalJson = "";
        // Only the first role definition that is a global config object is read; the outer break
        // ends the search after it.
        for (MUserRole role : mHandler.getMUserHelper().getRoleDefinitions()) {
            if (MUserHelperImpl.isGlobalConfigObject(role)) {
                KeyBasedProperty prop = mHandler.requestKeyBasedProperty(role, UserProperty.ATTRIBUTES);
                for (Object key : prop.getElements().keySet()) {
                    Object o;
                    // The first attribute with a String value is taken as the global JSON, and the
                    // inner break stops at it. Without one, the JSON stays empty.
                    if ((o = prop.getElements().get(key)) instanceof ResultAttributeInformation) {
                        ResultAttributeInformation result = (ResultAttributeInformation) o;
                        Object value;
                        if ((value = result.getValue()) instanceof String) {
                            String value1 = (String) value;
                            globalJson = value1;
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Stored before parsing so that globalChanged compares raw text, even when the JSON then
        // fails to parse.
        mGlobalConfigJson = globalJson;
        try {
            return VCSConfigParser.parseGlobalJson(globalJson);
        } catch (IOException | VCSUpgradeFailure e) {
            // Unparsable global JSON degrades to an empty latest-version config instead of failing
            // the view.
            return VCSGlobalConfig.getEmptyWithLatestVersion();
        }
    }

    /**
     * Creates the Toolbar.
     */
    private void createToolbar() {
        mShowRolesAction = new Action(Messages.getString("UserConfigSelectionDialog.ToggleShowRoleConfigs"), IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                // Expansion is captured before the role nodes change and restored after the
                // deferred refresh, so toggling does not collapse the tree.
                Object[] expanded = mViewContent.getExpandedElements();
                mProvider.setShowRoles(isChecked());
                Display.getCurrent().asyncExec(() -> {
                    if (mViewContent != null) {
                        mViewContent.refresh();
                        mViewContent.setExpandedElements(expanded);
                    }
                });
            }

            @Override
            public ImageDescriptor getImageDescriptor() {
                return MUserPlugin.getImageDescriptor("icons/role.gif");
            }

            @Override
            public String getText() {
                return Messages.getString("UserConfigSelectionDialog.ToggleShowRoleConfigs");
            }

        };

        mActionList.add(new Separator()); // Global actions

        Action toggleShowRolesAction = mShowRolesAction;
        mActionList.add(new ActionContributionItem(toggleShowRolesAction));

        mActionList.add(new Separator()); // Import / Export actions

        mActionList.add(new ActionContributionItem(new Action() { // Import
                    @Override
                    public void run() {
                        // SWT.OPEN despite the variable name. A cancelled dialog returns null and
                        // ends the import.
                        FileDialog fileSave = new FileDialog(mParent.getShell(), SWT.OPEN);
                        fileSave.setFilterNames(new String[] { "json" });
                        fileSave.setFilterExtensions(new String[] { "*.json" });
                        String sourcePath = fileSave.open();
                        if (sourcePath == null) {
                            return;
                        }
                        String userJson = "";
                        try {
                            userJson = Files.readString(Paths.get(sourcePath), StandardCharsets.UTF_8);
                        } catch (IOException e) {
                            String title = Messages.getString("ContentHubConfigView.ImportErrorDialogTitle");
                            ErrorDialog.openError(mParent.getShell(), title, null,
                                    Status.error(e.getMessage()));
                            return;
                        }

                        // Invalid JSON is rejected before the user is asked to replace anything,
                        // so the current content stays untouched.
                        if (!VCSConfigParser.isValidUserJson(userJson)) {
                            String title = Messages.getString("ContentHubConfigView.ImportErrorDialogTitle");
                            String message = Messages.getString("ContentHubConfigView.ImportErrorDialogMessage");
                            ErrorDialog.openError(mParent.getShell(), title, null,
                                    Status.error(message));
                            return;
                        }
                        if (Boolean.TRUE.equals(CommonPlugin.questionYesNoMessage(
                                Messages.getString("ContentHubConfigView.ReplaceDialogTitle"),
                                Messages.getString("UserConfigSelectionDialog.ReplaceDialogText")))) {

                            // The imported JSON goes through the same path as stored JSON, so it
                            // is merged with the current global and role configs.
                            VCSConfig config = getVCSConfig(userJson);
                            mProvider.update(config);
                            mProvider.setShowRoles(mShowRolesAction.isChecked());
                            Display.getCurrent().asyncExec(() -> {
                                if (mViewContent != null) {
                                    mViewContent.refresh();
                                    mViewContent.expandAll();
                                    // Marking dirty inside the deferred task runs setDirty after
                                    // the tree has refreshed. If the result is valid and differs
                                    // from mJson, that is when the import gets saved.
                                    setDirty(true);
                                }
                            });
                        }
                    }

                    @Override
                    public String getText() {
                        return Messages.getString("ContentHubConfigView.ImportActionText");
                    }

                    @Override
                    public ImageDescriptor getImageDescriptor() {
                        return MUserPlugin.getImageDescriptor("icons/vcsConfigImport.gif");
                    }

                    @Override
                    public boolean isEnabled() {
                        // Import and export are offered only to user-rights admins; the flag is
                        // refreshed in initProvider.
                        return mIsUserRightsAdmin;
                    }
                }));
        mActionList.add(new ActionContributionItem(new Action() { // Export
                    @Override
                    public void run() {
                        FileDialog fileSave = new FileDialog(mParent.getShell(), SWT.SAVE);
                        fileSave.setFilterNames(new String[] { "json" });
                        fileSave.setFilterExtensions(new String[] { "*.json" });
                        // The pattern gives a default name such as
                        // contenthub_vcs_config_2030-01-02_03-04-05.json.
                        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                        fileSave.setFileName("contenthub_vcs_config_" + now + ".json");
                        String destinationPath = fileSave.open();
                        if (destinationPath == null) {
                            return;
                        }
                        try {
                            // Exports the user config currently in the provider, including unsaved
                            // edits, not the stored JSON.
                            String globalJson = getResultJson();
                            Path outputPath = Paths.get(destinationPath);
                            // An existing file is overwritten only after confirmation; a new path
                            // is written directly.
                            if (!Files.exists(outputPath)
                                    || Boolean.TRUE.equals(CommonPlugin.questionYesNoMessage(
                                            Messages.getString("ContentHubConfigView.OverwriteDialogTitle"),
                                            Messages.format("ContentHubConfigView.OverwriteDialogText",
                                                    outputPath.toString())))) {
                                Files.writeString(outputPath, globalJson);
                            }
                        } catch (IOException e) {
                            String title = Messages.getString("ContentHubConfigView.ExportErrorDialogTitle");
                            ErrorDialog.openError(mParent.getShell(), title, e.getMessage(),
                                    Status.error(""));
                        }
                    }

                    @Override
                    public String getText() {
                        return Messages.getString("ContentHubConfigView.ExportActionText");
                    }

                    @Override
                    public ImageDescriptor getImageDescriptor() {
                        return MUserPlugin.getImageDescriptor("icons/vcsConfigExport.gif");
                    }

                    @Override
                    public boolean isEnabled() {
                        return mIsUserRightsAdmin;
                    }
                }));

        mActionList.add(new Separator()); // View actions

        mActionList.add(new ActionContributionItem(new Action() { // Expand all
                    @Override
                    public void run() {
                        if (mViewContent != null) {
                            mViewContent.expandAll();
                        }
                    }

                    @Override
                    public String getText() {
                        return Messages.getString("UserConfigSelectionDialog.ExpandActionText");
                    }

                    @Override
                    public ImageDescriptor getImageDescriptor() {
                        return MUserPlugin.getImageDescriptor("icons/expandall.gif");
                    }

                    @Override
                    public boolean isEnabled() {
                        return true;
                    }
                })); // Collapse all
        mActionList.add(new ActionContributionItem(new Action() {
            @Override
            public void run() {
                if (mViewContent != null) {
                    mViewContent.collapseAll();
                }
            }

            @Override
            public String getText() {
                return Messages.getString("UserConfigSelectionDialog.CollapseActionText");
            }

            @Override
            public ImageDescriptor getImageDescriptor() {
                return MUserPlugin.getImageDescriptor("icons/collapseall.gif");
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        }));

        mActionList.add(new Separator()); // Delete action
        mActionList.add(new ActionContributionItem(new Action() {
            @Override
            public void run() {
                if (mOwner != null) {
                    // The attribute is removed only after a confirmation that names the owner with
                    // GUID; the resulting removal event rebuilds the view.
                    if (Boolean.TRUE.equals(CommonPlugin.questionYesNoMessage(Messages.getString("VCSConfigPropertySection.DeleteTitle"),
                            Messages.format("VCSConfigPropertySection.DeleteText", mMUserName.getNameWithGuid())))) {
                        mOwner.getUserProperties().removeKeyBasedPropertyValue(mOwner, UserProperty.ATTRIBUTES, mVCSConfigKey);
                    }
                }
            }

            @Override
            public String getText() {
                return Messages.getString("VCSConfigPropertySection.DeleteTooltip");
            }

            @Override
            public ImageDescriptor getImageDescriptor() {
                return MUserPlugin.getImageDescriptor("icons/delete_obj.gif");
            }

            @Override
            public boolean isEnabled() {
                // The Optional chain yields false for a null owner, a missing ATTRIBUTES property
                // or no entry under the key. A ResultRemovedValue entry also yields false, so
                // deletion is offered only for a present config to an admin.
                if (mIsUserRightsAdmin && Optional.ofNullable(mOwner)
                        .map(MUserObject::getUserProperties)
                        .map(p -> {
                            try {
                                return (KeyBasedProperty) p.getProperty(UserProperty.ATTRIBUTES);
                            } catch (UserPropertyNotFoundException e) {
                                return null;
                            }
                        })
                        .map(KeyBasedProperty::getElements)
                        .map(e -> e.get(mVCSConfigKey))
                        .map(o -> !(o instanceof ResultRemovedValue))
                        .orElse(false)) {
                    // Only enabled if the config exists and is not already removed
                    return true;
                }
                return false;
            }
        }));

        // The toolbar is updated here even though the items are added to it only in
        // aboutToBeShown.
        mToolBarManager.update(true);
    }

    /**
     * Adds the toolbar contributions.
     */
    @Override
    public void aboutToBeShown() {
        mActionList.forEach(mToolBarManager::add);
        mToolBarManager.update(true);
        // Showing a role only records the static flag. Showing a user rebuilds when a role was
        // shown last or when roles, rights or the global config differ from the last build.
        if (mOwner instanceof MUserRole) {
            setRole(true);
        } else {
            if (mIsRoleOpen || rolesChanged() || rightsChanged() || globalChanged()) {
                initViewContent();
            }
            setRole(false);
        }
    }

    private boolean globalChanged() {
        // getGlobalConfig is called for its side effect on mGlobalConfigJson, so once this returns
        // true the stored value is already the new one.
        String oldGlobal = mGlobalConfigJson;
        getGlobalConfig();
        return !oldGlobal.equals(mGlobalConfigJson);
    }

    /**
     * Refresh the view if manager changed or roles of the selected user have changed.
     */
    @Override
    public void refresh() {
        // A different current operation handler means the selection belongs to another server
        // context, so the section drops the owner and handler and shows nothing new.
        if (!getOperationHandler().equals(mHandler)) {
            clear();
            mHandler = null;
            mOwner = null;
            return;
        }
        if (rolesChanged() || rightsChanged() || globalChanged()) {
            initViewContent();
        }
        // Re-evaluates the enabled state of the actions, for example the delete action after the
        // attribute was added or removed.
        mToolBarManager.update(true);
    }

    private boolean rightsChanged() {
        // XOR is true exactly when the cached admin flag differs from the current one.
        return (mIsUserRightsAdmin ^ ContentHubVCSConfigMUserUtils.isUserRightsAdmin(mHandler));
    }

    /**
     * Synchronized on the class because the flag is static and shared by all instances of the
     * section.
     */
    private synchronized static void setRole(boolean isRoleOpen) {
        mIsRoleOpen = isRoleOpen;
    }

    /**
     * Compares the roles of the selected user with the saved ones. Returns true if they differ or the user can't be
     * read.
     */
    private boolean rolesChanged() {
        if (mRoleDialog) {
            return false;
        }
        mHandler.getMTextActivationServer().refresh();
        try {
            List<Role> current = new ArrayList<>();
            mHandler.getMTextActivationServer().getUserByLoginId(mMUserName.getLoginId()).getRoles().forEachRemaining(current::add);
            // Compared as sets of full names: the same roles in another order count as unchanged,
            // and an added or removed role counts as a change.
            return !current.stream().map(Role::getFullName).collect(Collectors.toSet()).equals(mActiveUserRoles);
        } catch (MTextInstanceClosedException | UserNotFoundException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            // An unreadable user counts as changed, so callers rebuild the view, which then shows
            // the fallback content.
            return true;
        }
    }

    /**
     * Removes the toolbar contributions.
     */
    @Override
    public void aboutToBeHidden() {
        // The toolbar belongs to the property sheet page, so the items must be taken out when the
        // tab is hidden, or other tabs would show them.
        mActionList.forEach(mToolBarManager::remove);
        mToolBarManager.update(true);
        // Releases the owner and listeners. The next setInput then sees no previous owner and
        // rebuilds the view.
        clear();
    }

    public void setStatus(IStatus status) {
        if (mStatusManager != null && status != null) {
            // An OK status clears the line, and any other status shows its message with the delete
            // icon.
            if (status.isOK()) {
                mStatusManager.setMessage("");
            } else {
                mStatusManager.setMessage(MUserPlugin.getImage("icons/delete_obj.gif"), status.getMessage());
            }
            mStatusManager.update(true);
        }
    }

    /**
     * @see {@link IConfigView#setDirty(boolean)}.
     * 
     *      In this method the configuration is saved if it is valid, dirty and changed.
     */
    @Override
    public void setDirty(boolean dirty) {
        mDirty = dirty;
        if (mProvider != null) {
            // A config with errors is never saved; only the error status is shown, and mDirty
            // stays as passed in.
            if (mProvider.isExportable(false)) {
                setStatus(new Status(IStatus.OK, VCSConfigPropertySection.class, ""));
                String resultJson = getResultJson();
                // Saves only real edits: dirty, and a result that differs from the stored JSON.
                // Example: an edit that changes a value differs from mJson and is saved, while a
                // refresh with dirty false just resets the flag.
                if (mDirty && configChanged(resultJson)) {
                    // Without permission to set the attribute the save is skipped and mDirty stays
                    // true, so a later call can retry.
                    if (getOperationHandler().canSetAttrValue(mOwner, mVCSConfigKey)) {
                        saveResultJson(resultJson);
                        mDirty = false;
                        // Update the toolbar
                        mToolBarManager.update(true);
                    }
                } else {
                    mDirty = false;
                }
            } else {
                setStatus(new Status(IStatus.ERROR, VCSConfigPropertySection.class,
                        Messages.getString("UserConfigSelectionDialog.ConfigContainsErrors")));
            }
        }
    }

    private void saveResultJson(String resultJson) {
        mSaving = true;
        // The write can notify this section as a listener, which mSaving turns into a no-op. mJson
        // is updated so that configChanged compares against the saved text.
        mOwner.getUserProperties().setOrAddKeyBasedProperty(mOwner, UserProperty.ATTRIBUTES, mVCSConfigKey, new ResultAttributeInformation(true, resultJson));
        mJson = resultJson;
        mSaving = false;

    }

    /**
     * Not needed here.
     */
    @Override
    public void refactorUserConfig(String oldHostId, String newHostId) {
    }

    /**
     * Not needed here.
     */
    @Override
    public void refactorUserConfig(String oldRepoId, String newRepoId, String hostId) {
    }

    /**
     * This is used to check whether we have sufficient rights to save the data for the user.
     */
    @Override
    public boolean isActive() {
        // The same admin flag that enables the toolbar actions decides whether editing is allowed.
        return mIsUserRightsAdmin;
    }

    /**
     * Formats the result json.
     */
    private String getResultJson() {
        try {
            return VCSConfigParser.writeUserJson(mProvider.getResult().getUserConfig());
        } catch (IOException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
            // When serialization fails, the error is logged and a minimal user JSON is returned,
            // so callers always get a string to save or export.
            return VCSConfigParser.writeMinimalUserJson();
        }
    }

    /**
     * Refreshes the view when a user was saved.
     */
    @Override
    public void userSaved(MUserObject userObj, Object newKey) {
        // Variables are registered again before the refresh so that resolved values reflect the
        // saved user data.
        registerVariables();
        Display.getCurrent().asyncExec(() -> {
            if (mViewContent != null) {
                mViewContent.refresh();
            }
        });

    }

    /**
     * Refreshes the view when the user objects were refreshed.
     */
    @Override
    public void userObjectsRefreshed() {
        registerVariables();
        Display.getCurrent().asyncExec(() -> {
            if (mViewContent != null) {
                mViewContent.refresh();
            }
        });
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Compares the original json with the current one to find out whether there are unsaved changes.
     */
    private boolean configChanged(String resultConfig) {
        // Compares parsed JSON trees, so formatting or whitespace differences alone do not count
        // as a change. JSON that cannot be parsed counts as changed.
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode original = mapper.readTree(mJson);
            JsonNode result = mapper.readTree(resultConfig);
            return !(original.equals(result));
        } catch (JsonProcessingException e) {
            return true;
        }
    }
}
