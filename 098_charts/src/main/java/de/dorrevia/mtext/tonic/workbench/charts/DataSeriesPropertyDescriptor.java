/*
 * Supplies a property-sheet entry for chart data series: the descriptor installs a label provider
 * that turns a ChartDataDialogValue into a short text summary, and its cell editor opens
 * ChartDataDialog to edit the value. The editor is given the label provider returned by
 * getLabelProvider, so the cell shows the same summary as the property sheet. The project passed
 * at construction goes unchanged to the dialog.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Property descriptor using a dialog cell editor for chart data series.
 */
public class DataSeriesPropertyDescriptor extends PropertyDescriptor {
	
	private final IProject mProject;
	
	public DataSeriesPropertyDescriptor(Object id, String displayName, IProject project) {
		super(id, displayName);
		setLabelProvider(new DataSeriesLabelProvider());
		mProject = project;
	}
	
	public CellEditor createPropertyEditor(Composite parent) {
		return new DataSeriesPropertyEditor(parent, getLabelProvider(), mProject);
	}
	
	private static class DataSeriesLabelProvider extends LabelProvider {
		
		@Override
		public String getText(Object element) {
			// Any other value, including null, fails the instanceof test and renders as an empty
			// string.
			if (element instanceof ChartDataDialogValue) {
				final DataSeries[] data = ((ChartDataDialogValue)element).getData();
				StringBuilder result = new StringBuilder();
				boolean first = true;
				// Series are joined with ", ", so an empty array gives an empty string.
				for (DataSeries ds : data) {
					if (!first) {
						result.append(", ");
					}
					first = false;
					appendDataSeries(result, ds);
				}
				return result.toString();
			} else {
				return "";
			}
		}

		/**
		 * Writes the series name followed by its rows in brackets, for example "Sales[a,b,...]".
		 */
		private void appendDataSeries(StringBuilder result, DataSeries ds) {
			result.append(ds.getName());
			result.append("[");
			boolean firstRow = true;
			for (AbstractDataRow row : ds.getData()) {
				if (!firstRow) {
					result.append(", ");
				}
				firstRow = false;
				appendDataRow(result, row);
			}
			result.append("]");
		}
		
		/**
		 * Dynamic rows show their expression, while string and number rows show at most two values
		 * and then "...". Any other row type adds nothing.
		 */
		private void appendDataRow(StringBuilder result, AbstractDataRow row) {
			if (row instanceof DynamicDataRow) {
				result.append(((DynamicDataRow)row).getExpression());
			} else if (row instanceof StringDataRow) {
				int cnt = 0;
				for (String v : ((StringDataRow)row).getData()) {
					if (cnt > 0) {
						result.append(",");
					}
					// Trace with values a, b, c: cnt 0 appends "a", cnt 1 appends ",b", and cnt 2
					// appends "," and then "..." before stopping, giving "a,b,...". Exactly two
					// values produce no ellipsis.
					if (cnt > 1) {
						result.append("...");
						break;
					}
					result.append(v);
					++cnt;
				}
			} else if (row instanceof NumberDataRow) {
				int cnt = 0;
				for (Number v : ((NumberDataRow)row).getData()) {
					if (cnt > 0) {
						result.append(",");
					}
					if (cnt > 1) {
						result.append("...");
						break;
					}
					result.append(v);
					++cnt;
				}
			}
		}
	}

	private static class DataSeriesPropertyEditor extends DialogCellEditor {
		
		private final IProject mProject;
		
		private final ILabelProvider mLabelProvider;
		
		public DataSeriesPropertyEditor(Composite parent, ILabelProvider labelProvider, IProject project) {
			super(parent);
			mLabelProvider = labelProvider;
			mProject = project;
		}
		
		/**
		 * The dialog starts from the current cell value. Returning null on cancel tells
		 * DialogCellEditor to keep the old value.
		 */
		protected Object openDialogBox(Control cellEditorWindow) {
			ChartDataDialog dlg = new ChartDataDialog(cellEditorWindow.getShell(), mProject);
			dlg.setData((ChartDataDialogValue)getValue());
			if (dlg.open() == Window.OK) {
				return dlg.getResult();
			} else {
				return null;
			}
		}
		
		@Override
		protected void updateContents(Object value) {
			if (mLabelProvider != null) {
				super.updateContents(mLabelProvider.getText(value));
			}
		}
		
	}
	
}
