/*
 * Shows the properties of one style in a titled section, with a toolbar and a tree of its
 * properties. createTitle builds the heading from the style's class name and name. When the style
 * belongs to an element other than the active one, it also adds the root parent style.
 * createSectionToolbar adds an insert button, a delete button in a defined context, and a link to
 * the file the style comes from. setInput builds the property model tree under a pushed constants
 * context. The insert button either commits a pending cell edit or appends a temporary property
 * row and starts editing it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StyleTemporaryPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.factories.StyleViewStylePropertyObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.StyleObject;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * Class to display the properties of a single style.
 * 
 */
public class StyleComposite<E extends ContentElement, S extends AbstractStyle<E>> extends AbstractStyleViewStyleComposite<S>
{
    /**
     * The style shown by this composite; also the key for style info, edit rights and saved tree
     * state.
     */
    private S mStyle;
    /**
     * Link to the workspace file the style comes from; stays null when no such file is found.
     */
    private ImageHyperlink mStyleOrginLink;
    /**
     * A single placeholder row for a new property, created on the first insert and reused after
     * that.
     */
    private StyleTemporaryPropertyObject mTemporaryPropertyObject;
    
    public StyleComposite(Composite parent, FormToolkit formToolkit, StyleViewManager styleViewManager, S style, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider, int swtStyle,
            boolean dynamic)
    {
        // The super constructor runs before mStyle is assigned, so init() is called here, once
        // mStyle is set.
        super(parent, formToolkit, styleViewManager, infoProvider, swtStyle, dynamic);
        mStyle = style;

        init();
    }

    @Override
    protected String createTitle()
    {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);

