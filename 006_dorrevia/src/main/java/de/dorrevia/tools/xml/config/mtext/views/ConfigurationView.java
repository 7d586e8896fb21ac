/*
 * Shows the configuration environments found in the configuration project in a combo box, and
 * shows the merged configuration document of the chosen environment as a tree. When the part is
 * created, the configuration files are resolved and a workspace listener is registered. The combo
 * is then filled with sorted labels, the tree viewer is built, and the stored environment is
 * selected. A change in the combo runs changeEnviroment. It merges the configuration for that
 * server name, sets the merged document as the tree input, and updates the resource provider, the
 * formatter configuration and the stored preference. The workspace listener keeps the combo in
 * step with added or removed files, and it merges again when a relevant file changes while the
 * toggle button is pressed. A double-click opens an editor at the node's source.
 */
package de.dorrevia.tools.xml.config.mtext.views;

import de.dorrevia.editor.xml.mtext.Messages;
import de.dorrevia.editor.xml.mtext.util.IXMLConfigEnviroment;
import de.dorrevia.editor.xml.mtext.util.MOmsXMLConfigEnviroment;
import de.dorrevia.editor.xml.mtext.util.MTextXMLConfigEnviroment;
import de.dorrevia.editor.xml.mtext.util.XMLConfigEnviromentManager;
import de.dorrevia.mtext.docstore.provider.BaseDefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.ConfigurationMerger;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.util.eclipse.ContentModelUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;
import de.dorrevia.tools.xml.model.modelquery.XMLSchemaQueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * mtext configuration view
 */
public class ConfigurationView extends ViewPart {

    /** preferences store key to store and restore enviroment name */
    public static final String PREFERENCES_STORE_CONFIGURATION_VIEW_ENVIROMENT_NAME = "View.Configuration.EnviromentName";

    /**
     * Combo label for base configuration files. It is mapped to a null database server name and is
     * stored in the preferences as an empty string.
     */
    private static final String BASE_ENVIROMENT_LABEL = "(common)";

    /**
     * Resolved relative to this class by ImageDescriptor.createFromFile.
     */
    private static final String AUTO_REFRESH_TREE_BUTTON_IMAGE_FILENAME = "/icons/view/task-memory-link-panes.gif";

    /** mtext configuration filename */
    public static final String MTEXT_CONF_XML_FILE_NAME = "\\\\Configuration\\mtext.conf.xml";

    /**
     * Read-only combo whose items are kept in ascending compareTo order by addConfigurationFile.
     * Its text is the name of the active environment.
     */
    private Combo mEnviromentCombo;

    /**
     * Set only by dispose and read by isDisposed.
     */
    private boolean mDisposed = false;

    /**
     * Its input is the merged configuration Document built in refreshEnviroment.
     */
    private TreeViewer mCompountContentTreeViewer;

    /**
     * Resolved once in loadEnviroments and used to fill the combo in
     * createSelectionEnviromentPart.
     */
    private IFile[] mConfigurationFiles;

    /**
     * Outer key is a combo label, either BASE_ENVIROMENT_LABEL or a server-specific prefix. Inner
     * key is the environment that recognised the file. Empty entries are removed, and the label is
     * removed with them.
     */
    private Map<String, Map<IXMLConfigEnviroment, ServerConfigProperties>> mConfigurationFileMap;

    /**
     * Base file of the mtext environment. It is set or cleared as that file is added or removed.
     * It is the fallback file for editing and for choosing the extending configuration.
     */
    private IFile mMTextBaseConfigurationFile;

    /**
     * File that a double-click opens. Each refresh resets it to null, and it is set again only
     * when a merged document was produced.
     */
    private IFile mCurrentConfigurationFile;

    /**
     * Compared with the owner document of a source node to decide which file to open.
     */
    private Document mBaseConfigurationDocument;

    /**
     * Compared with the owner document of a source node to decide which file to open.
     */
    private Document mCurrentConfigurationDocument;

    /**
     * Toggle that starts pressed. While it is pressed, workspace changes to relevant files merge
     * the tree again.
     */
    private Button mAutoLinkViewButton;

    /**
     * Maps a node of the merged tree to the node it came from. Each refreshEnviroment call clears
     * it.
     */
    private Map<Node, Node> mMergedNodeMap = new HashMap<Node, Node>();

    /**
     * Created from the descriptor and owned by this view. It is released in dispose.
     */
    private Image mAutoLinkViewButtonImage;

