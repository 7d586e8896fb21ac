/*
 * Gives page-size cells their label: a PageSize with a real name shows that name, while one with
 * no name, an empty name or "Custom" is spelled out as dimensions by PropertyPageSizeUtil using
 * the orientation flag.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;

import org.eclipse.jface.viewers.LabelProvider;

public class PageSizeLabelProvider extends LabelProvider
{
    private boolean mPageLandscape;

    public PageSizeLabelProvider(boolean landscape)
    {
        mPageLandscape = landscape;
    }

    @Override
    public String getText(Object element)
    {
        if (element instanceof PageSize)
        {
            String name = ((PageSize) element).getName();
            if (name == null || name.length() == 0 || "Custom".equals(name))
            {
                return PropertyPageSizeUtil.getPageSizeText((PageSize) element, mPageLandscape);
            }
            else
            {
                return name;
            }
        }
        // Other values show their toString after localize; null shows an empty string.
        return (element == null ? "" : UnitValueActionAdapter.localize(element.toString()));
    }
}
