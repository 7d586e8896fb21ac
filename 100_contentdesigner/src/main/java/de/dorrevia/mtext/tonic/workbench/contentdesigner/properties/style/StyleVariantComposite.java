/*
 * Shows one style variant of a style as a tinted, collapsible section in the style view, with a
 * header toolbar and a tree of the variant's properties. The toolbar adds a property, deletes the
 * variant after confirmation (only in a defined context), and links to the workspace file holding
 * the style when one is found. setInput builds the property tree from the variant and style
 * through a factory and restores the expansion state kept by the style view manager. Adding a
 * property first tries to commit an open cell edit as a new property of this variant; only when
 * nothing was committed does it insert a temporary row and start editing it.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleInfo;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StyleVariantTemporaryPropertyObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.factories.StyleVariantPropertyObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model.StyleVariantObject;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * The constructor assigns the variant and style before calling init(), so both are in place for
 * anything init uses.
 */
public class StyleVariantComposite<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
        extends AbstractStyleViewStyleComposite<V> {

    /**
     * Variant shown by this section; returned by getStyleElement and used as the target for new
     * properties.
     */
    private V mStyleVariant;

    /**
     * Owning style of the variant; it is the key for style info lookups, the edit permission check
     * and the file lookup.
     */
    private S mStyle;

    /**
     * Placeholder row for a property being added; it is created once and reused, so a second add
     * click only scrolls to it and edits it again.
     */
    private StyleVariantTemporaryPropertyObject mTemporaryPropertyObject;

    /**
     * Link to the file holding the style; stays null when no such file is found.
     */
    private ImageHyperlink mStyleOrginLink;

    public StyleVariantComposite(StyleViewManager styleViewManager, Composite parent, FormToolkit formToolkit, V styleVariant,
            S style, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider, int swtStyle, boolean dynamic) {
        super(parent, formToolkit, styleViewManager, infoProvider, swtStyle, dynamic);
        mStyleVariant = styleVariant;
        mStyle = style;
        init();
    }

    /**
     * Fixed light-green colour, RGB(204, 255, 229), handed out by getSectionColor.
     */
    private final Color SECTION_COLOR = ResourceHelper.getColor(this, new RGB(204, 255, 229));

    @Override
    protected Color getSectionColor() {
        return SECTION_COLOR;
    }

    @Override
    protected String createTitle() {
        // Without style info the title is empty. Otherwise it is the variant's class name,
        // prefixed by the root parent style when the style's element is not the active object's
        // element and the root parent is not this style. Example: root class ParagraphStyle named
        // Body and variant class BoldVariant give "ParagraphStyle (Body)  -> BoldVariant", with
        // two spaces from the trailing space.
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);
        if (styleInfo != null) {
            AbstractElement styleElement = styleInfo.getElement();
            String sectionTitle = mStyleVariant.getClass().getSimpleName();
            Style rootParentStyle = styleInfo.getRootParentStyle();
            if (styleElement != null && !styleElement.equals(((StyleViewManager) mStyleManager).getActiveObject().getElement())
                    && rootParentStyle.equals(mStyle) == false) {
                String parentTitle = rootParentStyle.getClass().getSimpleName();
                if (rootParentStyle.getName() != null && !rootParentStyle.getName().isEmpty())
                    parentTitle += " (" + rootParentStyle.getName() + ") ";
                sectionTitle = parentTitle + " -> " + sectionTitle;
            }
            return sectionTitle;
        }
        return "";
    }

    @Override
    protected void createSectionToolbar(StyleSection section) {
        StyleInfo styleInfo = mInfoProvider.getStyleInfo(mStyle);

        // Two-column header client with zero margins: toolbar on the left, origin link on the
        // right.
        Composite sectionTextClient = new Composite(section, SWT.DOUBLE_BUFFERED);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        sectionTextClient.setLayout(gridLayout);

        ToolBar toolbar = new ToolBar(sectionTextClient, SWT.FLAT | SWT.DOUBLE_BUFFERED);
        GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        toolbarGridData.horizontalIndent = 0;
        toolbar.setLayoutData(toolbarGridData);

        // One permission check governs both the insert and the delete button.
        boolean canBeEdited = mInfoProvider.canBeEdited(mStyle);

        ToolItem insertButton = new ToolItem(toolbar, SWT.FLAT | SWT.DOUBLE_BUFFERED);
        insertButton.setEnabled(canBeEdited);
        insertButton.setImage(ContentDesignerPlugin.getImage("icons/insert.gif"));
        insertButton.setToolTipText(Messages.getString("StyleView.ADD_STYLE_PROPERTY"));
        insertButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The listener is registered before the manager is told this style and variant, so
                // an open cell edit applied next is recorded as a new property of this variant and
                // can be detected.
                ColumnViewerEditor editor = mStyleTreeViewer.getColumnViewerEditor();
                StylePropertyEditorActivationListener editorListener = new StylePropertyEditorActivationListener();
                editor.addEditorActivationListener(editorListener);
                ((StyleViewManager) mStyleManager).setStyleForNewProperty(mStyle);
                ((StyleViewManager) mStyleManager).setVariantForNewProperty(mStyleVariant);
                mStyleTreeViewer.applyEditorValue();
                // Nothing was committed, so the pending targets are cleared and a fresh temporary
                // row is started instead.
                if (!editorListener.isValueChanged()) {
                    ((StyleViewManager) mStyleManager).setStyleForNewProperty(null);
                    ((StyleViewManager) mStyleManager).setVariantForNewProperty(null);
                    addNewStyleProperty();
                }
                // Removed on every click so listeners do not pile up on the shared editor.
                editor.removeEditorActivationListener(editorListener);
            }
        });

        // Deleting a variant is offered only in a defined context.
        if (mInfoProvider.isInDefinedContext()) {
            ToolItem deleteButton = new ToolItem(toolbar, SWT.FLAT);
            deleteButton.setEnabled(canBeEdited);
            deleteButton.setImage(ContentDesignerPlugin.getImage("icons/delete.gif"));
            deleteButton
                    .setToolTipText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("ContentDesignerPage.DeleteAction"));
            deleteButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The input is expected to be the StyleVariantObject built by setInput; the
                    // confirmation message embeds the same title the section shows.
                    StyleVariantObject input = (StyleVariantObject) mStyleTreeViewer.getInput();
                    if (MessageDialog.openConfirm(getShell(), Messages.getString("DeleteStyleVariantConfirmDialog.Title"),
                            MessageFormat.format(Messages.getString("DeleteStyleVariantConfirmDialog.Message"), createTitle()))) {
                        input.deleteStyleVariant();
                    }
                }
            });
        }

        // The file is resolved from the style and the element of its style info; without a file no
        // link is added.
        final IFile styleResource = getStyleResource(mStyle, styleInfo.getElement());
        if (styleResource != null) {
            mStyleOrginLink = new ImageHyperlink(sectionTextClient, SWT.RIGHT);
            GridData layoutData = new GridData(SWT.END, SWT.CENTER, false, false);
            layoutData.horizontalIndent = 0;
            mStyleOrginLink.textSpacing = 0;
            mStyleOrginLink.setLayoutData(layoutData);
            mStyleOrginLink.setText(styleResource.getName());
            mStyleOrginLink.setToolTipText(styleResource.getFullPath().toString());
            // The link is disabled when the style lives in the file the controller is currently
            // editing.
            mStyleOrginLink.setEnabled(!((StyleViewManager)mStyleManager).getController().getCurrentFile().equals(styleResource));
            mStyleOrginLink.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                public void linkActivated(HyperlinkEvent e) {
                    WorkspaceResourceUtils.openFileInDefaultEditor(styleResource);
                }
            });
        }

        // The composite becomes the section's text client, so the toolbar and link appear in the
        // section header.
        section.setTextClient(sectionTextClient);
    }

    public void setInput() {
        IStyleObject stylePropertyObject = StyleVariantPropertyObjectFactory.createModelStyleObjectTree(mStyleVariant, mStyle,
                (StyleViewManager) mStyleManager, mInfoProvider);
        mStyleTreeViewer.setInput(stylePropertyObject);
        // Expansion state is stored per variant and context; when none is stored, or it is empty,
        // the tree opens two levels deep.
        List<StyleTreePath> treeState = ((StyleViewManager) mStyleManager).getTreeState(mStyleVariant, mInfoProvider.getContext());
        if ((treeState == null) || (treeState.isEmpty()))
            mStyleTreeViewer.expandToLevel(2);
        else
            StyleTreeUtils.expandStructureTree(treeState, mStyleTreeViewer);
    }

    /**
     * Returns the owning style, not the variant.
     */
    public S getVariantStyle() {
        return mStyle;
    }

    @Override
    protected V getStyleElement() {
        return mStyleVariant;
    }

    /** Starts editing for creating a new style property. */
    public void addNewStyleProperty() {
        TreeItem item = null;

        // The placeholder is wired to a modification handler for this variant and style, and it
        // knows whether the view is in a defined context.
        if (mTemporaryPropertyObject == null) {
            mTemporaryPropertyObject = new StyleVariantTemporaryPropertyObject(mStyleVariant, mStyle,
                    new StyleViewVariantModificationHandler<>(mStyleVariant, mStyle, (StyleViewManager) mStyleManager, mInfoProvider),
                    mInfoProvider.isInDefinedContext());
            // Position -1 appends the placeholder as the last child of the tree input.
            mStyleTreeViewer.insert(mStyleTreeViewer.getInput(), mTemporaryPropertyObject, -1);
        }

        // Looks up the widget item for the placeholder so the manager can scroll it into view.
        item = (TreeItem) mStyleTreeViewer.testFindItem(mTemporaryPropertyObject);

        ((StyleViewManager) mStyleManager).layoutAll();
        ((StyleViewManager) mStyleManager).reflow(true);
        ((StyleViewManager) mStyleManager).scrollToItem(mStylesTree, item);
        mStylesTree.setFocus();

        final Display display = getDisplay();
        // Editing of column 0 is posted asynchronously so it starts after the layout, reflow and
        // scroll above have been processed.
        display.asyncExec(() -> mStyleTreeViewer.editElement(mTemporaryPropertyObject, 0));
    }
}
