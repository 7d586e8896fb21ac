package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.common.editor.EnhancedPropertySheetSorter;
import de.dorrevia.mtext.workbench.common.editor.ScrollingGraphicalViewerPatch;
import de.dorrevia.mtext.workbench.common.editor.SortedPropertySheetPage;
import de.dorrevia.mtext.workbench.common.property.UndoableMultiValuePropertySheetEntry;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.gef.ui.rulers.RulerComposite;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySheetPage;

/**
 * Base class for multi-page editor parts that implement a graphical editor
 * allowing the whole line of support (rulers, etc.).
 */
public abstract class GraphicalEditorBase extends
                                          GraphicalEditorWithFlyoutPalette
{
    /** the controls. */
	private RulerComposite mRulerComposite;

    /**
     * Returns the graphical control of this editor.
     */
	protected Control getGraphicalControl()
    {
        // Returns the ruler composite, not the viewer's own control, so the rulers and the viewer
        // are handled as one. Null until createGraphicalViewer has run.
        return mRulerComposite;
    }

    /** {@inheritDoc} */
	protected void createGraphicalViewer(Composite parent)
    {
        /*
         * create the composite to hold the GraphicalViewer and the Rulers
         */
        mRulerComposite = new RulerComposite(parent, SWT.NONE);

        /*
         * create a normal graphical viewer and set it as the primary viewer
         */
        ScrollingGraphicalViewer viewer = new ScrollingGraphicalViewerPatch();
        // The viewer's control must live inside the ruler composite before the viewer is
        // registered and configured.
        viewer.createControl(mRulerComposite);
        setGraphicalViewer(viewer);
        // Follows GEF's editor sequence: configure, then hook, then initialize. Changing the order
        // can leave the viewer unconfigured when the hooks run.
        configureGraphicalViewer();
        hookGraphicalViewer();
        initializeGraphicalViewer();

        /*
         * hook the viewer to the RulerComposite
         */
        mRulerComposite.setGraphicalViewer(viewer);
    }

    /**
     * Convenience method to return an action of the editor's action registry.
     *
     * @param actionID the ID of the action to look up
     * @return the Action
     */
	public IAction getAction(String actionID)
    {
        return getActionRegistry().getAction(actionID);
    }

    /**
     * Returns the property sheet page or the CommandStack for this editor.
     *
     * @return the adapter
     */
    @Override
    @SuppressWarnings("unchecked")
	public Object getAdapter(Class type)
    {
        if (type == IPropertySheetPage.class)
        {
            // A new page is built on every request and sorted alphabetically. Its root entry sends
            // edits through the command stack, so property changes can be undone.
            SortedPropertySheetPage page = new SortedPropertySheetPage();
            page.setSorter(new EnhancedPropertySheetSorter(
                    EnhancedPropertySheetSorter.SortType.alphabetic));
            page.setRootEntry(new UndoableMultiValuePropertySheetEntry(
                    getCommandStack()));
            return page;
        }
        // Lets callers such as contributors reach the same command stack the editor uses.
        if (type == CommandStack.class)
        {
            return getCommandStack();
        }
        return super.getAdapter(type);
    }
}
