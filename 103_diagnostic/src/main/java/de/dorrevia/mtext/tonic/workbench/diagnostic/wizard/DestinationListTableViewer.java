/*
 * Shows every destination of the formatter configuration in a checkbox table and converts between
 * checked Destination objects and destination names. The constructor wires the content provider,
 * label provider and comparator before it sets the input list. getSelection and setSelection
 * translate checked elements to names and back, using the configured destination map.
 */
package de.dorrevia.mtext.tonic.workbench.diagnostic.wizard;

import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.DestinationImageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Viewer for showing the destination list with a checkbox to select a specific destination.
 * 
 */
public class DestinationListTableViewer
{
    private CheckboxTableViewer mViewer;

    /**
     * Create new instance of the viewer.
     * 
     * @param parent parent composite
     * @param layoutData the specific layout data for this viewer.
     */
    public DestinationListTableViewer(final Composite parent, final Object layoutData)
    {
        mViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.V_SCROLL);
        mViewer.getTable().setLayoutData(layoutData);
        mViewer.getTable().setFont(parent.getFont());

        mViewer.setContentProvider(new DestinationListContentProvider());

        // collect all configured destinations as viewer input
        final List<Destination> destinations = new ArrayList<>();
        // The configuration is read on each construction, so the table lists the destinations
        // configured at that moment.
        final Map<String, Destination> configuredDestinations = UI.getInstance().getFormatterConfiguration(null).getDestinations();
        for (final Destination dest : configuredDestinations.values())
        {
            destinations.add(dest);
        }

        mViewer.setLabelProvider(new DestinationListLabelProvider());
        // Category 0 puts the destination named preview ahead of all others. Within a category,
        // entries sort by label text with the lexical comparator, so print, preview and archive
        // show as preview, archive, print.
        final ViewerComparator comparator = new ViewerComparator(UI.getInstance().getLexicalComparator())
        {
            @Override
            public int category(final Object element)
            {
                final String name = ((Destination) element).getName();
                return ("preview".equals(name) ? 0 : 1);
            }
        };
        mViewer.setComparator(comparator);
        // Input is set last, so the first rendering already uses the providers and the sort order.
        mViewer.setInput(destinations);
    }

    /**
     * Get the selected destinations in this viewer.
     * 
     * @return the list with the selected destination names, never null.
     */
    public String[] getSelection()
    {
        // The cast holds because the input list contains only Destination objects; with nothing
        // checked, the result is an empty array.
        final Object[] elements = mViewer.getCheckedElements();
        final String[] result = new String[elements.length];
        for (int i = 0; i < elements.length; i++)
        {
            final Object element = elements[i];
            result[i] = ((Destination) element).getName();
        }
        return result;
    }

    /**
     * Defines the selection in this viewer.
     * 
     * @param destinations list with destination names that should be shown as selected.
     */
    public void setSelection(final String[] destinations)
    {
        final List<Destination> sel = new ArrayList<>();
        final Map<String, Destination> configuredDestinations = UI.getInstance().getFormatterConfiguration(null).getDestinations();
        // Names with no configured destination are skipped silently. setCheckedElements replaces
        // the previous checks, so any destination not named ends up unchecked.
        for (final String destName : destinations)
        {
            final Destination dst = configuredDestinations.get(destName);
            if (dst != null)
            {
                sel.add(dst);
            }
        }
        mViewer.setCheckedElements(sel.toArray());
    }

    /**
     * Shows each destination by its name, with the icon chosen by DestinationImageHelper.
     */
    private static class DestinationListLabelProvider extends BaseLabelProvider implements ILabelProvider
    {
        @Override
        public Image getImage(final Object element)
        {
            return DestinationImageHelper.getImage((Destination) element);
        }

        @Override
        public String getText(final Object element)
        {
            return ((Destination) element).getName();
        }
    }

    /**
     * Accepts only a List as input; any other input, including null, yields an empty table.
     */
    private static class DestinationListContentProvider implements IStructuredContentProvider
    {
        @Override
        public Object[] getElements(final Object inputElement)
        {
            if (inputElement instanceof List)
            {
                return ((List<?>) inputElement).toArray();
            }
            return new Object[0];
        }
    }
}
