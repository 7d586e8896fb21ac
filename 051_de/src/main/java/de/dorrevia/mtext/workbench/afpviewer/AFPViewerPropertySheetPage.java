/*
 * Property sheet page that also follows text selections, sizes its two columns to the tree width,
 * and keeps entries in model order. init registers a post-selection listener on the workbench
 * page, and dispose removes it. That listener forwards only TextSelection events to
 * selectionChanged. selectionChanged swaps a text selection for the part's IStructuredSelection
 * adapter before calling the superclass.
 */
package de.dorrevia.mtext.workbench.afpviewer;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetSorter;

public class AFPViewerPropertySheetPage extends PropertySheetPage
{
    private final ISelectionListener mPostSelectionListener = (part, selection) ->
    {
        if (selection instanceof TextSelection)
        {
            selectionChanged(part, selection);
        }
    };

    /**
     * Constructs an empty AFPViewerPropertySheetPage.
     */
    public AFPViewerPropertySheetPage()
    {
        super();
    }

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);

        // The cast assumes super.createControl built a Tree as the page control.
        final Tree tree = (Tree) getControl();
        tree.addControlListener(new ControlListener()
        {
            @Override
            public void controlResized(ControlEvent e)
            {
                Rectangle client = tree.getClientArea();
                TreeColumn[] columns = tree.getColumns();

                // Zero widths and unchanged widths are ignored. mLastWidth starts at 0, so the
                // first positive resize applies. Example: width 500 gives 200 to the name column
                // and 500 - 200 - 4 = 296 to the value column.
                if (client.width > 0 && client.width != mLastWidth)
                {
                    mLastWidth = client.width;

                    // Let name column use 40% of client area
                    columns[0].setWidth(40 * client.width / 100);

                    // And value column use the rest minus little gap
                    columns[1].setWidth(
                        client.width - columns[0].getWidth() - 4);
                }
            }

            private int mLastWidth;

            @Override
            public void controlMoved(ControlEvent e)
            {
            }
        });

        // The sorter leaves the entries array untouched, so rows appear in the order the model
        // supplies them.
        setSorter(new PropertySheetSorter()
        {
            @Override
            public void sort(IPropertySheetEntry[] entries)
            {
                // Do not execute any sorting to keep model ordering
            }
        });
    }

    @Override
    public void dispose()
    {
        // This removes the listener added in init, so the disposed page stops receiving
        // post-selection events.
        getSite().getPage().removePostSelectionListener(mPostSelectionListener);
        super.dispose();
    }

    @Override
    public void init(IPageSite pageSite)
    {
        super.init(pageSite);
        // super.init runs first so the page is bound to its site before selection events can
        // arrive.
        pageSite.getPage().addPostSelectionListener(mPostSelectionListener);
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        // With a null part, the text selection is passed on unchanged.
        if (selection instanceof TextSelection && part != null)
        {
            selection = (IStructuredSelection) part.getAdapter(
                IStructuredSelection.class);
        }
        super.selectionChanged(part, selection);
    }
}
