/*
 * Edits a DOM subtree of template folders, templates and data bindings through a tree viewer, a
 * column of action buttons and a panel of node editors. Selecting a tree item calls setActiveNode,
 * which finds the item's editable attribute and child nodes. Then refreshEditors rebuilds the
 * editor panel from those nodes, and setButtonsState enables the buttons that fit the selection.
 * The buttons change the DOM through the inherited mHelper and refresh the viewer, and most of
 * them reselect a node so the same selection path runs again. The tree's content and label
 * providers read the DOM directly, so changes made by the editors appear after a refresh.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.provider.PathConverter;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IButton;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The property page for templates.
 */
public class TemplatesPropertyPage extends AbstractMTextPropertyPage {
    /**
     * Element names are compared with equalsIgnoreCase throughout, so tags that differ only in
     * case are treated alike.
     */
    private static final String TEMPLATE_ROOT_NODE = "templates";

    private static final String TEMPLATE_FOLDER_NODE = "templateFolder";

    private static final String TEMPLATE_NODE = "template";

    private static final String DATA_BINDING_NODE = "dataBinding";

    /**
     * Attribute holding the name of templates and data bindings; folders use a name attribute
     * instead.
     */
    private static final String EXPRESSION = "expression";

    /**
     * Attribute that getAttribute creates with the value true when it is missing.
     */
    private static final String ONLINE_TEMPLATE = "onlineTemplate";

    /**
     * Suffix of a name value that marks a node as a data binding. A name edit that crosses it in
     * either direction swaps the node type, e.g. renaming a.xml to a.dataBinding.
     */
    private static final String DATA_BINDING_EXT = ".dataBinding";

    /**
     * Holds the per-node editors; all its children are disposed and recreated on each selection
     * change.
     */
    private Composite mEditorsComposite;

    /**
     * Used as an image source for the root item's icon, and disposed with the page.
     */
    private Messages mImageCache;

    private TreeViewer mTreeViewer;

    /**
     * Container that add actions insert into: the selected folder or root, or the parent of a
     * selected template or data binding. It is null when nothing is selected.
     */
    private Node mActiveFolderNode = null;

    /**
     * Currently selected DOM node, or null when the tree selection is empty; buttons and editors
     * act on it.
     */
    private Node mActiveNode = null;

    /**
     * Attribute node edited as the name: expression for templates and data bindings, name for
     * folders.
     */
    private Node mNameNode = null;

    /**
     * This field and the icon and image fields below hold child elements found by setActiveNode;
     * each is null when the selected node has no such child.
     */
    private Node mDescriptionNode = null;

    private Node mIconNode = null;

    private Node mImageNode = null;

    /**
     * The onlineTemplate attribute of a template or data binding, created with the value true if
     * missing.
     */
    private Node mOnlineTemplateNode = null;

    // Buttons
    private Button mAddTemplateFolderButton;

    private Button mRemoveButton;

    private Button mAddTemplateButton;

    private Button mRemoveAllButton;

    /**
     * Name editor of the current selection, replaced on each editor rebuild; refreshEditors
     * presses its button right after a template is added.
     */
    private INodeEditorValueProvider mNameEditor;

    /**
     * Set by performAddTemplate just before it selects the new node, and cleared by refreshEditors
     * once it has prompted for the name.
     */
    private boolean mButtonFlag = false;

    /**
     * The image registry. Here the locally defined image descriptors are
     * registered to save them.
     */
    private ImageRegistry mImageRegistry = new ImageRegistry();

    private Button mMoveUpButton;

    private Button mMoveDownButton;

    /**
     * Shared by the description, icon and image editors to refresh the active item's label;
     * recreated with each editor set.
     */
    private IValueChangeListener mRefreshTreeValueChangeListener;

    /**
     * Constructor for <code>TemplatesPropertyPage</code>.
     */
    public TemplatesPropertyPage() {
        super();
        // Created with the page and released in dispose.
        mImageCache = new Messages();
    }

