/*
 * Shows one default style as an editable property tree inside a section, with a header toolbar for
 * adding a property and deleting the style. setInput builds a DefaultStyleObject model from the
 * style through the factory. It then restores the expansion state the manager keeps for that
 * style, or expands two levels when none is saved. The insert button adds one placeholder row,
 * scrolls to it and opens its editor. The delete button asks for confirmation and then deletes the
 * style through the viewer's input object.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StyleTemporaryPropertyObject;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.model.DefaultStyleObject;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * @param <E>
 *            the style element type
 * @param <S>
 *            the style type
 */
public class DefaultStyleComposite<E extends ContentElement, S extends AbstractStyle<E>> extends AbstractDefaultStyleComposite<S>
{
    /**
     * The edited style; it supplies the section title and is returned by both getCompositeStyle
     * and getStyleElement.
     */
    private S mStyle;
    private DefaultStylesComposite.DefaultStylesDesignerInfoProvider mInfoProvider;

    public DefaultStyleComposite(Composite aParent, FormToolkit aFormToolkit, DefaultStylesManager aStyleManager, S aStyle,
            final DefaultStylesComposite.DefaultStylesDesignerInfoProvider anInfoProvider, int aStyleFlags)
    {
        super(aParent, aFormToolkit, aStyleManager, aStyleFlags);

        mStyle = aStyle;
        mInfoProvider = anInfoProvider;
        // Called only after mStyle and mInfoProvider are assigned.
        init();
    }

    protected String createTitle()
    {
        // The title is the style's simple class name, with the style name in parentheses when that
        // name is non-empty; e.g. class X named "Body" gives "X (Body)", and an empty name gives
        // just "X".
        String styleName = mStyle.getName();
        String sectionTitle = mStyle.getClass().getSimpleName();
        if (!Utils.isEmpty(styleName))
        {
            sectionTitle += " (" + styleName + ")";
        }
        return sectionTitle;
    }

    /**
     * Create the section's toolbar.
     * 
     * @param section
     *            the style section
     */
    protected void createSectionToolbar(StyleSection section)
    {
        Composite sectionTextClient = new Composite(section, SWT.DOUBLE_BUFFERED);
        // Zero margins keep the toolbar flush inside the section header's text client.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        sectionTextClient.setLayout(gridLayout);

        ToolBar toolbar = new ToolBar(sectionTextClient, SWT.FLAT | SWT.DOUBLE_BUFFERED);
        GridData toolbarGridData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
        toolbarGridData.horizontalIndent = 0;
        toolbar.setLayoutData(toolbarGridData);

        final ToolItem insertButton = new ToolItem(toolbar, SWT.FLAT | SWT.DOUBLE_BUFFERED);
        insertButton.setEnabled(true);

        insertButton.setImage(TonicCommonPlugin.getImage("icons/insert.gif"));

        insertButton.setToolTipText(Messages.getString("StyleView.ADD_STYLE_PROPERTY_OR_STYLE"));
        insertButton.addSelectionListener(new SelectionAdapter() {
            // Held per listener, so repeated clicks reuse one placeholder row instead of adding a
            // new row each time.
            private StyleTemporaryPropertyObject mTemporaryPropertyObject;

            // handle selection event of the button
            @Override
            public void widgetSelected(SelectionEvent aEvent)
            {
                if (mTemporaryPropertyObject == null)
                {
                    mTemporaryPropertyObject = new StyleTemporaryPropertyObject(mStyle,
                            new DefaultStylesDesignerModificationHandler(mStyle, (DefaultStylesManager) mStyleManager, mInfoProvider), true);

                    // Index -1 appends the placeholder as the last child of the root input.
                    mStyleTreeViewer.insert(mStyleTreeViewer.getInput(), mTemporaryPropertyObject, -1);
                }
                else
                {
                    // The placeholder is re-inserted only when the viewer finds no item for it, so
                    // a second click cannot create a duplicate row.
                    if (mStyleTreeViewer.testFindItem(mTemporaryPropertyObject) == null)
                    {
                        mStyleTreeViewer.insert(mStyleTreeViewer.getInput(), mTemporaryPropertyObject, -1);
                    }
                }

                // The item is looked up after insertion. Layout and reflow run before scrolling,
                // so the scroll uses the row's updated position.
                TreeItem item = (TreeItem) mStyleTreeViewer.testFindItem(mTemporaryPropertyObject);
                ((DefaultStylesManager) mStyleManager).layoutAll();
                ((DefaultStylesManager) mStyleManager).reflow(true);
                ((DefaultStylesManager) mStyleManager).scrollToItem(mStylesTree, item);

                // remove focus from toolbar
                mStylesTree.setFocus();

                // start editing of the new property
                Display display = getDisplay();
                // asyncExec defers the start of editing until the display thread has handled
                // pending events, including the focus change above.
                display.asyncExec(() -> {
                    mStyleTreeViewer.editElement(mTemporaryPropertyObject, 0);
                });
            }
        });

        ToolItem deleteButton = new ToolItem(toolbar, SWT.FLAT);
        deleteButton.setEnabled(true);
        deleteButton.setImage(TonicCommonPlugin.getImage("icons/delete.gif"));

        deleteButton.setToolTipText(de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.Messages.getString("DefaultStylesDesigner.DELETE"));
        deleteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent aEvent)
            {
                // The cast holds because setInput installs a DefaultStyleObject as the viewer
                // input.
                DefaultStyleObject input = (DefaultStyleObject) mStyleTreeViewer.getInput();

                if (MessageDialog.openConfirm(getShell(), Messages.getString("DeleteStyleConfirmDialog.Title"),
                        MessageFormat.format(Messages.getString("DeleteStyleConfirmDialog.Message"), createTitle())))
                {
                    // Runs only when the user confirms; cancelling leaves the style untouched.
                    input.deleteStyle();
                }
            }
        });

        section.setTextClient(sectionTextClient);
        // The text client starts out hidden.
        sectionTextClient.setVisible(false);
    }

    @Override
    public void refresh()
    {
        // Passing true also updates the labels of elements already shown, not only the structure.
        mStyleTreeViewer.refresh(true);
    }

    @Override
    public void setInput()
    {
        // The model tree is rebuilt from the current style on every call, so edits to the style
        // appear after the next setInput.
        DefaultStyleObject stylePropertyObject = DefaultStylesDesignerPropertyObjectFactory.createModelStyleObjectTree(mStyle,
                (DefaultStylesManager) mStyleManager, mInfoProvider);
        // The saved expansion state is read before the input is replaced; null or empty means
        // nothing was saved.
        List<StyleTreePath> treeState = ((DefaultStylesManager) mStyleManager).getTreeState(mStyle);

        mStyleTreeViewer.setInput(stylePropertyObject);

        if (treeState == null || treeState.isEmpty())
        {
            // initially expand to level 2
            mStyleTreeViewer.expandToLevel(2);
        }
        else
        {
            StyleTreeUtils.expandStructureTree(treeState, mStyleTreeViewer);
        }
    }

    public Style getCompositeStyle()
    {
        return mStyle;
    }

    @Override
    protected S getStyleElement()
    {
        return mStyle;
    }
}