        // Without style info there is no title, and an empty string is returned.
        if (styleInfo != null)
        {
            AbstractElement styleElement = styleInfo.getElement();

            String styleName = mStyle.getName();
            String sectionTitle = mStyle.getClass().getSimpleName();

            // The name is appended only when it is not empty; for example, class name C and name
            // Body give "C (Body)".
            if (!Utils.isEmpty(styleName))
            {
                sectionTitle += " (" + styleName + ")";
            }

            Style rootParentStyle = styleInfo.getRootParentStyle();

            // A parent prefix is added only when the style's element is not the active object's
            // element and the root parent is not this style itself. For example, parent P named
            // Base gives "P (Base)  -> C (Body)", with two spaces, because parentTitle ends in a
            // space.
            if (styleElement != null && !styleElement.equals(((StyleViewManager) mStyleManager).getActiveObject().getElement())
                    && !rootParentStyle.equals(mStyle))
            {
                String parentTitle = rootParentStyle.getClass().getSimpleName();

                if (rootParentStyle.getName() != null && !rootParentStyle.getName().isEmpty())
                {
                    parentTitle += " (" + rootParentStyle.getName() + ") ";
                }
                sectionTitle = parentTitle + " -> " + sectionTitle;
            }
            return sectionTitle;
        }
        return "";
    }

    @Override
    protected void createSectionToolbar(StyleSection section)
    {
        final StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);

        // Two columns: the toolbar sits on the left and the origin link, if any, on the right.
        Composite sectionTextClient = new Composite(section, SWT.DOUBLE_BUFFERED);

        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        sectionTextClient.setLayout(gridLayout);

        ToolBar toolbar = new ToolBar(sectionTextClient, SWT.FLAT | SWT.DOUBLE_BUFFERED);

        GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        toolbarGridData.horizontalIndent = 0;
        toolbar.setLayoutData(toolbarGridData);

        // Both the insert and delete buttons are disabled when the style cannot be edited.
        boolean canBeEdited = mInfoProvider.canBeEdited(mStyle);

        final ToolItem insertButton = new ToolItem(toolbar, SWT.FLAT | SWT.DOUBLE_BUFFERED);
        insertButton.setEnabled(canBeEdited);
        insertButton.setImage(ContentDesignerPlugin.getImage("icons/insert.gif"));
        insertButton.setToolTipText(Messages.getString(mInfoProvider.isInDefinedContext() ? "StyleView.ADD_STYLE_PROPERTY_OR_STYLE" : "StyleView.ADD_STYLE_PROPERTY"));

        insertButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                ColumnViewerEditor editor = mStyleTreeViewer.getColumnViewerEditor();

                StylePropertyEditorActivationListener editorListener = new StylePropertyEditorActivationListener();

                // The listener must be registered before applyEditorValue so that it sees the
                // deactivation caused by committing the open cell editor.
                editor.addEditorActivationListener(editorListener);

                ((StyleViewManager) mStyleManager).setStyleForNewProperty(mStyle);

                // Commits whatever cell editor is open. While mStyle is marked as the target for a
                // new property, that commit is what the listener checks.
                mStyleTreeViewer.applyEditorValue();

                // A changed value means the commit itself handled the insert. Otherwise the target
                // is cleared and a fresh placeholder row is added for editing.
                if (!editorListener.isValueChanged())
                {
                    ((StyleViewManager) mStyleManager).setStyleForNewProperty(null);
                    addNewStyleProperty();
                }

                // Removed again so that later, unrelated edits are not tracked by this short-lived
                // listener.
                editor.removeEditorActivationListener(editorListener);
            }
        });

        // Style can be deleted if it is inside a Defined Context and it is no Activestyle.
        if (mInfoProvider.isInDefinedContext() && !((StyleViewManager) mStyleManager).isActiveStyle(mStyle))
        {
            final ToolItem deleteButton = new ToolItem(toolbar, SWT.FLAT);
            deleteButton.setEnabled(canBeEdited);
            deleteButton.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));
            deleteButton.setToolTipText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("ContentDesignerPage.DeleteAction"));

            deleteButton.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The delete acts on the tree's root model object, which is taken to be a
                    // StyleObject.
                    StyleObject input = (StyleObject) mStyleTreeViewer.getInput();

                    // The user confirms first; the message names the style by its section title.
                    if (MessageDialog.openConfirm(StyleComposite.this.getShell(), Messages.getString("DeleteStyleConfirmDialog.Title"),
                            MessageFormat.format(Messages.getString("DeleteStyleConfirmDialog.Message"), StyleComposite.this.createTitle())))
                    {
                        input.deleteStyle();
                    }
                }
            });
        }

        // Only the style's own element is used to find the file the style was defined in.
        final IFile styleResource = getStyleResource(mStyle, styleInfo.getElement());

        if (styleResource != null)
        {
            mStyleOrginLink = new ImageHyperlink(sectionTextClient, SWT.RIGHT);

            GridData layoutData = new GridData(SWT.END, SWT.CENTER, false, false);
            layoutData.horizontalIndent = 0;

            mStyleOrginLink.textSpacing = 0;
            mStyleOrginLink.setLayoutData(layoutData);
            mStyleOrginLink.setText(styleResource.getName());
            mStyleOrginLink.setToolTipText(styleResource.getFullPath().toString());
            // The link is disabled when the style's file is the file being edited, since opening
            // it again would add nothing.
            mStyleOrginLink.setEnabled(!((StyleViewManager) mStyleManager).getController().getCurrentFile().equals(styleResource));

            mStyleOrginLink.addHyperlinkListener(new HyperlinkAdapter()
            {
                @Override
                public void linkActivated(HyperlinkEvent e)
                {
                    WorkspaceResourceUtils.openFileInDefaultEditor(styleResource);
                }
            });
        }

        section.setTextClient(sectionTextClient);
    }

    @Override
    public void setInput()
    {
        // The constants context is pushed so that building the model tree and restoring expansion
        // can resolve style constants.
        ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, ((StyleViewManager) mStyleManager).createConstantsContext());

        try
        {
            // Builds the whole property model tree for mStyle and sets it as the viewer's input.
            IStyleObject stylePropertyObject = StyleViewStylePropertyObjectFactory.createModelStyleObjectTree(mStyle, (StyleViewManager) mStyleManager, mInfoProvider);
            mStyleTreeViewer.setInput(stylePropertyObject);

            List<StyleTreePath> treeState = ((StyleViewManager) mStyleManager).getTreeState(mStyle, mInfoProvider.getContext());

            // Saved expansion paths for this style and context are restored. With none saved, the
            // tree opens two levels deep.
            if (treeState != null && !treeState.isEmpty())
                StyleTreeUtils.expandStructureTree(treeState, mStyleTreeViewer);
            else
                mStyleTreeViewer.expandToLevel(2);
        }
        finally
        {
            // Popped in finally so the registry stack stays balanced even if building the tree
            // throws.
            ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
        }
    }

    @Override
    protected S getStyleElement()
    {
        return mStyle;
    }

    public void addNewStyleProperty()
    {
        TreeItem item = null;

        // The placeholder is created and inserted only once; -1 appends it after the input's
        // existing children. Later calls reuse the same row.
        if (mTemporaryPropertyObject == null)
        {
            mTemporaryPropertyObject = new StyleTemporaryPropertyObject(mStyle, new StyleViewStyleModificationHandler(mStyle, (StyleViewManager) mStyleManager, mInfoProvider),
                    mInfoProvider.isInDefinedContext());
            mStyleTreeViewer.insert(mStyleTreeViewer.getInput(), mTemporaryPropertyObject, -1);
        }
        // Looks up the tree item for the placeholder so the view can scroll to it.
        item = (TreeItem) mStyleTreeViewer.testFindItem(mTemporaryPropertyObject);

        ((StyleViewManager) mStyleManager).layoutAll();
        ((StyleViewManager) mStyleManager).reflow(true);
        ((StyleViewManager) mStyleManager).scrollToItem(mStylesTree, item);
        mStylesTree.setFocus();

        Display display = getDisplay();
        
        // Editing is deferred to a later turn of the UI event loop, so it starts after the layout,
        // reflow, scroll and focus above have been processed.
        display.asyncExec(() -> {
            mStyleTreeViewer.editElement(mTemporaryPropertyObject, 0);
        });
    }

    /**
     * Returns all children controls of the specified container including
     * those in sub-containers.
     * 
     * @param composite
     *            the container
     * @return the children controls or an empty list if no children exist
     */
    private List<Control> getAllChildren(Composite composite)
    {
        // Depth-first, parent before its descendants. For example, children B (holding C) and D
        // give [B, C, D].
        List<Control> children = new ArrayList<Control>();
        
        for (Control child : composite.getChildren())
        {
            children.add(child);
            
            if (child instanceof Composite)
            {
                children.addAll(getAllChildren((Composite) child));
            }
        }
        return children;
    }

    /**
     * Returns the {@link StyleVariantComposite} which corresponds to
     * the specified {@link AbstractStyleVariant} or <code>null</code>
     * if no such composite exists.
     * 
     * @param variant the variant 
     * @return the composite or <code>null</code>
     */
    public StyleVariantComposite getVariantComposite(AbstractStyleVariant variant)
    {
        // Searches every descendant, not just direct children, and returns the first variant
        // composite whose style element equals variant.
        for (Control control : getAllChildren(this))
        {
            if (control instanceof StyleVariantComposite)
            {
                StyleVariantComposite variantComposite = (StyleVariantComposite) control;
                
                if (variantComposite.getStyleElement().equals(variant))
                    return variantComposite;
            }
        }
        return null;
    }
}
