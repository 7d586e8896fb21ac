package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.ResponsiveValue.ResponsiveUnit;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * One row of a side panel section for a grid item (a column or a row): a text field for the
 * item's value, a combo for its unit and a button that deletes the item. Subclasses read the value
 * and unit from the item and turn the changes into editor actions. Written from its subclasses
 * (ColumnSidePanelItemComposite, RowSidePanelItemComposite): no part holds it.
 */
public abstract class SidePanelItemComposite<T> extends Composite {

	protected final T mItem;

	protected final ResponsiveLayoutDesignerGraphicalEditor mEditor;

	private Text mValueText;

	private Combo mUnitCombo;

	public SidePanelItemComposite(Composite parent, int style, T item,
			ResponsiveLayoutDesignerGraphicalEditor editor) {
		super(parent, style);
		mItem = item;
		mEditor = editor;
		createContents();
	}

	private void createContents() {
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 2;
		layout.marginWidth = 2;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		setBackground(ResourceHelper.getColor(this, new RGB(255, 255, 255)));

		final String unit = getUnit();
		final boolean auto = ResponsiveUnit.AUTO.getUnit().equals(unit);

		mValueText = new Text(this, SWT.BORDER | SWT.RIGHT);
		mValueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The auto value carries no number, so its field stays empty and can't be edited.
		mValueText.setText(auto ? "" : getValue()); //$NON-NLS-1$
		mValueText.setEnabled(!auto);
		mValueText.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				commitValue();
			}
		});
		mValueText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitValue();
			}
		});

		mUnitCombo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
		ResponsiveUnit[] units = ResponsiveUnit.values();
		for (int i = 0; i < units.length; i++) {
			mUnitCombo.add(units[i].getUnit());
			if (units[i].getUnit().equals(unit)) {
				mUnitCombo.select(i);
			}
		}
		mUnitCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = mUnitCombo.getSelectionIndex();
				if (index >= 0 && !ResponsiveUnit.values()[index].getUnit().equals(unit)) {
					unitModified(ResponsiveUnit.values()[index]);
				}
			}
		});

		ToolBar toolBar = new ToolBar(this, SWT.FLAT);
		toolBar.setBackground(getBackground());
		ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		deleteItem.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_DELETE));
		deleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteItem();
			}
		});
	}

	/**
	 * Hands a changed number on to {@link #valueModified(double)}; text that is no number (or a
	 * negative one) is replaced by the item's value again.
	 */
	private void commitValue() {
		if (mValueText.isDisposed() || !mValueText.isEnabled()) {
			return;
		}
		String text = mValueText.getText().trim();
		if (text.equals(getValue())) {
			return;
		}
		double value;
		try {
			value = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			mValueText.setText(getValue());
			return;
		}
		if (value < 0 || Double.isNaN(value) || Double.isInfinite(value)) {
			mValueText.setText(getValue());
			return;
		}
		if (value != Double.parseDouble(getValue())) {
			valueModified(value);
		}
	}

	/** the unit of the item, as {@link ResponsiveUnit#getUnit()} names it */
	protected abstract String getUnit();

	/** the number of the item as text */
	protected abstract String getValue();

	protected abstract void deleteItem();

	protected abstract void valueModified(double newValue);

	protected abstract void unitModified(ResponsiveUnit unit);
}