    /**
     * Builds the viewer over the helper's templates root, so the helper must be initialized first.
     * It also wires the selection listener that drives the editors and buttons.
     */
    private void addTree(Composite composite) {
        mTreeViewer = new TreeViewer(composite, SWT.FULL_SELECTION | SWT.BORDER);

        final Tree tree = mTreeViewer.getTree();
        GridData tgd = new GridData(GridData.FILL_BOTH);
        tree.setLayoutData(tgd);

        mTreeViewer.setContentProvider(new TemplatesTreeProvider());
        mTreeViewer.setLabelProvider(new TemplatesLabelProvider());

        mTreeViewer.setInput(mHelper.getTemplatesRoot());

        mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
             */
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                // An empty selection clears all found nodes, so the editor panel ends up empty and
                // the buttons take their no-selection state.
                if (selection.isEmpty()) {
                    setActiveNode(null);
                    refreshEditors(mEditorsComposite);
                    setButtonsState();
                }
                else {
                    // Only the first selected element is used. setActiveNode must run before
                    // refreshEditors, because the editors are built from the nodes it finds, and
                    // before setButtonsState, which reads mActiveNode.
                    Node selectedNode = (Node) selection.getFirstElement();
                    setActiveNode(selectedNode);
                    refreshEditors(mEditorsComposite);
                    setButtonsState();
                }
            }
        });
    }

    /**
     * Creates the action buttons in a right-aligned column beside the tree. addTree must run
     * first, because the final setButtonsState reads the tree's item count.
     */
    private void addTreeHandleButtons(Composite treeComp) {
        Composite parent = new Composite(treeComp, SWT.NONE);
        parent.setLayout(new GridLayout());
        GridData data = new GridData();
        data.verticalAlignment = GridData.BEGINNING;
        data.horizontalAlignment = GridData.END;
        parent.setLayoutData(data);

        mAddTemplateButton = new Button(parent, SWT.PUSH);
        initButton(mAddTemplateButton, Messages.getString("TemplatesPropertyPage.ADD_TEMPLATE"));
        mAddTemplateButton.addListener(SWT.Selection, new Listener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
             */
            public void handleEvent(Event event) {
                performAddTemplate();
            }
        });

        mAddTemplateFolderButton = new Button(parent, SWT.PUSH);
        initButton(mAddTemplateFolderButton, Messages.getString("TemplatesPropertyPage.ADD_FOLDER"));
        mAddTemplateFolderButton.addListener(SWT.Selection, new Listener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
             */
            public void handleEvent(Event event) {
                performAddFolder();
            }
        });

        mRemoveButton = new Button(parent, SWT.PUSH);
        initButton(mRemoveButton, Messages.getString("TemplatesPropertyPage.REMOVE"));
        mRemoveButton.addListener(SWT.Selection, new Listener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
             */
            public void handleEvent(Event event) {
                performRemove();
            }
        });

        mRemoveAllButton = new Button(parent, SWT.PUSH);
        initButton(mRemoveAllButton, Messages.getString("TemplatesPropertyPage.REMOVE_ALL"));
        mRemoveAllButton.addListener(SWT.Selection, new Listener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
             */
            public void handleEvent(Event event) {
                // The selection is read before removal. A selection that was already empty stays
                // empty, so no selection change follows the refresh and the buttons are updated
                // here directly.
                IStructuredSelection before = (IStructuredSelection) mTreeViewer.getSelection();

                mHelper.removeTemplatesNode();
                mTreeViewer.refresh();

                if (before.isEmpty()) {
                    setButtonsState();
                }
            }
        });

        mMoveUpButton = new Button(parent, SWT.PUSH);
        initButton(mMoveUpButton, Messages.getString("TemplatesPropertyPage.MOVE_UP"));
        mMoveUpButton.addListener(SWT.Selection, new Listener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
             */
            public void handleEvent(Event event) {
                // Asks the viewer for the sibling one step back; nothing happens at the first
                // position or when that sibling is not an element.
                Object previousSibling = SWTUtils.getTreeViewerSibling(mTreeViewer, mActiveNode, -1);
                if (previousSibling != null) {
                    if (previousSibling instanceof Element) {
                        Element previousElement = (Element) previousSibling;
                        DOMUtils.moveBefore(mActiveNode, previousElement);
                        // Reselecting the moved node reruns the selection path, so the move
                        // buttons reflect its new position.
                        mTreeViewer.setSelection(new StructuredSelection(mActiveNode));
                        mTreeViewer.refresh();
                    }
                }
            }
        });

        mMoveDownButton = new Button(parent, SWT.PUSH);
        initButton(mMoveDownButton, Messages.getString("TemplatesPropertyPage.MOVE_DOWN"));
        mMoveDownButton.addListener(SWT.Selection, new Listener() {
            /**
             * {@inheritDoc}
             * 
             * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
             */
            public void handleEvent(Event event) {
                // Mirror of move up with offset 1. The active node can be cast to Element because
                // the content provider returns only element nodes as tree items.
                Object nextSibling = SWTUtils.getTreeViewerSibling(mTreeViewer, mActiveNode, 1);
                if (nextSibling != null) {
                    if (nextSibling instanceof Element) {
                        Element nextElement = (Element) nextSibling;
                        DOMUtils.moveElementAfter((Element) mActiveNode, nextElement);
                        mTreeViewer.setSelection(new StructuredSelection(mActiveNode));
                        mTreeViewer.refresh();
                    }
                }
            }
        });

        // Sets the initial state; mActiveNode is still null here, so only the empty-tree check
        // decides.
        setButtonsState();
    }

    /**
     * {@inheritDoc}
     * 
     * @see de.dorrevia.mtext.workbench.controlcenter.dialog.AbstractMTextPropertyPage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        HelpIds.setHelpContextId(mainComposite, "ID_ApplicationTemplatesPropertyPage");

        GridLayout layout = new GridLayout();
        layout.marginHeight = 1;
        layout.marginWidth = 1;
        mainComposite.setLayout(layout);

        GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        data.grabExcessHorizontalSpace = true;
        mainComposite.setLayoutData(data);

        // The helper is set up before the tree area because addTree reads the templates root from
        // it.
        initialize();

        createTreeArea(mainComposite);

        // Three columns for the node editors; with no selection yet, createEditors adds nothing.
        mEditorsComposite = createDefaultComposite(mainComposite, 3);
        createEditors(mEditorsComposite);
        return mainComposite;
    }

    /**
     * Returns a composite with a grid of numColumns columns that fills its cell horizontally;
     * callers may adjust the returned layout data.
     */
    private Composite createDefaultComposite(Composite parent, int numColumns) {
        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = numColumns;
        composite.setLayout(layout);

        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);

        return composite;
    }

    /**
     * Adds an editor for each node found by setActiveNode, in the order name, description, icon,
     * image, onlineTemplate, skipping null ones. With no active node it adds none.
     */
    private void createEditors(Composite composite) {
        if (mActiveNode != null) {
            // Create a value change listener which refreshes the tree.
            mRefreshTreeValueChangeListener = new ValueChangeListenerAdapter() {
                /**
                 * {@inheritDoc}
                 * 
                 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter#valueChange(java.beans.PropertyChangeEvent)
                 */
                public void valueChange(PropertyChangeEvent event) {
                    // Refreshes the active item and its label so description, icon or image edits
                    // show at once.
                    mTreeViewer.refresh(mActiveNode, true);
                }
            };

            // Create name editor. If the name value ends in ".dataBinding" a
            // new node with the new data binding name is created and the old one
            // is deleted. Otherwise if old name value ends in ".dataBinding" a
            // new template node is created. This is necessary to distinguish
            // between templates and data bindings.
            if (mNameNode != null) {
                mNameEditor = mHelper.createNodeEditor(composite, mNameNode);
                mNameEditor.addValueChangeListener(new ValueChangeListenerAdapter() {
                    /**
                     * {@inheritDoc}
                     *
                     * @see de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter#valueChange(java.beans.PropertyChangeEvent)
                     */
                    public void valueChange(PropertyChangeEvent event) {
                        String oldValue = (String) event.getOldValue();
                        String newValue = (String) event.getNewValue();

                        // Null values count as not being a binding. Only a change of kind replaces
                        // the node: a.xml to b.xml just renames, while a.xml to a.dataBinding
                        // swaps a template for a data binding under the same parent.
                        boolean isOldBinding = (oldValue == null ? false : oldValue.endsWith(DATA_BINDING_EXT));
                        boolean isNewBinding = (newValue == null ? false : newValue.endsWith(DATA_BINDING_EXT));

                        if (isOldBinding != isNewBinding) {
                            Node parent = mActiveNode.getParentNode();

                            Node newNode = null;
                            if (isNewBinding) {
                                newNode = mHelper.addDataBindingNode(newValue, parent);

                            }
                            else {
                                newNode = mHelper.addTemplateNode(newValue, parent);
                            }
                            // The old node is removed only after its replacement exists under the
                            // parent. mActiveNode points at the new node before the reselect,
                            // which then rebuilds the editors for it.
                            mHelper.removeNode(mActiveNode);

                            mActiveNode = newNode;

                            mTreeViewer.setSelection(new StructuredSelection(newNode), true);
                        }

                        // Runs for every name change, so the edited label shows in the tree.
                        mTreeViewer.refresh();
                    }
                });

            }

            // Create description editor and attach listener to refresh tree if
            // necessary.
            if (mDescriptionNode != null) {
                INodeEditorValueProvider descriptionNodeEditor = mHelper.createNodeEditor(composite, mDescriptionNode);
                descriptionNodeEditor.addValueChangeListener(mRefreshTreeValueChangeListener);
            }

            // Create icon editor and attach listener to refresh tree if
            // necessary.
            if (mIconNode != null) {
                INodeEditorValueProvider iconNodeEditor = mHelper.createNodeEditor(composite, mIconNode);
                iconNodeEditor.addValueChangeListener(mRefreshTreeValueChangeListener);
            }

            // Create image editor and attach listener to refresh tree if
            // necessary.
            if (mImageNode != null) {
                INodeEditorValueProvider imageNodeEditor = mHelper.createNodeEditor(composite, mImageNode);
                imageNodeEditor.addValueChangeListener(mRefreshTreeValueChangeListener);
            }

            // Create onlineTemplate editor.
            if (mOnlineTemplateNode != null) {
                mHelper.createNodeEditor(composite, mOnlineTemplateNode);
            }
        }
    }

    /**
     * Two columns, with the tree on the left and the button column on the right; this area alone
     * takes the extra vertical space.
     */
    private void createTreeArea(Composite composite) {
        Composite treeAreaComp = createDefaultComposite(composite, 2);
        GridData layoutData = (GridData) treeAreaComp.getLayoutData();
        layoutData.grabExcessVerticalSpace = true;

        addTree(treeAreaComp);
        addTreeHandleButtons(treeAreaComp);
    }

    /**
     * Disposes every child of the composite, which is where all node editors are created.
     */
    private void disposeEditors(Composite composite) {
        for (Control child : composite.getChildren()) {
            child.dispose();
        }
    }

    /**
     * Returns the named attribute node. When it is missing, the method creates it on mActiveNode
     * so an editor is always produced: onlineTemplate defaults to true and any other attribute to
     * an empty string. The map must belong to mActiveNode, and it is read again because the live
     * map then holds the new attribute. Selecting a node can therefore add attributes to the DOM.
     */
    private Node getAttribute(NamedNodeMap attributes, String attributeName) {
        Node attribute = attributes.getNamedItem(attributeName);
        if (attribute == null) {
            // The attribute does not exist so add an empty or default value
            // one. This leads to the fact that the attributes editor will be
            // created.
            if (ONLINE_TEMPLATE.equals(attributeName)) {
                ((Element) mActiveNode).setAttribute(attributeName, "true");
            }
            else {
                ((Element) mActiveNode).setAttribute(attributeName, "");
            }
            attribute = attributes.getNamedItem(attributeName);
        }
        return attribute;
    }

    /**
     * Sets the label and lets the button fill the column width, so all buttons are equally wide.
     */
    private void initButton(Button button, String name) {
        button.setText(name);
        button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    private void initialize() {
        initHelper();
    }

    /**
     * True when the tree shows no top-level items.
     */
    private boolean isTreeEmpty() {
        return (mTreeViewer.getTree().getItemCount() <= 0);
    }

    /**
     * {@inheritDoc}
     * 
     * @see de.dorrevia.mtext.workbench.controlcenter.dialog.AbstractMTextPropertyPage#performApply()
     */
    protected void performApply() {
        // Refreshes labels from the current DOM before the superclass apply runs.
        mTreeViewer.refresh();
        super.performApply();
    }

    /**
     * {@inheritDoc}
     * 
     * @see org.eclipse.jface.preference.PreferencePage#dispose()
     */
    public void dispose() {
        // Each resource is disposed once and set to null, so a repeated dispose call skips it.
        if (mImageCache != null) {
            mImageCache.dispose();
            mImageCache = null;
        }

        if (mImageRegistry != null) {
            mImageRegistry.dispose();
            mImageRegistry = null;
        }

        super.dispose();
    }

    /**
     * Rebuilds the editor panel, then lays out it and its parent again so the new editors are
     * sized. When mButtonFlag is set, a template was just added and the name editor's button is
     * pressed at once. An empty or cancelled result removes the new node; otherwise the value is
     * stored and the item refreshed.
     */
    private void refreshEditors(Composite composite) {
        disposeEditors(composite);
        createEditors(composite);

        composite.layout(true);
        composite.getParent().layout(true);

        if (mButtonFlag) {
            // Expects the name editor's node editor to be a button. The flag is cleared before the
            // result is used, so the selection changes caused by removal or refresh do not prompt
            // again.
            INodeEditor nodeEditor = mNameEditor.getNodeEditor();
            String newValue = ((IButton) nodeEditor).pressButton();
            mButtonFlag = false;

            if (newValue == null || newValue.length() == 0) {
                // Action canceled. So delete node.
                performRemove();
            }
            else {
                mNameEditor.setValue(newValue);
                mTreeViewer.refresh(mActiveNode);
            }
        }
    }

    /**
     * Clears every found node first, so nothing from the previous selection reaches the editors,
     * then sorts the node by name. The root becomes the active folder and gets no editors. A
     * template or data binding gets its expression and onlineTemplate attributes and its parent as
     * folder. A folder gets its name attribute and is its own folder. Every non-root node's
     * description, icon and image children are scanned, and the last of each name wins.
     */
    private void setActiveNode(Node node) {
        mNameNode = null;
        mDescriptionNode = null;
        mIconNode = null;
        mImageNode = null;
        mOnlineTemplateNode = null;

        mActiveNode = node;
        mActiveFolderNode = null;

        if (mActiveNode != null) {
            String activeNodeName = mActiveNode.getNodeName();

            if (!activeNodeName.equalsIgnoreCase(TEMPLATE_ROOT_NODE)) {
                NamedNodeMap attributes = mActiveNode.getAttributes();
                if (activeNodeName.equalsIgnoreCase(TEMPLATE_NODE)) {
                    mNameNode = getAttribute(attributes, EXPRESSION);
                    mOnlineTemplateNode = getAttribute(attributes, ONLINE_TEMPLATE);
                    mActiveFolderNode = node.getParentNode();
                }
                else if (activeNodeName.equalsIgnoreCase(DATA_BINDING_NODE)) {
                    mNameNode = getAttribute(attributes, EXPRESSION);
                    mOnlineTemplateNode = getAttribute(attributes, ONLINE_TEMPLATE);
                    mActiveFolderNode = node.getParentNode();
                }
                else if (activeNodeName.equalsIgnoreCase(TEMPLATE_FOLDER_NODE)) {
                    mActiveFolderNode = node;
                    mNameNode = getAttribute(attributes, "name");
                }

                // Scan all child nodes.
                for (Node child = mActiveNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                    String childName = child.getNodeName();
                    if (childName.equalsIgnoreCase("description")) {
                        mDescriptionNode = child;
                    }
                    else if (childName.equalsIgnoreCase("icon")) {
                        mIconNode = child;
                    }
                    else if (childName.equalsIgnoreCase("image")) {
                        mImageNode = child;
                    }
                }
            }
            else {
                mActiveFolderNode = node;
            }
        }
    }

    /**
     * Folder, root, template and data binding selections enable all four add and remove buttons;
     * any other selected node disables them. With no selection, an empty tree allows only the add
     * buttons and a non-empty one only remove all.
     */
    private void setButtonsState() {
        boolean enabledAddTemplate;
        boolean enabledAddTemplateFolder;
        boolean enabledRemoveAll;
        boolean enabledRemove;

        if (mActiveNode != null) {
            String nodeName = mActiveNode.getNodeName();

            if (nodeName.equalsIgnoreCase(TEMPLATE_FOLDER_NODE) || nodeName.equalsIgnoreCase(TEMPLATE_ROOT_NODE)) {
                enabledAddTemplate = true;
                enabledAddTemplateFolder = true;
                enabledRemoveAll = true;
                enabledRemove = true;
            }
            else if (nodeName.equalsIgnoreCase(TEMPLATE_NODE) || nodeName.equalsIgnoreCase(DATA_BINDING_NODE)) {
                enabledAddTemplate = true;
                enabledAddTemplateFolder = true;
                enabledRemoveAll = true;
                enabledRemove = true;
            }
            else {
                enabledAddTemplate = false;
                enabledAddTemplateFolder = false;
                enabledRemoveAll = false;
                enabledRemove = false;
            }
        }
        else {
            if (isTreeEmpty()) {
                enabledAddTemplate = true;
                enabledAddTemplateFolder = true;
                enabledRemoveAll = false;
                enabledRemove = false;
            }
            else {
                enabledAddTemplate = false;
                enabledAddTemplateFolder = false;
                enabledRemoveAll = true;
                enabledRemove = false;
            }

        }

        boolean enabledMoveUp = false;
        boolean enabledMoveDown = false;
        // The move buttons depend on the node's position among the tree-visible siblings from the
        // content provider. With three siblings, the first can move down only, the middle one both
        // ways and the last up only; a lone child can move neither way.
        if (mActiveNode != null && mActiveNode instanceof Element) {
            ITreeContentProvider contentProvider = (ITreeContentProvider) mTreeViewer.getContentProvider();

            Object parent = contentProvider.getParent(mActiveNode);
            if (parent != null) {
                Object[] children = contentProvider.getChildren(parent);
                if (children != null && children.length > 1) {
                    List<Object> childrenList = Arrays.asList(children);

                    int indexOf = childrenList.indexOf(mActiveNode);

                    enabledMoveUp = indexOf > 0;
                    enabledMoveDown = indexOf < childrenList.size() - 1;
                }
            }
        }

        mAddTemplateButton.setEnabled(enabledAddTemplate);
        mAddTemplateFolderButton.setEnabled(enabledAddTemplateFolder);
        mRemoveAllButton.setEnabled(enabledRemoveAll);
        mRemoveButton.setEnabled(enabledRemove);
        mMoveUpButton.setEnabled(enabledMoveUp);
        mMoveDownButton.setEnabled(enabledMoveDown);
    }

    /**
     * Adds a template with an empty name to the active folder and selects it. Setting mButtonFlag
     * before setSelection makes the resulting selection change prompt for the name, and an empty
     * answer removes the node again.
     */
    private void performAddTemplate() {
        boolean wasEmptyTree = isTreeEmpty();

        Node newNode = mHelper.addTemplateNode("", mActiveFolderNode);
        mTreeViewer.refresh(mActiveFolderNode);

        if (wasEmptyTree) {
            mRemoveAllButton.setEnabled(true);
        }

        mButtonFlag = true;
        mTreeViewer.setSelection(new StructuredSelection(newNode), true);
    }

    @SuppressWarnings("synthetic-access")
    private void performAddFolder() {
        // The dialog has no parent shell, initial value or validator, so any text, including an
        // empty one, is accepted on OK.
        InputDialog inputDialog = new InputDialog(null, Messages.getString("TemplatesPropertyPage.ADD_TEMPLATE_FOLDER"),
                Messages.getString("TemplatesPropertyPage.ENTER_TEMPLATE_FOLDER_NAME"), null, null) {
        };

        if (inputDialog.open() == Window.OK) {
            String newTemplateFolder = inputDialog.getValue();

            boolean wasEmptyTree = isTreeEmpty();

            // The folder goes into the active folder; then the whole tree is refreshed and the new
            // folder selected, which runs setActiveNode for it.
            Node newNode = mHelper.addTemplateFolderNode(newTemplateFolder, mActiveFolderNode);
            mTreeViewer.refresh();

            if (wasEmptyTree) {
                mRemoveAllButton.setEnabled(true);
            }

            mTreeViewer.setSelection(new StructuredSelection(newNode), true);
        }
    }

    /**
     * Removes the selected node through the helper and refreshes the whole tree. Used by the
     * remove button and when naming a new template is cancelled.
     */
    private void performRemove() {
        mHelper.removeNode(mActiveNode);
        mTreeViewer.refresh();
    }

    /**
     * The label and image provider of the tree viewer.
     */
    private class TemplatesLabelProvider extends LabelProvider {

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
         */
        public Image getImage(Object element) {
            // Prefers the first icon child whose text resolves to an existing project file. Its
            // image is created once and kept in the registry, keyed by the file URL, and the
            // registry disposes it with the page.
            if (element instanceof Node) {
                String imageKey = null;

                Node node = (Node) element;

                for (Node next = node.getFirstChild(); next != null; next = next.getNextSibling()) {
                    if (next.getNodeName().equalsIgnoreCase("icon")) {
                        Node textNode = next.getFirstChild();
                        if (textNode != null) {
                            String text = textNode.getNodeValue();

                            IFile file = (IFile) PathConverter.convertToResource(mHelper.getProject(), text);
                            if (file != null && file.exists()) {
                                try {
                                    URL url = file.getLocationURI().toURL();
                                    String key = url.toString();

                                    Image img = mImageRegistry.get(key);
                                    if (img == null) {
                                        ImageDescriptor desc = ImageDescriptor.createFromURL(url);

                                        img = desc.createImage();
                                        mImageRegistry.put(key, img);
                                    }

                                    return img;
                                }
                                catch (MalformedURLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Only the first icon child is considered; when it gives no image, the
                        // scan stops and the type-based image below is used.
                        break;
                    }
                }

                String nodeName = node.getNodeName();

                // Folders, templates and data bindings use workbench shared images, which the page
                // does not dispose; the root uses the image from mImageCache.
                if (nodeName.equalsIgnoreCase(TEMPLATE_FOLDER_NODE)) {
                    imageKey = ISharedImages.IMG_OBJ_FOLDER;
                }
                else if (nodeName.equalsIgnoreCase(TEMPLATE_NODE) || nodeName.equalsIgnoreCase(DATA_BINDING_NODE)) {
                    imageKey = ISharedImages.IMG_OBJ_FILE;
                }
                else if (nodeName.equalsIgnoreCase(TEMPLATE_ROOT_NODE)) {
                    return mImageCache.getImage(Messages.getString("TemplatesPropertyPage.ROOT_ICON"));
                }

                return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
            }

            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
         */
        public String getText(Object element) {
            // The root shows a fixed localized label. Any other node shows the value at index 0 of
            // its attribute map, with a non-empty description appended in brackets, e.g.
            // invoice.xml and Monthly give invoice.xml [Monthly]. A node without attributes shows
            // the empty-template label.
            if (element instanceof Node) {
                Node node = (Node) element;

                if (node.getNodeName().equalsIgnoreCase(TEMPLATE_ROOT_NODE)) {
                    return Messages.getString("TemplatesPropertyPage.TEMPLATES_ROOT");
                }

                NamedNodeMap attributes = node.getAttributes();
                if (attributes.getLength() > 0) {
                    String result = attributes.item(0).getNodeValue();

                    //
                    // Append the description to the name if available.
                    //
                    if (node instanceof Element) {
                        Element descriptionElement = DOMUtils.getChildElement((Element) node, "description");
                        if (descriptionElement != null) {
                            String description = DOMUtils.getNodeValue(descriptionElement);
                            if (!StringUtilities.isEmpty(description)) {
                                result += " [" + description + "]";
                            }
                        }
                    }

                    return result;
                }

                return Messages.getString("TemplatesPropertyPage.EMPTY_TEMPLATE");
            }

            return Messages.getString("TemplatesPropertyPage.UNKNOWN_OBJECT");
        }
    }

    /**
     * The content provider of the tree viewer.
     */
    private class TemplatesTreeProvider implements ITreeContentProvider {
        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#dispose()
         */
        public void dispose() {
            // Do nothing.
        }

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object inputElement) {
            // Top-level items are the matching children of the input node, so the input itself is
            // not shown as an item.
            return getChildren(inputElement);
        }

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
         */
        public Object[] getChildren(Object parentElement) {
            // Only element children named template, dataBinding, templateFolder or templates
            // become items. Description, icon, image and text nodes stay hidden and are edited
            // through the editor panel.
            ArrayList<Node> childrenList = new ArrayList<Node>();
            if (parentElement instanceof Node) {
                Node parentNode = (Node) parentElement;
                for (Node nextChild = parentNode.getFirstChild(); nextChild != null; nextChild = nextChild.getNextSibling()) {
                    if (nextChild.getNodeType() == Node.ELEMENT_NODE) {
                        String nextName = nextChild.getNodeName();
                        if (nextName.equalsIgnoreCase(TEMPLATE_NODE) || nextName.equalsIgnoreCase(DATA_BINDING_NODE)
                                || nextName.equalsIgnoreCase(TEMPLATE_FOLDER_NODE) || nextName.equalsIgnoreCase(TEMPLATE_ROOT_NODE)) {
                            childrenList.add(nextChild);
                        }
                    }
                }
            }

            return childrenList.toArray();
        }

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
         */
        public Object getParent(Object element) {
            // The DOM parent, which setButtonsState uses to find a node's siblings.
            if (element instanceof Node) {
                return ((Node) element).getParentNode();
            }
            return null;
        }

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
         */
        public boolean hasChildren(Object element) {
            // Uses the same name filter as getChildren and returns as soon as one matching child
            // is found, so expand arrows match the listed children.
            if (element instanceof Node) {
                Node node = (Node) element;

                for (Node nextChild = node.getFirstChild(); nextChild != null; nextChild = nextChild.getNextSibling()) {
                    if (nextChild.getNodeType() == Node.ELEMENT_NODE) {
                        String nextName = nextChild.getNodeName();
                        if (nextName.equalsIgnoreCase(TEMPLATE_NODE) || nextName.equalsIgnoreCase(DATA_BINDING_NODE)
                                || nextName.equalsIgnoreCase(TEMPLATE_FOLDER_NODE) || nextName.equalsIgnoreCase(TEMPLATE_ROOT_NODE)) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         * 
         * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
         *      java.lang.Object, java.lang.Object)
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // Do nothing.
        }
    }
}
