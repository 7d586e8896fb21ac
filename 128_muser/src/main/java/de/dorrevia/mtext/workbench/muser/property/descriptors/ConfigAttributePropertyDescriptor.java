/*
 * Describes a property whose cell holds a fixed message and whose dialog button, instead of
 * editing a value, switches the open Properties view to the VCS configuration tab. The cell text
 * and the default label both come from the same message, so the stored value is never displayed.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ConfigAttributePropertyDescriptor extends PropertyDescriptor
{
	public ConfigAttributePropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);
	}

	public CellEditor createPropertyEditor(Composite parent)
	{
		return new DialogCellEditor(parent, SWT.READ_ONLY)
		{
			// Acts only when the Properties view is open and currently shows a tabbed page;
			// otherwise the click has no effect. It always returns null, which DialogCellEditor
			// treats as no new value, so the property stays unchanged.
			protected Object openDialogBox(Control cellEditorWindow)
			{
				String id = "org.eclipse.ui.views.PropertySheet";
				IViewPart view = EclipseUtils.getActiveWorkbenchPage().findView(id);
				if (view instanceof PropertySheet)
				{
					PropertySheet propertySheet = (PropertySheet)view;
					IPage currentPage = propertySheet.getCurrentPage();
					if (currentPage instanceof TabbedPropertySheetPage)
					{
						TabbedPropertySheetPage muserPropertySheetPage = (TabbedPropertySheetPage)currentPage;
						muserPropertySheetPage.setSelectedTab("de.dorrevia.mtext.workbench.muser.VCSConfigPropertySection");
					}
				}
				return null;
			}

			// Ignores the value and always writes the fixed message into the cell label.
			protected void updateContents(Object value)
			{
				getDefaultLabel().setText(Messages.getString("ConfigAttributePropertyDescriptor.VCSConfigMessage"));
			}
		};
	}
	
	@Override
	public ILabelProvider getLabelProvider()
	{
		// A label provider set on this descriptor takes precedence; otherwise the shared static
		// provider with the fixed message is used.
		if (isLabelProviderSet())
			return super.getLabelProvider();
		return LABEL_PROVIDER;
	}
	
	private static final ILabelProvider LABEL_PROVIDER = new LabelProvider()
	{
		public String getText(Object element)
		{
			return Messages.getString("ConfigAttributePropertyDescriptor.VCSConfigMessage");
		}
	};
}