    /** manager to handle xml configuration enviroments */
    private XMLConfigEnviromentManager mXMLConfigEnviromentManager;

    /** mtext xml configuration enviroment */
    private MTextXMLConfigEnviroment mMTextXMLConfigEnviroment;

    /**
     * Chooses which inner entry of mConfigurationFileMap supplies the extending configuration
     * file. It starts as the mtext environment.
     */
    private IXMLConfigEnviroment mActiveXMLConfigEnviroment;

    /** workspace listener that keeps the view in sync with changed resources */
    private IResourceChangeListener mResourceChangeListener;

    /** configuration file and properties file of one enviroment */
    private static class ServerConfigProperties {
        /** resource configuration file */
        public IFile configFile;
        /** resource configuration properties file */
        public IFile propertiesFile;

        /**
         * True only when both files are null. removeConfigurationFile uses this to drop the entry.
         */
        public boolean isEmpty() {
            if (configFile == null && propertiesFile == null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Creates a new view 
     */
    public ConfigurationView() {
        // Built here so the maps and environments exist before createPartControl calls
        // loadEnviroments.
        mConfigurationFileMap = new HashMap<String, Map<IXMLConfigEnviroment, ServerConfigProperties>>();
        mMTextXMLConfigEnviroment = new MTextXMLConfigEnviroment();
        // The manager covers the mtext and MOms environments, and the mtext one is also kept
        // separately for base-file checks.
        mXMLConfigEnviromentManager = new XMLConfigEnviromentManager(mMTextXMLConfigEnviroment, new MOmsXMLConfigEnviroment());
        mActiveXMLConfigEnviroment = mMTextXMLConfigEnviroment;
    }

    @Override
    public void createPartControl(Composite parent) {
        // Zero margins let the environment row and the tab folder fill the view.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        parent.setLayout(gridLayout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        parent.setLayoutData(gd);

        // Must run before createSelectionEnviromentPart, because that method adds
        // mConfigurationFiles to the combo.
        loadEnviroments();

        createSelectionEnviromentPart(parent);

        // The folder holds a single tab for the mtext configuration tree.
        CTabFolder projectTab = createProjectTab(parent);

        CTabItem mtextTabItem = createProjectTabItem(projectTab, Messages
                .getString("MTextConfigurationView.TABITEM_LABEL_MTEXT_CONFIGURATION"));

        Composite mtextTreePart = createTreePart(projectTab);
        // Replaces the placeholder Text control that createProjectTabItem put on the item.
        mtextTabItem.setControl(mtextTreePart);

        projectTab.setSelection(mtextTabItem);

        // Runs last because an environment change made through the combo writes into the tree
        // viewer, which must exist by then.
        startViewState();
    }

    private CTabFolder createProjectTab(Composite parent) {
        CTabFolder folder = new CTabFolder(parent, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        folder.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        folder.setLayout(gridLayout);

        return folder;
    }

    private CTabItem createProjectTabItem(CTabFolder folder, String label) {
        CTabItem item = new CTabItem(folder, SWT.NONE);
        item.setText(label);
        // Placeholder control. Callers may swap it for the real content.
        Text text = new Text(folder, SWT.MULTI);
        item.setControl(text);

        return item;
    }

    @Override
    public void setFocus() {

    }

    /**
     * restore view state
     */
    private void startViewState() {
        // Falls back to index 0 when the stored name is not a combo item, because indexOf returns
        // -1. For example, a stored "srvB" at position 2 selects item 2, while an unknown name
        // selects item 0.
        String preferencesEnviromentName = getPreferencesEnviromentName();
        int index = 0;
        if (!StringUtilities.isEmpty(preferencesEnviromentName)) {
            int indexOf = mEnviromentCombo.indexOf(preferencesEnviromentName);
            if (indexOf > 0) {
                index = indexOf;
            }
        }

        // Guards against an empty combo, where select(0) would have no item.
        if (mEnviromentCombo.getItemCount() > index) {
            mEnviromentCombo.select(index);
        }
    }

    private void loadEnviroments() {
        // The listener below updates this set of files as the workspace changes.
        mConfigurationFiles = mXMLConfigEnviromentManager.resolveConfigurationFiles();

        // add resource listener to sync changed resources
        IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {

            // Only deltas inside the configuration project are handled. Nothing happens once the
            // tree control has been disposed.
            public void resourceChanged(IResourceChangeEvent event) {
                IResourceDelta resourceDelta = event.getDelta();
                if (resourceDelta != null) {
                    Control control = mCompountContentTreeViewer.getControl();
                    if (control.isDisposed()) {
                        return;
                    }
                    final IProject configurationProject = XMLConfigEnviromentManager.getConfigurationProject();
                    if (configurationProject != null) {
                        IPath configurationProjectPath = configurationProject.getFullPath();
                        // findMember returns null when nothing under the project changed, so
                        // unrelated workspace events are ignored.
                        final IResourceDelta projectDelta = resourceDelta.findMember(configurationProjectPath);
                        if (projectDelta != null) {
                            Display display = control.getDisplay();
                            // Widget work is posted to the UI thread with asyncExec, because
                            // resource change events need not arrive on that thread.
                            display.asyncExec(new Runnable() {
                                public void run() {
                                    AddedRemovedResourceDeltaVisitor addedRemovedResourceDeltaVisitor = new AddedRemovedResourceDeltaVisitor();
                                    try {
                                        projectDelta.accept(addedRemovedResourceDeltaVisitor);
                                    } catch (CoreException ce) {
                                        // CoreException from the visitor is rethrown unchecked
                                        // inside the posted Runnable.
                                        throw new RuntimeException(ce);
                                    }

                                    IFile[] removedConfigurations = addedRemovedResourceDeltaVisitor
                                            .getRemovedConfigurations();
                                    IFile[] addedConfigurations = addedRemovedResourceDeltaVisitor.getAddedConfigurations();
                                    IFile[] changedConfigurations = addedRemovedResourceDeltaVisitor
                                            .getChangedConfigurations();

                                    // Removals are applied before additions. A rename reported as
                                    // a removal plus an addition therefore leaves the new label in
                                    // the combo.
                                    if (removedConfigurations.length > 0 || addedConfigurations.length > 0) {
                                        removeConfigurationFiles(removedConfigurations);
                                        addConfigurationFiles(addedConfigurations);
                                    }

                                    // At most one refresh runs per event because of the break. It
                                    // runs when the mtext base file changed, or when the changed
                                    // file's server prefix equals the selected environment. For
                                    // example, with "srvA" selected, a changed file with prefix
                                    // "srvA" refreshes. With "(common)" selected, only the base
                                    // file refreshes. refreshEnviroment does not touch the
                                    // provider or the preferences.
                                    if (mAutoLinkViewButton.getSelection()) {

                                        String enviromentName = mEnviromentCombo.getText();
                                        int sizei = changedConfigurations.length;
                                        for (int i = 0; i < sizei; i++) {
                                            IFile file = changedConfigurations[i];
                                            if (file != null) {
                                                String filename = file.getName();
                                                boolean refresh = false;
                                                if (file.equals(mMTextBaseConfigurationFile)) {
                                                    refresh = true;
                                                } else if (!enviromentName.equals(BASE_ENVIROMENT_LABEL)) {
                                                    String serverSpecificPrefix = mXMLConfigEnviromentManager
                                                            .resolveConfigurationServerSpecificPrefix(filename);
                                                    if (serverSpecificPrefix != null
                                                            && serverSpecificPrefix.equals(enviromentName)) {
                                                        refresh = true;
                                                    }
                                                }

                                                if (refresh) {
                                                    refreshEnviroment(enviromentName, ConfigurationView.this);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        workspace.addResourceChangeListener(resourceChangeListener);
        // Kept so dispose can unregister the listener from the workspace.
        mResourceChangeListener = resourceChangeListener;
    }

    private void createSelectionEnviromentPart(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        composite.setLayoutData(gd);
        GridLayout gl = new GridLayout(3, false);
        composite.setLayout(gl);

        Label enviromentLabel = new Label(composite, SWT.NONE);
        enviromentLabel.setText(Messages.getString("MTextConfigurationView.ENVIRONMENT_CAPTION") + ": ");
        enviromentLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

        // READ_ONLY restricts the text to the listed items, so each value passed on is a known
        // label.
        mEnviromentCombo = new Combo(composite, SWT.READ_ONLY);
        mEnviromentCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mEnviromentCombo.setVisibleItemCount(10);

        // Runs before the listeners below are attached, so filling the initial items does not call
        // changeEnviroment.
        addConfigurationFiles(mConfigurationFiles);

        mAutoLinkViewButton = new Button(composite, SWT.TOGGLE | SWT.FLAT);
        mAutoLinkViewButton.setToolTipText(Messages.getString("MTextConfigurationView.AUTO_REFRESH"));
        ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(getClass(), AUTO_REFRESH_TREE_BUTTON_IMAGE_FILENAME);
        mAutoLinkViewButtonImage = imageDescriptor.createImage();
        mAutoLinkViewButton.setImage(mAutoLinkViewButtonImage);
        // Auto refresh is on by default.
        mAutoLinkViewButton.setSelection(true);

        mAutoLinkViewButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Applies the current environment again when the toggle is switched back on,
                // picking up changes made while it was off.
                if (mAutoLinkViewButton.getSelection()) {
                    String enviromentName = mEnviromentCombo.getText();
                    changeEnviroment(enviromentName, ConfigurationView.this);
                }
            }
        });

        // Any text change calls the full changeEnviroment, including the preference store. This
        // covers changes made by select calls in startViewState and removeConfigurationFile.
        mEnviromentCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                String enviromentName = mEnviromentCombo.getText();
                changeEnviroment(enviromentName, ConfigurationView.this);
            }
        });

    }

    private Composite createTreePart(Composite parentComposite) {
        mCompountContentTreeViewer = new TreeViewer(parentComposite);
        mCompountContentTreeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        // One object serves as both the content provider and the label provider.
        TreeContentProvider treeContentProvider = new TreeContentProvider();
        mCompountContentTreeViewer.setLabelProvider(treeContentProvider);
        mCompountContentTreeViewer.setContentProvider(treeContentProvider);

        mCompountContentTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Does nothing until a refresh has produced a merged document.
                if (mCurrentConfigurationFile == null) {
                    return;
                }

                ISelection selection = event.getSelection();
                Node node = XMLEditorUtils.getFirstSelectionNode(selection);

                Node sourceNode = null;
                IFile editorFile = null;
                // There are three cases. If the shown file is the base file, the node is opened in
                // it directly. If there is no base file, the node is opened in the current file.
                // Otherwise the source node is looked up in mMergedNodeMap.
                if (mCurrentConfigurationFile.equals(mMTextBaseConfigurationFile)) {
                    sourceNode = node;
                    editorFile = mMTextBaseConfigurationFile;
                } else if (mMTextBaseConfigurationFile == null) {
                    sourceNode = node;
                    editorFile = mCurrentConfigurationFile;
                } else {
                    // Walks up the ancestors until one has a remembered source node.
                    if (mMergedNodeMap != null) {
                        sourceNode = mMergedNodeMap.get(node);
                        if (node != null && sourceNode == null) {
                            // search the nearest parent node that has a remembered source node
                            Node parentNode = DOMUtils.getParentNode(node);
                            while (parentNode != null && sourceNode == null) {
                                sourceNode = mMergedNodeMap.get(parentNode);
                                parentNode = DOMUtils.getParentNode(parentNode);
                            }
                        }

                        // With no mapping anywhere, the parent of the clicked node is used
                        // together with the current file.
                        if (node == null || sourceNode == null) {
                            sourceNode = DOMUtils.getParentNode(node);
                            editorFile = mCurrentConfigurationFile;
                        }

                        // The owner document of the source node overrides the chosen file when it
                        // matches one of the two remembered documents.
                        Document ownerDocument = sourceNode.getOwnerDocument();
                        if (ownerDocument != null && ownerDocument.equals(mBaseConfigurationDocument)) {
                            editorFile = mMTextBaseConfigurationFile;
                        } else if (ownerDocument != null && ownerDocument.equals(mCurrentConfigurationDocument)) {
                            editorFile = mCurrentConfigurationFile;
                        }
                    }
                }

                // An editor that fails to open is reported as an error message, and no navigation
                // follows.
                if (editorFile != null) {
                    IEditorPart editorPart = null;
                    try {
                        editorPart = EclipseUtils.openEditor(editorFile);
                    } catch (PartInitException e) {
                        CommonPlugin.errorMessage(ConfigurationView.class, Messages
                                .getString("MTextConfigurationView.ERROR_MESSAGE_TITLE"), e.getMessage());
                        return;
                    }

                    // Only an XMLMultiPageEditor can jump to the node. Other editors just open.
                    if (sourceNode != null && editorPart instanceof XMLMultiPageEditor) {
                        XMLMultiPageEditor xmlMultiPageEditor = ((XMLMultiPageEditor) editorPart);
                        xmlMultiPageEditor.gotoNode(sourceNode);
                    }
                }
            }
        });

        return mCompountContentTreeViewer.getTree();
    }

    /**
     * change and save current mtext configuration enviroment
     * @param enviromentName configuration enviroment name
     */
    public static void changeEnviroment(String enviromentName) {
        // Used without a view. No tree is updated, and no resource change is fired, because that
        // step also requires a view.
        changeEnviroment(enviromentName, null);
    }

    private static void changeEnviroment(String enviromentName, ConfigurationView view) {
        // The tree is merged first. The provider's server name, the formatter reset, the stored
        // preference and project validation follow.
        refreshEnviroment(enviromentName, view);

        BaseDefaultResourceProvider resourceProvider = (BaseDefaultResourceProvider) CommonPlugin
                .getWorkbenchResourceProvider();
        // "(common)" maps to a null server name. Any other label is passed through as the server
        // name.
        String databaseServerName = enviromentName.equals(BASE_ENVIROMENT_LABEL) ? null : enviromentName;
        resourceProvider.setDatabaseServerName(databaseServerName);

        // refresh mtext configuration
        if (resourceProvider.getConfiguratonResourceProvider().getStorage() instanceof ResourceChanger && view != null) {
            ((ResourceChanger) resourceProvider.getConfiguratonResourceProvider().getStorage())
                    .fireResourceChanged(ConfigurationResourceUtils.MTEXT_CONFIGURATION_DOCUMENT_NAME);
        }

        CommonPlugin.getInstance().resetFormatterConfiguration();

        // A null name is stored as an empty string, which getPreferencesEnviromentName reads back
        // as "(common)".
        storePreferences(databaseServerName);

        XMLEditorUtils.validateConfigurationProject();
    }

    private static void refreshEnviroment(String enviromentName, ConfigurationView view) {
        if (view != null) {
            // State from the previous environment is dropped before merging. If no document
            // results, the tree keeps its old input but double-click stays inactive.
            view.mCurrentConfigurationFile = null;
            view.mBaseConfigurationDocument = null;
            view.mCurrentConfigurationDocument = null;
            view.mMergedNodeMap.clear();
        }

        BaseDefaultResourceProvider resourceProvider = (BaseDefaultResourceProvider) CommonPlugin
                .getWorkbenchResourceProvider();

        String databaseServerName = enviromentName.equals(BASE_ENVIROMENT_LABEL) ? null : enviromentName;

        DocumentName confDocumentName = DocumentName.fromResourceName(MTEXT_CONF_XML_FILE_NAME);
        Document resultDocument = null;
        try {
            // The merge runs only when the provider can resolve the configuration document as a
            // CONFIGURATION resource.
            boolean existsDocument = resourceProvider.resolveResourceName(null, confDocumentName,
                ResourceType.CONFIGURATION) != null;
            if (existsDocument) {
                ConfigurationMerger merger = new ConfigurationMerger(null, false, false);
                // The merger receives the server name directly, so the result does not depend on
                // the provider's current setting.
                merger.setDatabaseServerName(databaseServerName);
                // The merge writes into a new empty DOM document created here.
                resultDocument = ContentModelUtils.createNewDOMDocument();
                merger.loadConfiguration(null, confDocumentName, null, null, resourceProvider, resultDocument);

                Element documentElement = resultDocument.getDocumentElement();
                if (documentElement != null) {
                    String attrXMLNS = documentElement.getAttribute("xmlns");
                    String namespaceURI = documentElement.getNamespaceURI();
                    // Writes the namespace as an explicit xmlns attribute when the element has a
                    // namespace URI but no such attribute. For example, namespace "urn:x" with no
                    // attribute gives xmlns="urn:x". An existing attribute is left alone.
                    if (StringUtilities.isEmpty(attrXMLNS) && !StringUtilities.isEmpty(namespaceURI)) {
                        documentElement.setAttribute("xmlns", namespaceURI);
                    }
                    ContentModelUtils.adaptModelQueryAdapter(resultDocument);
                }
            }
        } catch (ProviderException pe) {
            // ProviderException is rethrown unchecked to the combo listener, the toggle listener
            // or a static caller.
            throw new RuntimeException(pe);
        }

        if (view != null && resultDocument != null) {
            Map<IXMLConfigEnviroment, ServerConfigProperties> map = view.mConfigurationFileMap.get(enviromentName);
            // Uses the active environment's entry for the selected label. For example, "srvA" with
            // a config file uses that file, while an entry holding only a properties file falls
            // back to the base file.
            ServerConfigProperties serverConfigProperties = map != null ? map.get(view.mActiveXMLConfigEnviroment) : null;
            IFile extendConfFile = null;
            if (serverConfigProperties != null) {
                extendConfFile = serverConfigProperties.configFile;
            }
            if (extendConfFile == null) {
                extendConfFile = view.mMTextBaseConfigurationFile;
            }

            view.mCompountContentTreeViewer.setInput(resultDocument);
            // Expands the top three levels of the merged tree.
            view.mCompountContentTreeViewer.expandToLevel(3);
            view.mCurrentConfigurationFile = extendConfFile;
        }

    }

    /**
     * Presents a DOM tree in which each node's children are its child elements and attributes.
     * Labels and icons come from a schema query, which inputChanged rebuilds for each new
     * Document.
     */
    private static class TreeContentProvider implements ITreeContentProvider, ILabelProvider {

        /** xml schema query instance for the current configuration document */
        private IXMLSchemaQuery mXMLSchemaQuery;

        /**
         * A null element yields an empty array. The viewer input, a Document, is expanded through
         * getElements in the same way.
         */
        public Object[] getChildren(Object parentElement) {
            if (parentElement == null) {
                return new Node[0];
            }

            Node node = (Node) parentElement;
            Node[] subNodes = DOMUtils.getChildElementsAndAttributes(node);
            return subNodes;
        }

        public Object getParent(Object element) {
            if (element == null) {
                return null;
            }

            Node node = (Node) element;
            Node parentNode = DOMUtils.getParentNode(node);
            return parentNode;
        }

        /**
         * Builds the full child array just to test whether it is empty.
         */
        public boolean hasChildren(Object element) {
            Object[] children = getChildren(element);
            if (children.length > 0) {
                return true;
            }
            return false;
        }

        public Object[] getElements(Object element) {
            return getChildren(element);
        }

        public void dispose() {
            // Drops the schema query with the provider.
            mXMLSchemaQuery = null;
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Cleared first, so input that is not a Document leaves no query behind.
            mXMLSchemaQuery = null;
            if (newInput instanceof Document) {
                Document document = (Document) newInput;
                mXMLSchemaQuery = XMLSchemaQueryUtil.createXMLSchemaQuery(document);
            }
        }

        /**
         * getImage and getText rely on inputChanged having set the query. Attributes without a
         * schema icon get a generic attribute icon, and other nodes may return null.
         */
        public Image getImage(Object element) {
            if (element instanceof Node) {
                Node node = (Node) element;
                Image nodeIcon = mXMLSchemaQuery.getNodeIcon(node);
                if (nodeIcon == null) {
                    if (element instanceof Attr) {
                        nodeIcon = XMLConfigUIPlugin.getImage("icons/attribute_obj.gif");
                    }
                }
                return nodeIcon;
            }

            return null;
        }

        /**
         * Strings pass through unchanged. For a node, the schema label falls back to the local
         * name, and a non-blank value is appended. For example, label "port" with value "8080"
         * gives "port: 8080", while a value of "  " gives "port".
         */
        public String getText(Object element) {
            if (element instanceof String) {
                return (String) element;
            }

            Node node = (Node) element;

            String nodeValue = DOMUtils.getNodeValue(node);

            String label = mXMLSchemaQuery.getNodeLabel(node);
            if (StringUtilities.isEmptyWithIgnoreWhiteSpace(label)) {
                label = node.getLocalName();
            }

            String result;
            if (nodeValue != null && nodeValue.trim().length() > 0) {
                result = label + ": " + nodeValue;
            } else {
                result = label;
            }

            return result;
        }

        public void addListener(ILabelProviderListener listener) {

        }

        public void removeListener(ILabelProviderListener listener) {

        }

        /**
         * No property change ever requires the label to be recomputed.
         */
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

    }

    /**
     * check if resource is synchronized
     * @param resource resource
     * @return true if is synchronized 
     */
    public boolean isSynchronized(IResource resource) {
        // DEPTH_ZERO checks only the resource itself, not its members.
        if (resource.isSynchronized(IResource.DEPTH_ZERO)) {
            return true;
        }

        return false;
    }

    /**
     * Collects configuration and configuration properties files from a delta tree into three
     * lists. A file lands in at most one list, checked in the order added, removed, changed.
     */
    private class AddedRemovedResourceDeltaVisitor implements IResourceDeltaVisitor {

        private List<IFile> mAddedList = new ArrayList<IFile>();

        private List<IFile> mRemovedList = new ArrayList<IFile>();

        private List<IFile> mChangedList = new ArrayList<IFile>();

        public boolean visit(IResourceDelta delta) throws CoreException {
            IResource resource = delta.getResource();
            if (resource != null) {
                String name = resource.getName();
                int type = resource.getType();
                if (type == IResource.FILE) {
                    IFile file = (IFile) resource;

                    boolean acceptedFile = mXMLConfigEnviromentManager.isConfigurationFile(name)
                            || mXMLConfigEnviromentManager.isConfigurationPropertiesFile(name);
                    if (acceptedFile) {
                        if (isAdded(delta)) {
                            mAddedList.add(file);
                        } else if (isRemoved(delta)) {
                            mRemovedList.add(file);
                        } else if (isChanged(delta)) {
                            mChangedList.add(file);
                        }
                    }
                }
            }
            // Always returns true so that all child deltas are visited.
            return true;
        }

        public IFile[] getAddedConfigurations() {
            return mAddedList.toArray(new IFile[mAddedList.size()]);
        }

        public IFile[] getRemovedConfigurations() {
            return mRemovedList.toArray(new IFile[mRemovedList.size()]);
        }

        public IFile[] getChangedConfigurations() {
            return mChangedList.toArray(new IFile[mChangedList.size()]);
        }
    }

    /**
     * Counts only CHANGED deltas with the CONTENT flag. A change with other flags but no CONTENT
     * flag is not reported.
     */
    private boolean isChanged(IResourceDelta delta) {
        if (delta == null) {
            return false;
        }

        int flags = delta.getFlags();
        int kind = delta.getKind();
        if (IResourceDelta.CHANGED == kind) {
            if ((flags & IResourceDelta.CONTENT) != 0) {
                return true;
            }
        }

        return false;
    }

    private boolean isRemoved(IResourceDelta delta) {
        if (delta == null) {
            return false;
        }

        int kind = delta.getKind();
        if (kind == IResourceDelta.REMOVED) {
            return true;
        }
        return false;
    }

    private boolean isAdded(IResourceDelta delta) {
        if (delta == null) {
            return false;
        }

        int kind = delta.getKind();
        if (kind == IResourceDelta.ADDED) {
            return true;
        }
        return false;
    }

    /**
     * Each file goes through addConfigurationFile, which updates the combo and the map one file at
     * a time.
     */
    private void addConfigurationFiles(IFile[] files) {
        for (int i = 0; i < files.length; i++) {
            IFile file = files[i];
            addConfigurationFile(file);
        }
    }

    /**
     * Works out the label and stores the file in the entry for that label and environment. A new
     * label is inserted before the first item that sorts after it. For example, with items
     * ["(common)", "beta"] the label "alpha" sorts after "(common)" and before "beta", so it goes
     * in at index 1.
     */
    private void addConfigurationFile(IFile file) {
        String name = file.getName();
        IXMLConfigEnviroment xmlConfigEnviroment = mXMLConfigEnviromentManager.getXMLConfigEnviroment(name);

        String label;
        if (mXMLConfigEnviromentManager.isConfigurationBaseFile(name)) {
            label = BASE_ENVIROMENT_LABEL;
            if (mMTextXMLConfigEnviroment.isConfigurationBaseFile(name)) {
                // Only the mtext environment's base file becomes the fallback base file.
                mMTextBaseConfigurationFile = file;
            }
        } else {
            // Non-base files are labelled by their server-specific prefix.
            label = xmlConfigEnviroment.resolveConfigurationServerSpecificPrefix(name);
        }

        int indexOf = mEnviromentCombo.indexOf(label);
        if (indexOf < 0) {
            String[] items = mEnviromentCombo.getItems();
            int index = -1;
            for (int i = 0; i < items.length; i++) {
                String string = items[i];
                if (label.compareTo(string) < 0) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                mEnviromentCombo.add(label, index);
            } else {
                mEnviromentCombo.add(label);
            }
        }

        // The nested map and the entry are created on first use. A second file of the same label
        // and environment fills the other slot.
        Map<IXMLConfigEnviroment, ServerConfigProperties> map = mConfigurationFileMap.get(label);
        if (map == null) {
            map = new HashMap<IXMLConfigEnviroment, ServerConfigProperties>();
            mConfigurationFileMap.put(label, map);
        }

        ServerConfigProperties serverConfigProperties = map.get(xmlConfigEnviroment);
        if (serverConfigProperties == null) {
            serverConfigProperties = new ServerConfigProperties();
            map.put(xmlConfigEnviroment, serverConfigProperties);
        }

        // The environment's own checks decide the slot. A file that matches neither leaves the
        // entry unchanged.
        if (xmlConfigEnviroment.isConfigurationFile(file)) {
            serverConfigProperties.configFile = file;
        } else if (xmlConfigEnviroment.isConfigurationPropertiesFile(file)) {
            serverConfigProperties.propertiesFile = file;
        }
    }

    private void removeConfigurationFiles(IFile[] files) {
        for (int i = 0; i < files.length; i++) {
            IFile file = files[i];
            removeConfigurationFile(file);
        }
    }

    /**
     * Reverses addConfigurationFile. It clears the matching slot, drops an entry left empty, and
     * removes the label when no environment remains.
     */
    private void removeConfigurationFile(IFile file) {
        String filename = file.getName();

        IXMLConfigEnviroment xmlConfigEnviroment = mXMLConfigEnviromentManager.getXMLConfigEnviroment(filename);

        boolean isConfigurationBaseFile = mXMLConfigEnviromentManager.isConfigurationBaseFile(filename);

        String label;
        if (isConfigurationBaseFile) {
            label = BASE_ENVIROMENT_LABEL;
            if (mMTextXMLConfigEnviroment.isConfigurationBaseFile(filename)) {
                mMTextBaseConfigurationFile = null;
            }
        } else {
            label = xmlConfigEnviroment.resolveConfigurationServerSpecificPrefix(filename);
        }

        Map<IXMLConfigEnviroment, ServerConfigProperties> map = mConfigurationFileMap.get(label);
        if (map == null) {
            return;
        }

        ServerConfigProperties serverConfigProperties = map.get(xmlConfigEnviroment);
        if (serverConfigProperties != null) {
            if (mXMLConfigEnviromentManager.isConfigurationFile(file)) {
                serverConfigProperties.configFile = null;
            } else if (mXMLConfigEnviromentManager.isConfigurationPropertiesFile(file)) {
                serverConfigProperties.propertiesFile = null;
            }
        }

        // An entry already missing is treated like an empty one.
        if (serverConfigProperties == null || serverConfigProperties.isEmpty()) {
            map.remove(xmlConfigEnviroment);
        }
        if (map.isEmpty()) {
            mConfigurationFileMap.remove(label);
            // The text is read before removing the item, because removing the selected item
            // changes what the combo shows.
            String text = mEnviromentCombo.getText();
            mEnviromentCombo.remove(label);
            if (label.equals(text)) {
                // Falls back to the first item when the shown environment disappears. Through the
                // modify listener this changes the environment.
                mEnviromentCombo.select(0);
            }
        }
    }

    @Override
    public void dispose() {
        // Unregistering the listener stops further workspace events from reaching this disposed
        // view.
        mDisposed = true;

        if (mResourceChangeListener != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceChangeListener);
            mResourceChangeListener = null;
        }

        if (mAutoLinkViewButtonImage != null) {
            // The image is released only once, since the field is nulled afterwards.
            if (!mAutoLinkViewButtonImage.isDisposed()) {
                mAutoLinkViewButtonImage.dispose();
                mAutoLinkViewButtonImage = null;
            }
        }
        super.dispose();
    }

    /**
     * check view if is disposed
     * @return true if view is disposed
     */
    public boolean isDisposed() {
        return mDisposed;
    }

    private static String getPreferencesEnviromentName() {
        // An empty or missing value is read as "(common)".
        IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
        String string = preferenceStore.getString(PREFERENCES_STORE_CONFIGURATION_VIEW_ENVIROMENT_NAME);
        if (StringUtilities.isEmpty(string)) {
            string = BASE_ENVIROMENT_LABEL;
        }
        return string;
    }

    private static void storePreferences(String enviromentName) {
        // The base environment is stored as an empty string. putValue sets the value without
        // firing a property change event.
        if (enviromentName == null || BASE_ENVIROMENT_LABEL.equals(enviromentName)) {
            enviromentName = "";
        }

        IPreferenceStore preferenceStore = CommonPlugin.getInstance().getPreferenceStore();
        preferenceStore.putValue(PREFERENCES_STORE_CONFIGURATION_VIEW_ENVIROMENT_NAME, enviromentName);
    }

    /**
     * load stored enviroment
     */
    public static void loadStoredEnviroment() {
        // Applies the stored environment without a view, so only the provider, formatter,
        // preference and validation steps run.
        String preferencesEnviromentName = getPreferencesEnviromentName();
        changeEnviroment(preferencesEnviromentName);
    }

}
