/*
 * Shows a dialog listing the given languages in a one-column checkbox table, each row showing a
 * flag image and the locale display name. Every language starts out selected: the constructor puts
 * all of them into the selection set, and createDialogArea ticks every row to match. Ticking or
 * unticking a row adds or removes that language from the set, and the OK button is disabled while
 * the set is empty. getResult returns whatever the set holds when it is called.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.workbench.core.Activator;

import java.util.HashSet;
import java.util.Locale;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Dialog to query from a number of languages.
 */
public class LanguageListSelectionDialog extends SelectionDialog
{
	/**
	 * Languages that are currently ticked. Because this is a hash set, languages that compare
	 * equal are stored only once.
	 */
	private final HashSet<Language> mSelection = new HashSet<Language>();
	private TableViewer mTableViewer;

	private final Language[] mInput;

	/**
	 * Creates a dialog instance.
	 *
	 * @param parentShell parent shell
	 * @param dialogTitle dialog title
	 * @param message detailed message
	 * @param languages available languages
	 */
	public LanguageListSelectionDialog(Shell parentShell, String dialogTitle, String message, Language[] languages)
	{
		super(parentShell);

		setTitle(dialogTitle);
		setMessage(message);
		setHelpAvailable(false);

		mInput = languages;
		// Seeds the selection with every input language, matching the rows that createDialogArea
		// ticks later; a null array throws here.
		for (Language language : languages)
			mSelection.add(language);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.SelectionDialog#getResult()
	 */
	@Override
	public Language[] getResult()
	{
		// The array comes out in hash-set iteration order, which need not match the input order.
		return mSelection.toArray(new Language[mSelection.size()]);
	}

	@Override
	protected Control createDialogArea(Composite container)
	{
		Composite parent = (Composite) super.createDialogArea(container);
		GridData parentGridData = (GridData) parent.getLayoutData();
		// The cast assumes the base dialog area uses GridData layout data.
		parentGridData.widthHint = 440;

		createMessageArea(parent);

		mTableViewer = new TableViewer(parent, SWT.BORDER | SWT.V_SCROLL | SWT.CHECK | SWT.FULL_SELECTION);
		mTableViewer.setContentProvider(new ArrayContentProvider());
		mTableViewer.setLabelProvider(new LabelProvider());
		final Table table = mTableViewer.getTable();
		final TableColumn textCol = new TableColumn(table, SWT.LEFT);
		textCol.setWidth(360);

		final GridData tableGridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
				| GridData.FILL_BOTH);
		// Size the table in line heights of its font.
		TextLayout tl = new TextLayout(container.getDisplay());
		try
		{
			tl.setFont(table.getFont());
			// The text "Hy" has both a tall letter and a descender, so it measures a full line;
			// with a 15 px line the table is at least 135 px tall.
			tl.setText("Hy");
			tableGridData.minimumHeight = 9 * tl.getLineBounds(0).height;
		}
		finally
		{
			tl.dispose();
		}

		table.setLayoutData(tableGridData);

		// Every selection event refreshes the OK button, but only events whose detail is a
		// checkbox toggle change the selection set.
		table.addListener(SWT.Selection, event ->
		{
			TableItem item = (TableItem) event.item;
			Language lng = (Language) item.getData();
			if (event.detail == SWT.CHECK)
			{
				if (item.getChecked())
					mSelection.add(lng);
				else
					mSelection.remove(lng);
			}

			getOkButton().setEnabled(!mSelection.isEmpty());
		});

		table.addControlListener(new ControlListener()
		{
			// Handle resizing of table: update width of column to avoid scrolling.
			@Override
			public void controlResized(ControlEvent e)
			{
				// Fits the single column to the visible width so no horizontal scroll appears;
				// with a 400 px client area and a 17 px visible bar, the column becomes 383 px.
				int width = table.getClientArea().width;
				ScrollBar vBar = table.getVerticalBar();
				if (vBar.getVisible())
					width -= vBar.getSize().x;
				textCol.setWidth(width);
			}

			@Override
			public void controlMoved(ControlEvent e)
			{
				// Nothing to do.
			}
		});

		mTableViewer.setInput(mInput);

		// Initialize check state.
		for (TableItem ti : table.getItems())
			ti.setChecked(true);

		return parent;
	}

	@Override
	protected boolean isResizable()
	{
		return false;
	}

	protected Label createMessageArea(Composite composite)
	{
		// Create message.
		Label label;
		label = new Label(composite, SWT.WRAP);

		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// Size the message in line heights of its font.
		TextLayout tl = new TextLayout(composite.getDisplay());
		try
		{
			tl.setFont(composite.getFont());
			tl.setText("Hy");
			// Reserves three lines of text and uses that height as the minimum too, so the label
			// keeps its size when the dialog shrinks.
			data.heightHint = 3 * tl.getLineBounds(0).height;
			data.minimumHeight = data.heightHint;
		}
		finally
		{
			tl.dispose();
		}

		label.setLayoutData(data);

		if (getMessage() != null)
			label.setText(getMessage());
		label.setFont(composite.getFont());

		return label;
	}

	private static class LabelProvider implements ITableLabelProvider
	{

		@Override
		public void addListener(ILabelProviderListener listener)
		{
			// ignore.
		}

		@Override
		public void dispose()
		{
			// nothing to do.
		}

		@Override
		public boolean isLabelProperty(Object element, String property)
		{
			return true;
		}

		@Override
		public void removeListener(ILabelProviderListener listener)
		{
			// ignore.
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			// The same image is returned for any column index, since the table has only one
			// column.
			return Activator.getInstance().getLanguageFlagImage((Language) element);
		}

		@Override
		public String getColumnText(Object element, int columnIndex)
		{
			Language language = (Language) element;
			// The name is built from language, country and variant and shown in the JVM default
			// locale; language "de" with country "DE" reads "German (Germany)" under an English
			// default.
			Locale locale = new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
			return locale.getDisplayName();
		}

	}
}
