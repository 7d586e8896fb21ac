/*
 * A composite tree value for a PageSize whose Height and Width children are edited separately and
 * then joined back into a new PageSize. Whether the page is landscape is read from the parent when
 * that parent is a PageLayout. The same flag feeds the label provider, the combo-box editor and
 * the conversion from dimensions to a page size. The editor offers the names held in
 * PageSize.BY_NAME.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.PageSizeEditableComboboxCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.PageSizeLabelProvider;
import de.dorrevia.mtext.tonic.workbench.common.properties.PropertyPageSizeUtil;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PageSizeValueObject
      extends
      ParentedPropertyValueObject<PageSize>
{
   /**
    * Built once in the constructor with the landscape flag as it was then, and reused by every
    * later getValueString call.
    */
   PageSizeLabelProvider mLabelProvider = null;

   public PageSizeValueObject(
         PropertyValueObjectParent parent,
         PageSize value,
         String name)
   {
      super(parent, value, name);
      mLabelProvider = new PageSizeLabelProvider(getLandScape());
   }

   @Override
   public CellEditor constructCellEditor(Composite parent)
   {
      return new PageSizeEditableComboboxCellEditor(parent, getItems(), SWT.NONE,
            getLandScape());
   }

   private boolean getLandScape()
   {
      PropertyValueObjectParent parent = getParent();
      // Any parent that is not a PageLayout, including null, counts as portrait.
      if ((parent != null) && (parent instanceof PageLayout))
      {
         return ((PageLayout)parent).getLandscape();
      }
      return false;
   }

   private String[] getItems()
   {
      Set<String> pageSizeSet = PageSize.BY_NAME.keySet();
      String[] pageSizes = new String[pageSizeSet.size()];
      // The names follow the iteration order of the BY_NAME key set. toArray fills the array that
      // was sized from that set.
      return PageSize.BY_NAME.keySet().toArray(pageSizes);
   }

   @Override
   public void changeValue(
         PropertyValueObject child,
         String name,
         Object value,
         List<Integer> sourceObjectPath)
   {
      // create a new PageSize instance
      PageSize objectValue = getValue();
      // Only the child named Height or Width replaces its own dimension, and the other keeps its
      // current value. For example, with a current size of 297 by 210 mm, setting Width to 200 mm
      // gives the pair 200 by 297. Any other name keeps both dimensions.
      UnitValue height =
            name.equals("Height") ? (UnitValue)value : objectValue.getHeight(); //$NON-NLS-1$
      UnitValue width = name.equals("Width") ? (UnitValue)value : objectValue.getWidth(); //$NON-NLS-1$

      // The utility turns the width and height pair, together with the landscape flag, into a
      // PageSize. applyValue then pushes that result upward with the same source path.
      applyValue(
            PropertyPageSizeUtil.getPageSizeFromDimension(width, height, getLandScape()),
            sourceObjectPath);
   }

   @Override
   public Object getChildDefaultValue(String name)
   {
      // Each child default is read from the whole default PageSize, and an unknown child name
      // gives null.
      PageSize pageSize = getDefaultValue();
      if (name.equals("Height")) //$NON-NLS-1$
      {
         return pageSize.getHeight();
      }
      if (name.equals("Width")) //$NON-NLS-1$
      {
         return pageSize.getWidth();
      }
      return null; // unable to get default value from PageSize
   }

   @Override
   public String getValueString()
   {
      return mLabelProvider.getText(getValue());
   }
}
