/*
 * Keeps property entries in the order their source supplies them. After the control is created, it
 * installs a sorter whose sort leaves the entry array unchanged.
 */
package de.dorrevia.mtext.workbench.muser.property;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetSorter;

/**
 * Property sheet page that does not sort the properties alphabetically.
 * 
 */
public class UnsortedPropertySheetPage extends PropertySheetPage
{

    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);

        setSorter(new PropertySheetSorter() {
            @Override
            public void sort(IPropertySheetEntry[] entries)
            {
                return;
            }
        });
    }

}
