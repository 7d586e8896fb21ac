/*
 * Provides a read-only IconTextCombo for a choice action, either hosted inside a toolbar or placed
 * in a form entry. The toolbar factory wraps the combo in a separator ToolItem, and the form
 * factory may wrap it in a title panel. The adapter then locates the combo through findWidgetClass
 * and implements the base class's item operations on it. A choice is only applied on default
 * selection.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class ComboActionAdapter extends AbstractComboActionAdapter
{
	public static class ToolbarComboWidgetFactory extends AbstractWidgetActionAdapter.AbstractToolbarWidgetFactory
	{

		public ToolbarComboWidgetFactory(Toolbar toolbar,ToolBar swtToolbar)
		{
			super(toolbar,swtToolbar,SWT.BORDER | SWT.READ_ONLY);
		}

		@Override
		Widget createWidget(ToolBar swtToolbar,int controlStyle, int index)
		{
			// A separator tool item is the host for the embedded control, and its width is set
			// from the combo's fixed 150x18 size.
			ToolItem sep = new ToolItem(swtToolbar, SWT.SEPARATOR);

			IconTextCombo combo = new IconTextCombo(swtToolbar, controlStyle,false,true);
			combo.setSize(150,18);
			sep.setWidth(combo.getSize().x);
			sep.setControl(combo);
			return sep;
		}
	}

	public static class ComboWidgetFactory extends AbstractWidgetActionAdapter.AbstractWidgetFactory
	{

		ComboWidgetFactory(Composite parent)
		{
			super(parent);
		}

		@Override
		Widget createWidget(Action action, Composite parent)
		{
			// createEntryTitle returns the parent itself when no title panel is made, and the
			// combo is right-aligned only inside a title panel.
			Composite wrapperComposite = createEntryTitle(action,parent,SWT.DEFAULT);

			IconTextCombo combo = new IconTextCombo(wrapperComposite, SWT.BORDER | SWT.READ_ONLY,false,false);

			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			if (wrapperComposite != parent)
				gd.horizontalAlignment = SWT.RIGHT;
			gd.minimumWidth = 150;
			combo.setLayoutData(gd);

			// Returns the wrapper when there is one, so getCombo has to search it for the combo.
			return wrapperComposite == parent ? combo : wrapperComposite;
		}
	}

	public ComboActionAdapter(WidgetFactory widgetFactory, Action action,Class resourceAccessor)
	{
		super(widgetFactory, action,resourceAccessor);

	}

	IconTextCombo getCombo()
	{
		return findWidgetClass(getWidget(), IconTextCombo.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	<T extends Widget> Class<T> getWidgetClass()
	{
		return (Class<T>) IconTextCombo.class;
	}

	@Override
	protected void widgetSelected()
	{
		// the selection is only applied on default selection
	}

	/**
	 * Forwards default selection to the base selection handling, which the empty widgetSelected
	 * override otherwise blocks.
	 */
	@Override
	protected void widgetDefaultSelected()
	{
		super.widgetSelected();
 	}

	@Override
	void removeAllItems()
	{
		getCombo().removeAll();

	}

	@Override
	void addItem(UIPropertyValue value)
	{
		// Only the property name is shown; the two null arguments add the entry without anything
		// extra.
		getCombo().add(value.getPropertyName(), null, null);
	}

	@Override
	void selectItem(int index)
	{
		getCombo().select(index);
	}

	@Override
	int getSelectedItemIndex()
	{
		return getCombo().getSelectionIndex();
	}




}
