package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.PropertyPageSizeUtil;
import de.dorrevia.mtext.tonic.workbench.common.properties.UnitValueTonicPropertyDescriptor;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Enables editing a page size.
 */
public class PageSizePropertySource implements IPropertySource {
	PageSize mPageSize;
	Boolean mPageLandscape;
	/**
	 * The localized display strings also serve as the property ids, so getPropertyValue and
	 * setPropertyValue match incoming ids against these same strings.
	 */
	public String ID_WIDTH = Messages.getString("PageSizePropertySource.ID_WIDTH");
	public String ID_HEIGHT = Messages.getString("PageSizePropertySource.ID_HEIGHT");

	/**
	 * @param pageSize The page size to show in the property viewer.
	 * @param landscape If page is landscape, width and height of page size are transposed.
	 */
	public PageSizePropertySource(PageSize pageSize, Boolean landscape) {
		// A null page size falls back to A4 and a null orientation to portrait, so later calls
		// never see null here.
		mPageSize = pageSize == null ? PageSize.A4 : pageSize;
		mPageLandscape = landscape == null ? false : landscape;
	}
	
	public Object getEditableValue() {
		return mPageSize;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
   		IPropertyDescriptor[] descriptors = {
			new UnitValueTonicPropertyDescriptor(ID_WIDTH, ID_WIDTH),
			new UnitValueTonicPropertyDescriptor(ID_HEIGHT, ID_HEIGHT)
		};
		return descriptors;
	}

	public Object getPropertyValue(Object id) {
      if (ID_WIDTH.equals(id)) {
           // In landscape the shown width is the stored height and the shown height is the stored
           // width.
           return (mPageLandscape ? mPageSize.getHeight() : mPageSize.getWidth());
      }
      if (ID_HEIGHT.equals(id)) {
          return (mPageLandscape ? mPageSize.getWidth() : mPageSize.getHeight());
      }
      return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
      if (ID_WIDTH.equals(id)) {
        // The page size is looked up by its stored dimensions. In landscape the shown width is the
        // stored height, so the value replaces that and the stored width is kept.
        mPageSize = mPageLandscape ? PropertyPageSizeUtil.getPageSizeFromDimension(mPageSize.getWidth(), (UnitValue) value, false)
            : PropertyPageSizeUtil.getPageSizeFromDimension((UnitValue) value, mPageSize.getHeight(), false);
      }
      if (ID_HEIGHT.equals(id)) {
          mPageSize = mPageLandscape ? PropertyPageSizeUtil.getPageSizeFromDimension((UnitValue) value, mPageSize.getHeight(), false)
              : PropertyPageSizeUtil.getPageSizeFromDimension(mPageSize.getWidth(), (UnitValue) value, false);
      }
	}
}
