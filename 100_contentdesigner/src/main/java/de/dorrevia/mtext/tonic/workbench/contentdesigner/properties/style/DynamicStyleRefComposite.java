/*
 * Builds a properties section that shows one dynamic style reference as a two-column tree of
 * property names and editable values. The constructor stores the reference, the info provider and
 * the content element before calling init(). setInput builds the model tree through
 * DynamicStyleRefPropertyObjectFactory and installs it as the viewer input, and
 * DynamicStyleRefTreeContentProvider then lists its property objects as rows. The delete toolbar
 * appears only in a defined context and deletes through that same input object after the user
 * confirms. selectDynamicStyleRefPropertyObject finds a property row by name in the current input,
 * then expands, lays out and scrolls the tree before selecting it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.factories.DynamicStyleRefPropertyObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.AbstractDynamicStyleRefPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.DynamicStyleRefObject;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DynamicStyleRefComposite extends AbstractStyleComposite<StyleViewManager> {
    
    /**
     * The reference whose properties are shown, whose parent's class names the title, and which
     * getCompositeDynamicStyleRef returns.
     */
    private DynamicStyleRef mDynamicStyleRef;

    /**
     * isInDefinedContext decides whether the delete toolbar is created, and the provider is also
     * passed to the factory in setInput.
     */
    protected AbstractStylesCTabItem.StyleViewInfoProvider  mInfoProvider;
    /**
     * Only its edit rights for the current user's roles are used, to enable or disable the delete
     * button.
     */
    private ContentElement mContentElement;    

    public DynamicStyleRefComposite(Composite parent, FormToolkit formToolkit, DynamicStyleRef dynamicStyleRef,
            StyleViewManager styleViewManager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider, int swtStyle, ContentElement contentElement) {
        super(parent, formToolkit, styleViewManager, swtStyle);
        // These fields are assigned after super(...) returns, so any overridden method the
        // superclass constructor calls would still see them as null; init() runs after them and
        // can rely on them.
        mInfoProvider = infoProvider;
        mDynamicStyleRef = dynamicStyleRef;
        mContentElement = contentElement;
        init();
    }

    /**
     * Create style view title.
     * 
     * @return the title of the dynamic style ref view
     */
    @Override
    protected String createTitle() {
        // The parent's simple class name goes into the title, so a parent of class Table gives
        // "Dynamic style ref (Table)". The same string is also formatted into the delete
        // confirmation message.
        return "Dynamic style ref (" + mDynamicStyleRef.getParent().getClass().getSimpleName() +")";
    }

    @Override
    protected void createSectionToolbar(StyleSection section) {
        // Outside a defined context no text client is set, so the section header has no delete
        // button at all.
        if (mInfoProvider.isInDefinedContext()) {
            Composite sectionTextClient = new Composite(section, SWT.NONE);
            GridLayout gridLayout = new GridLayout(2, false);
            // Zero margins let the toolbar sit flush in the section header.
            gridLayout.marginHeight = 0;
            gridLayout.marginWidth = 0;
            sectionTextClient.setLayout(gridLayout);
    
            ToolBar toolbar = new ToolBar(sectionTextClient, SWT.FLAT);
            GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
            toolbarGridData.horizontalIndent = 0;
            toolbar.setLayoutData(toolbarGridData);
    
            ToolItem deleteButton = new ToolItem(toolbar, SWT.FLAT);
            // The button is always created but stays disabled when the roles from UserRolesContext
            // do not allow editing the content element.
            boolean canBeEdited = mContentElement.canBeEdited(UserRolesContext.getUserRolesFromContext());
            deleteButton.setEnabled(canBeEdited);
            deleteButton.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));
            deleteButton.setToolTipText(Messages.getString("ContentDesignerPage.DeleteAction"));
            deleteButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The input is read when the button is clicked, so the delete acts on whatever
                    // setInput last installed, and the cast expects a DynamicStyleRefObject.
                    final DynamicStyleRefObject input = (DynamicStyleRefObject)mStyleTreeViewer.getInput();
                    // deleteDynamicStyleRef runs only when the user confirms the dialog;
                    // cancelling leaves the reference untouched.
                    if (MessageDialog.openConfirm(
                            getShell(),
                            de.dorrevia.mtext.tonic.workbench.common.Messages.getString("DeleteStyleConfirmDialog.Title"), MessageFormat
                                    .format(de.dorrevia.mtext.tonic.workbench.common.Messages.getString("DeleteStyleConfirmDialog.Message"),
                                            createTitle()))) {
                        input.deleteDynamicStyleRef();
                    }                    
                };
            });
            section.setTextClient(sectionTextClient);
        }
    }

    @Override
    protected void initTreeViewer(Composite composite, TreeViewer treeViewer) {

        // The first column shows the localized property names. The second column shows the values
        // and carries the editing support, so only value cells can be edited in place.
        TreeViewerColumn propertyColumnViewer = new TreeViewerColumn(treeViewer, SWT.NONE);
        TreeColumn propertyColumn = propertyColumnViewer.getColumn();
        propertyColumn.setResizable(true);
        propertyColumnViewer.setLabelProvider(new DynamicStyleRefPropertyNameLabelProvider());

        TreeViewerColumn valueColumnViewer = new TreeViewerColumn(treeViewer, SWT.NONE);
        valueColumnViewer.setEditingSupport(new DynamicStyleRefPropertyValueEditingSupport(treeViewer));
        TreeColumn valueColumn = valueColumnViewer.getColumn();
        valueColumn.setResizable(true);
        valueColumnViewer.setLabelProvider(new DynamicStyleRefPropertyValueLabelProvider());

        // Both columns get weight 50, so they share the tree width equally and keep that ratio on
        // resize. The TreeColumnLayout only takes effect because it is set on the composite that
        // holds the tree.
        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(propertyColumn, new ColumnWeightData(50));
        layout.setColumnData(valueColumn, new ColumnWeightData(50));

        composite.setLayout(layout);

    }

    @Override
    protected ITreeContentProvider getContentProvider() {
        return new  DynamicStyleRefTreeContentProvider();
    }

    /**
     * Each call builds a fresh model tree from the current reference and replaces the viewer
     * input. Until it runs, the delete button and the selection method have no
     * DynamicStyleRefObject to act on.
     */
    public void setInput() {
        DynamicStyleRefObject input = DynamicStyleRefPropertyObjectFactory.createModelDynamicStyleObjectTree(mDynamicStyleRef,
                (StyleViewManager)mStyleManager, mInfoProvider);
        mStyleTreeViewer.setInput(input);
    }
    
    /**
     * The color comes from ResourceHelper with this composite as the first argument. The field is
     * initialized only after super(...) returns, so getSectionColor yields null if called from the
     * superclass constructor.
     */
    private final Color SECTION_COLOR = ResourceHelper.getColor(this, new RGB(230, 236, 255));

    @Override
    protected Color getSectionColor() {
        return SECTION_COLOR;
    }

    public DynamicStyleRef getCompositeDynamicStyleRef() {
        return mDynamicStyleRef;
    }

    /**
     * The name is looked up through StyleViewStyleTreeModelUtils in the current input. If no row
     * matches, the tree is scrolled with a null item; if the input is not a DynamicStyleRefObject,
     * nothing happens.
     */
    public void selectDynamicStyleRefPropertyObject(String dynamicStyleRefpropertyName) {
        Object input = mStyleTreeViewer.getInput();
        AbstractDynamicStyleRefPropertyObject abstractDynamicStyleRefPropertyObjectToSelect = null;
        if (input instanceof DynamicStyleRefObject) {
            abstractDynamicStyleRefPropertyObjectToSelect = StyleViewStyleTreeModelUtils.getAdditionalPropertyObjectToSelectByName(
                    dynamicStyleRefpropertyName, (DynamicStyleRefObject) input);
            if (abstractDynamicStyleRefPropertyObjectToSelect != null) {
                mStylesTree.setFocus();
                // Expanding one level creates the tree items, so testFindItem can find the widget
                // for the model object.
                mStyleTreeViewer.expandToLevel(abstractDynamicStyleRefPropertyObjectToSelect, 1);

                TreeItem item = (TreeItem) (Object) mStyleTreeViewer
                        .testFindItem(abstractDynamicStyleRefPropertyObjectToSelect);
                // Layout and reflow run before scrolling so the scroll position is computed from
                // the sizes after expansion.
                getParent().layout(true);
                mStyleManager.reflow(true);

                mStyleManager.scrollToItem(mStylesTree, item);

                // Selection is set last, after focus and scrolling, so the chosen row is visible
                // when it becomes selected.
                mStylesTree.setSelection(item);
            }
            else {
                mStyleManager.scrollToItem(mStylesTree, null);
            }
        }
    }
}
