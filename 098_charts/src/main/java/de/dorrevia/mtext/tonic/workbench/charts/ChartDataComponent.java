package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.charts.AbstractStaticDataRow;
import de.dorrevia.mtext.tonic.charts.ChartType;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.BooleanValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.common.contentassist.DataNodeDialogObjectContentProposalFactory;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeSelectionDialog;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyCellEditor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.internal.WorkbenchImages;

/**
 * Class providing the controls for editing data series in the Chart Data dialog.
 * 
 */
public class ChartDataComponent implements ListEditor.ListEditorDataProvider {
	private enum RowType {
		DYNAMIC,
		STRINGS,
		NUMBERS
	}

	public static interface ChartDataComponentParent {
		int convertHorizontalDLUsToPixels(int dialogUnits);

		int convertVerticalDLUsToPixels(int dialogUnits);
	}

	private final ChartDataComponentParent mParent;
	private final IProject mProject;
	private Image mAddImageActive;
	private Image mAddImageInactive;
	private ContentElement mElement;
	private ChartType mChartType;
	private CTabFolder mDataSeriesTabs;
	private CTabItem mNewItemButton;
	private ArrayList<DataSeries> mData;
	private FormToolkit mFormToolkit;

	/**
	 * These are widgets whose data is a row or series, repointed whenever that object is replaced.
	 * mRowEdits holds the row content widgets that a row type change disposes.
	 */
	private ArrayList<Widget> mEdits = new ArrayList<Widget>();
	private ArrayList<Widget> mRowEdits = new ArrayList<Widget>();
	private DataNodeDialogObjectContainer mNodeContainer;

	/**
	 * Create a new chart data component.
	 * 
	 * @param parent
	 *            host implementing the provider for some SWT layout calculations.
	 * @param project
	 *            project passed to the localizable text editors
	 */
	public ChartDataComponent(ChartDataComponentParent parent, IProject project) {
		mParent = parent;
		mProject = project;
	}

	public void createContent(final Shell shell, Composite result) {
		// create a form toolkit for providing the styling of the data series dialog
		mFormToolkit = new FormToolkit(shell.getDisplay());
		// The toolkit lives as long as the shell and is disposed with it.
		shell.addDisposeListener(e -> {
			mFormToolkit.dispose();
			disposeAddImage(mAddImageActive);
			disposeAddImage(mAddImageInactive);
		});

		// create the tab folder for displaying the different data sets
		mDataSeriesTabs = new CTabFolder(result, SWT.BORDER);
		mDataSeriesTabs.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_FILL));
		mFormToolkit.adapt(mDataSeriesTabs);

		//
		// As we have a 'dynamic' add button, we remove SWT's own listener and use our own.
		// That listener will detect whether the 'add' button is hit or not.
		//

		// remove the key down listeners of the tab folder
		final Listener[] firstListeners = mDataSeriesTabs.getListeners(SWT.KeyDown);
		// The key-down listeners are removed and not replaced, so the folder no longer reacts to
		// keys through them.
		for (Listener listener : firstListeners) {
			mDataSeriesTabs.removeListener(SWT.KeyDown, listener);
		}

		// save and remove the mouse down listeners; the new listener forwards to them unless the 'add' tab is hit
		final Listener[] clickListeners = mDataSeriesTabs.getListeners(SWT.MouseDown);
		for (Listener listener : clickListeners) {
			mDataSeriesTabs.removeListener(SWT.MouseDown, listener);
		}
		// Clicks on the 'add' tab create a series and are never forwarded, so SWT never selects
		// that tab. Clicks on any other tab go to the saved SWT listeners. Clicks hitting no tab
		// are dropped.
		mDataSeriesTabs.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				CTabItem item = mDataSeriesTabs.getItem(new Point(event.x, event.y));
				if (item != null) {
					if (item.equals(mNewItemButton)) {
						addSeries();
					} else {
						for (Listener listener : clickListeners) {
							listener.handleEvent(event);
						}
					}
				}
			}
		});

		// create a close listener for the data series tabs and add the tab to the list of tabs
		mDataSeriesTabs.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void close(CTabFolderEvent event) {
				boolean remove = CommonPlugin.questionYesNoMessage(shell,
						Messages.getString("ChartDataComponent.CONFIRM_DELETE_TITLE"), //$NON-NLS-1$
						Messages.getString("ChartDataComponent.CONFIRM_DELETE_MESSAGE") //$NON-NLS-1$
				);
				if (remove) {
					removeSeries((CTabItem) event.item);
				} else {
					// Setting doit to false cancels the close, so the tab stays open.
					event.doit = false;
				}
			}
		});

		MouseEventListener mouseListener = new MouseEventListener();
		mDataSeriesTabs.addListener(SWT.MouseMove, mouseListener);
		mDataSeriesTabs.addListener(SWT.MouseEnter, mouseListener);
		mDataSeriesTabs.addListener(SWT.MouseExit, mouseListener);

		// only when the tab folder with the listener is completely installed, we
		// can fill it because this might trigger an event
		updateContents(mFormToolkit);
	}

	/**
	 * Each image is created once and cached. If the plugin icon is not found, the workbench's
	 * shared add image is used instead.
	 */
	private Image getAddImage(boolean active) {
		if (active) {
			if (mAddImageActive == null) {
				ImageDescriptor imageDsc = ChartsPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.tonic.workbench.charts", //$NON-NLS-1$
						"icons/add_active.gif"); //$NON-NLS-1$
				if (imageDsc != null) {
					mAddImageActive = imageDsc.createImage();
				} else {
					mAddImageActive = WorkbenchImages.getImage("IMG_OBJ_ADD"); //$NON-NLS-1$
				}
			}
			return mAddImageActive;
		} else {
			if (mAddImageInactive == null) {
				ImageDescriptor imageDsc = ChartsPlugin.imageDescriptorFromPlugin("de.dorrevia.mtext.tonic.workbench.charts", //$NON-NLS-1$
						"icons/add_inactive.gif"); //$NON-NLS-1$
				if (imageDsc != null) {
					mAddImageInactive = imageDsc.createImage();
				} else {
					mAddImageInactive = WorkbenchImages.getImage("IMG_OBJ_ADD"); //$NON-NLS-1$
				}
			}
			return mAddImageInactive;
		}
	}

	private void disposeAddImage(Image image) {
		if (image != null && image != WorkbenchImages.getImage("IMG_OBJ_ADD")) { //$NON-NLS-1$
			image.dispose();
		}
	}

	public void setData(ChartDataDialogValue value) {
		mElement = value.getElement();
		List<AbstractDataNodeDef> dataNodeDefs = TonicWorkbenchCommonUtils.getDataNodeDefs(mElement, false, true, true);
		mNodeContainer = DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodeDefs);
		mData = new ArrayList<DataSeries>();
		// The entries are copied into a new list so the pruning in getResult does not alter the
		// array held by value.
		for (DataSeries d : value.getData()) {
			mData.add(d);
		}
		mChartType = value.getChartType();
		updateContents(mFormToolkit);
	}

	public void setChartType(ChartType chartType) {
		// This only stores the type for getResult. The tabs are not rebuilt.
		mChartType = chartType;
	}

	public ChartDataDialogValue getResult() {
		// check for emptied data series or rows; in that case, remove these rows or series from the result
		for (int i = mData.size() - 1; i >= 0; i--) {
			DataSeries dataSeries = mData.get(i);
			for (int j = dataSeries.getRowCount() - 1; j >= 0; j--) {
				AbstractDataRow row = dataSeries.getRow(j);
				if (isEmptyRowDefinition(row)) {
					dataSeries = dataSeries.removeRow(j);
					mData.set(i, dataSeries);
				}
			}
			// A series whose rows were all pruned has zero rows, and isEmptyDataSeries then
			// returns true, so it is dropped as well.
			if (isEmptyDataSeries(dataSeries)) {
				mData.remove(i);
			}
		}

		return new ChartDataDialogValue(mElement, mChartType, mData.toArray(new DataSeries[mData.size()]));
	}

	private boolean isEmptyDataSeries(DataSeries dataSeries) {
		for (int j = dataSeries.getRowCount() - 1; j >= 0; j--) {
			AbstractDataRow row = dataSeries.getRow(j);
			if (!isEmptyRowDefinition(row)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A dynamic row counts as empty when its expression is null or blank, and a static row when it
	 * has no values. Any other row type always counts as empty.
	 */
	private boolean isEmptyRowDefinition(AbstractDataRow row) {
		if (row instanceof DynamicDataRow) {
			// an empty expression is the criterion for deleting a row definition
			return Utils.isEmpty(((DynamicDataRow) row).getExpression());
		} else if (row instanceof AbstractStaticDataRow) {
			// an row with no values is the criterion for deleting such a definition
			if (((AbstractStaticDataRow<?>) row).getLength() == 0) {
				return true;
			}
		} else {
			// should not be reached but is nevertheless defined to avoid leaving without definition
			return true;
		}
		return false;
	}

	private void addSeries() {
		// The new series has no name and no rows. addDataSeriesTab pads it to two rows and stores
		// it.
		DataSeries dataSeries = new DataSeries(null, Collections.<AbstractDataRow> emptyList());
		mData.add(dataSeries);
		addDataSeriesTab(mFormToolkit, dataSeries, mData.size() - 1);
		mDataSeriesTabs.setSelection(mData.size() - 1);
		mDataSeriesTabs.setFocus();
	}

	private void removeSeries(CTabItem item) {
		// This relies on tab positions matching mData positions: series tab i shows mData entry i,
		// and the 'add' tab is always last.
		mData.remove(mDataSeriesTabs.indexOf(item));
		Control control = item.getControl();
		item.dispose();
		if (control != null) {
			control.dispose();
		}
		mEdits.removeIf(Widget::isDisposed);
		mRowEdits.removeIf(Widget::isDisposed);
	}

	private void updateContents(FormToolkit toolkit) {
		if (mDataSeriesTabs == null || mDataSeriesTabs.isDisposed()) {
			return;
		}

		// remove the existing tabs
		for (int i = mDataSeriesTabs.getItemCount() - 1; i >= 0; i--) {
			CTabItem tab = mDataSeriesTabs.getItem(i);
			tab.dispose();
		}
		if (mNewItemButton != null) {
			mNewItemButton.dispose();
		}

		// add a tab for each data series
		if (mData != null) {
			// An empty list still gets one blank series tab, so the dialog never opens with no
			// series. A null list, before setData, shows only the 'add' tab.
			if (mData.isEmpty() == false) {
				for (int i = 0; i < mData.size(); i++) {
					addDataSeriesTab(toolkit, mData.get(i), i);
				}
				mDataSeriesTabs.setSelection(0);
			} else {
				addSeries();
			}
		}
		// The 'add' tab is created after all series tabs, so it is always last. Later series tabs
		// are inserted at their mData index, which keeps them in front of it. Style 0 gives it no
		// close button.
		mNewItemButton = new org.eclipse.swt.custom.CTabItem(mDataSeriesTabs, 0);
		mNewItemButton.setImage(getAddImage(false));
	}

	/**
	 * Add a tab item for the given data series.
	 * 
	 * @param toolkit
	 *            toolkit for controlling the widget styles
	 * @param dataSeries
	 *            data series for which a tab should be created.
	 * @param index
	 *            index at which the tab should be inserted
	 * @return the new created tab item
	 */
	private CTabItem addDataSeriesTab(FormToolkit toolkit, DataSeries dataSeries, final int index) {
		// SWT.CLOSE adds the close button whose event the folder's close listener confirms.
		final CTabItem tab = new CTabItem(mDataSeriesTabs, SWT.CLOSE, index);
		tab.setText(Messages.getString("ChartDataDialog.NewDataSeriesTabLabel")); //$NON-NLS-1$

		// now fill this new tab with contents
		final ScrolledComposite scroll = new ScrolledComposite(mDataSeriesTabs, SWT.H_SCROLL | SWT.V_SCROLL);
		toolkit.adapt(scroll);

		// create a container holding the fields to edit
		final Composite tabContent = new Composite(scroll, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = mParent.convertHorizontalDLUsToPixels(1);
		layout.marginHeight = mParent.convertVerticalDLUsToPixels(1);
		layout.horizontalSpacing = mParent.convertHorizontalDLUsToPixels(4);
		layout.verticalSpacing = mParent.convertVerticalDLUsToPixels(1);
		tabContent.setLayout(layout);
		toolkit.adapt(tabContent);

		// create the name edit field for the data series to represent
		final LocalizablePropertyCellEditor seriesName = createDataSeriesFields(toolkit, tabContent);
		if (dataSeries.getName() != null) {
			seriesName.setValue(dataSeries.getName());
			tab.setText(dataSeries.getName().getValue());
		}

		// now register a listener so that the series name change is updated on the associated data series
		seriesName.addListener(new CellEditorAdapter() {
			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				// The series is read from the widget, not captured, because every rename replaces
				// it with a new instance.
				DataSeries modified = updateSeriesName((DataSeries) seriesName.getControl().getData(),
						(Localizable) seriesName.getValue());
				if (modified != null) {
					tab.setText(seriesName.getTextControl().getText());
					// the tab position follows removals of earlier series, the creation index does not
					updateDataSeries(mDataSeriesTabs.indexOf(tab), modified);
				}
			}
		});

		// create the editors for each row (currently fixed for x and y axis)
		// first of all make sure, that we add at least two rows to the data series
		int axis = 0;
		// Every series gets at least two rows, one per axis. Missing rows are filled with empty
		// dynamic rows, for example a series with zero rows gets two. The padded series replaces
		// the entry at index, so index must be the series' current position in mData.
		if (dataSeries.getRowCount() < 2) {
			AbstractDataRow[] add = new AbstractDataRow[2 - dataSeries.getRowCount()];
			for (int k = 0; k < add.length; k++) {
				add[k] = new DynamicDataRow(null, null, null);
			}
			dataSeries = dataSeries.addRows(0, add);
			mData.set(index, dataSeries);
		}

		// now remember the DataSeries as data in the series name field (as the field
		// can change this intermediate data, we set the data on the widget and not only
		// on the widget's adapter. By this, we can allow change of the name and later still
		// find the series to modify)
		seriesName.getControl().setData(dataSeries);
		mEdits.add(seriesName.getControl());

		// now for each row of the data series add a field to the panel
		for (AbstractDataRow row : dataSeries.getData()) {
			String rowTitle = getRowTitle(axis);
			addRowControl(toolkit, tabContent, row, rowTitle);
			axis++;
		}

		// The minimum height is recomputed on resize so the scroll area follows content that grows
		// or shrinks, for example after a row type change.
		tabContent.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				final Point computeSize = tabContent.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				scroll.setMinHeight(computeSize.y);
			}

			public void controlMoved(ControlEvent e) {
			}
		});

		scroll.setContent(tabContent);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		scroll.setMinSize(tabContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		tab.setControl(scroll);
		return tab;
	}

	private String getRowTitle(int axis) {
		String rowTitle;
		switch (axis) {
		case 0:
			rowTitle = Messages.getString("ChartDataDialog.AxisXTitle"); //$NON-NLS-1$
			break;
		case 1:
			rowTitle = Messages.getString("ChartDataDialog.AxisYTitle"); //$NON-NLS-1$
			break;
		default:
			// The third and later rows are titled by the "{0}" pattern, which shows just the row
			// name.
			rowTitle = "{0}"; //$NON-NLS-1$
			break;
		}
		return rowTitle;
	}

	private LocalizablePropertyCellEditor createDataSeriesFields(FormToolkit toolkit, Composite tabContent) {
		Section section = createSection(toolkit, tabContent);
		section.setText(Messages.getString("ChartDataDialog.DataSeriesSectionTitle")); //$NON-NLS-1$
		Composite content = createSectionContent(toolkit, section);

		toolkit.createLabel(content, Messages.getString("ChartDataDialog.DataSeriesNameLabel")); //$NON-NLS-1$
		final LocalizablePropertyCellEditor seriesName = new LocalizablePropertyCellEditor(content, SWT.BORDER,
				mProject) {
			@Override
			public void deactivate() {
				// ignore
			}
		};
		seriesName.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return seriesName;
	}

	DataSeries updateSeriesName(DataSeries series, Localizable value) {
		// A null series yields null, and the caller then leaves the tab unchanged. Otherwise the
		// renamed copy is returned, not stored, and the caller stores it.
		if (series != null) {
			series = series.setName(value);
		}
		return series;
	}

	/**
	 * The renamed row is returned even when no series holds the original, so the section title
	 * still follows the edit.
	 */
	AbstractDataRow updateRowName(AbstractDataRow row, Localizable value) {
		if (row != null) {
			// remember the new row by its name
			AbstractDataRow updated = row.setName(value);
			updateDataRow(row, updated);
			return updated;
		}
		return null;
	}

	private DynamicDataRow updateRowExpression(DynamicDataRow row, String value) {
		if (row != null) {
			// replace the row by one carrying the new expression
			DynamicDataRow updated = row.setExpression(value);
			updateDataRow(row, updated);
			return updated;
		}
		return null;
	}

	/**
	 * Rows and series are replaced rather than changed in place, so this finds the old row by
	 * identity (==), not equals, in every series. It repoints each registered widget that still
	 * carries the old row, then stores the rebuilt series. It returns null, changing nothing, if
	 * no series holds the row.
	 */
	@Override
	public DataSeries updateDataRow(AbstractDataRow original, AbstractDataRow modified) {
		// find a data series that contains this row and update its data row
		for (int i = 0; i < mData.size(); i++) {
			DataSeries d = mData.get(i);
			for (int j = 0; j < d.getRowCount(); j++) {
				if (d.getRow(j) == original) {
					// update all widgets that reference this data
					for (Widget w : mEdits) {
						if (w.getData() == original) {
							w.setData(modified);
						}
					}
					DataSeries result = d.setDataRow(j, modified);
					updateDataSeries(i, result);
					return result;
				}
			}
		}
		return null;
	}

	void updateDataSeries(int index, DataSeries modified) {
		DataSeries original = mData.get(index);
		mData.set(index, modified);

		for (Widget w : mEdits) {
			if (w.getData() == original) {
				w.setData(modified);
			}
		}
	}

	private void addRowControl(FormToolkit toolkit, Composite tabContent, AbstractDataRow row, String rowTitle) {
		Section section = createSection(toolkit, tabContent);
		Composite content = createSectionContent(toolkit, section);

		// create the title editor
		toolkit.createLabel(content, Messages.getString("ChartDataDialog.DataRowTitleLabel")); //$NON-NLS-1$
		final LocalizablePropertyCellEditor title = new LocalizablePropertyCellEditor(content, SWT.BORDER, mProject) {
			@Override
			public void deactivate() {
				// ignore
			}
		};
		title.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		title.getControl().setData(row);
		mEdits.add(title.getControl());

		Composite rowTypeButtons = toolkit.createComposite(content);
		GridData rowPanelLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		rowPanelLayoutData.horizontalSpan = 2;
		rowTypeButtons.setLayoutData(rowPanelLayoutData);
		GridLayout rowTypeButtonsLayout = new GridLayout(4, false);
		rowTypeButtonsLayout.marginWidth = 0;
		rowTypeButtonsLayout.marginHeight = 0;
		rowTypeButtonsLayout.verticalSpacing = 0;
		rowTypeButtons.setLayout(rowTypeButtonsLayout);

		// create the row type buttons
		final Button computed = new Button(rowTypeButtons, SWT.RADIO);
		computed.setText(Messages.getString("ChartDataDialog.RadioButtonComputed")); //$NON-NLS-1$
		computed.setData(row);
		mEdits.add(computed);

		final Button strings = new Button(rowTypeButtons, SWT.RADIO);
		strings.setText(Messages.getString("ChartDataDialog.RadioButtonStrings")); //$NON-NLS-1$
		strings.setData(row);
		mEdits.add(strings);

		final Button numbers = new Button(rowTypeButtons, SWT.RADIO);
		numbers.setText(Messages.getString("ChartDataDialog.RadioButtonNumbers")); //$NON-NLS-1$
		numbers.setData(row);
		mEdits.add(numbers);

		//
		// add a panel representing the format of the data row
		//

		Composite formatPanel = new Composite(rowTypeButtons, SWT.NONE);
		GridLayout formatPanelLayout = new GridLayout(3, false);
		formatPanelLayout.marginHeight = 0;
		formatPanelLayout.marginWidth = 0;
		formatPanelLayout.verticalSpacing = 0;
		formatPanel.setLayout(formatPanelLayout);
		formatPanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// add a filler making the panel to fill all the remaining space to the right
		AbstractValueFormat rowFormat = null;
		Label filler = toolkit.createLabel(formatPanel, ""); //$NON-NLS-1$
		filler.setLayoutData(new GridData(SWT.TOP, GridData.CENTER, true, false));

		// a label that shows the current format selection
		final Label formatLabel = toolkit.createLabel(formatPanel, ""); //$NON-NLS-1$
		formatLabel.setLayoutData(new GridData(SWT.TOP, GridData.CENTER, false, false));

		// finally add a button for opening the format dialog
		final Button formatButton = toolkit.createButton(formatPanel, "...", SWT.PUSH); //$NON-NLS-1$
		formatButton.setLayoutData(new GridData(SWT.TOP, GridData.CENTER, false, false));
		formatButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(
				e -> showDataFormatDialog(formatLabel, (AbstractDataRow) title.getControl().getData())));

		// select the button that represents the current type of row
		RowType type;
		if (row instanceof StringDataRow) {
			type = RowType.STRINGS;
			strings.setSelection(true);
			rowFormat = (AbstractValueFormat) ((StringDataRow) row).getFormat();
		} else if (row instanceof NumberDataRow) {
			type = RowType.NUMBERS;
			numbers.setSelection(true);
			rowFormat = (AbstractValueFormat) ((NumberDataRow) row).getFormat();
		} else if (row instanceof DynamicDataRow) {
			type = RowType.DYNAMIC;
			computed.setSelection(true);
			rowFormat = ((DynamicDataRow) row).getFormat();
		} else {
			type = null;
			rowFormat = (AbstractValueFormat) ((AbstractStaticDataRow<?>) row).getFormat();
		}
		updateRowFormatLabel(rowFormat, formatLabel);

		// register listeners that react on a change of the row type
		strings.addSelectionListener(SelectionListener.widgetSelectedAdapter(c -> {
			// SWT sends selection events to the radio button being deselected too. This check
			// makes only the newly selected button change the row type.
			if (strings.getSelection() == true) {
				changeRowType(toolkit, content, (AbstractDataRow) strings.getData(), RowType.STRINGS);
			}
		}));
		computed.addSelectionListener(SelectionListener.widgetSelectedAdapter(c -> {
			if (computed.getSelection() == true) {
				changeRowType(toolkit, content, (AbstractDataRow) computed.getData(), RowType.DYNAMIC);
			}
		}));
		numbers.addSelectionListener(SelectionListener.widgetSelectedAdapter(c -> {
			if (numbers.getSelection() == true) {
				changeRowType(toolkit, content, (AbstractDataRow) numbers.getData(), RowType.NUMBERS);
			}
		}));

		// create the control to edit the row value itself
		String rowName = ""; //$NON-NLS-1$
		if (row.getName() != null) {
			rowName = row.getName().getValue();
		}
		if (type != null) {
			createRowContentControl(toolkit, type, row, content);
		}

		// set the name as carried by the row and label the section with the default axis labels
		title.setValue(row.getName());
		section.setText(MessageFormat.format(rowTitle, rowName));

		// now register a listener so that the row name change is updated on the associated data row
		title.addListener(new CellEditorAdapter() {
			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				AbstractDataRow modified = updateRowName((AbstractDataRow) title.getControl().getData(),
						(Localizable) title.getValue());
				if (modified != null) {
					section.setText(MessageFormat.format(rowTitle, title.getTextControl().getText()));
				}
			}
		});
	}

	void updateRowFormatLabel(AbstractValueFormat rowFormat, final Label formatLabel) {
		// A null format shows the default-format label instead of a description.
		formatLabel.setText(rowFormat == null ? Messages.getString("ChartDataDialog.DefaultFormatLabel") : MessageFormat.format( //$NON-NLS-1$
				Messages.getString("ChartDataDialog.FormatLabel"), getFormatDescription(rowFormat))); //$NON-NLS-1$
	}

	/**
	 * Return the formatter description of the format. This function prints a representation of the format using the
	 * current language context.
	 * 
	 * @param format
	 *            format for which the description should be printed; format should not be null.
	 * @return formatter description.
	 */
	@SuppressWarnings("unchecked")
	private String getFormatDescription(AbstractValueFormat format) {
		StringBuilder result = new StringBuilder();

		// Special handling of predefined formats: Each format produces a kind of output
		// that shows which pattern was used; numeric formats show a number, date formats show the
		// current date and time output, texts show "XXX" while booleans show "true" and
		// "false" values
		if (format instanceof NumberValueFormat) {
			NumberValueFormat nvf = (NumberValueFormat) format;
			if (NumberValueFormat.NumberValueFormatType.CURRENCY == nvf.getType()) {
				result.append(Messages.getString("ChartDataDialog.FormatTypeCurrency")); //$NON-NLS-1$
			} else {
				result.append(Messages.getString("ChartDataDialog.FormatTypeNumber")); //$NON-NLS-1$
			}
			result.append(": "); //$NON-NLS-1$
			result.append(format.format(Double.valueOf(1234.56d), LanguageContext.get()));
		} else if (format instanceof DateValueFormat) {
			DateValueFormat.DateValueType dvt = ((DateValueFormat) format).getType();
			if (DateValueFormat.DateValueType.DATE == dvt) {
				result.append(Messages.getString("ChartDataDialog.FormatTypeDate")); //$NON-NLS-1$
			} else if (DateValueFormat.DateValueType.TIME == dvt) {
				result.append(Messages.getString("ChartDataDialog.FormatTypeTime")); //$NON-NLS-1$
			} else {
				result.append(Messages.getString("ChartDataDialog.FormatTypeDateAndTime")); //$NON-NLS-1$
			}
			result.append(": "); //$NON-NLS-1$
			result.append(format.format(new Date(), LanguageContext.get()));
		} else if (format instanceof TextValueFormat) {
			result.append(Messages.getString("ChartDataDialog.FormatTypeText")); //$NON-NLS-1$
			result.append(": "); //$NON-NLS-1$
			result.append(format.format("XXX", LanguageContext.get())); //$NON-NLS-1$
		} else if (format instanceof BooleanValueFormat) {
			result.append(Messages.getString("ChartDataDialog.FormatTypeBoolean")); //$NON-NLS-1$
			result.append(": "); //$NON-NLS-1$
			result.append(format.format(Boolean.TRUE, LanguageContext.get()));
			result.append(" - "); //$NON-NLS-1$
			result.append(format.format(Boolean.FALSE, LanguageContext.get()));
		}

		return result.toString();
	}

	/**
	 * Open a format dialog for changing the format associated with the data row. If a modification was applied to this
	 * dataset, the formatLabel is updated with the new format.
	 * 
	 * @param formatLabel
	 *            label for changing the text after the new selection was applied
	 * @param data
	 *            the data row for which the format should be modified (carried in the modified row).
	 */
	private void showDataFormatDialog(final Label formatLabel, AbstractDataRow data) {
		// retrieve the old format and its format type to allow the dialog to present it properly
		AbstractValueFormat format = null;
		DataType rowDataType = null;
		// Only text, number and date/time rows pass a data type to the dialog. Dynamic rows and
		// other static rows pass null. The current format is passed in all cases.
		if (data instanceof AbstractStaticDataRow) {
			format = ((AbstractStaticDataRow<?>) data).getFormat();
			if (data instanceof StringDataRow) {
				rowDataType = DataType.TEXT;
			} else if (data instanceof NumberDataRow) {
				rowDataType = DataType.NUMBER;
			} else if (data instanceof DateDataRow) {
				rowDataType = DataType.DATETIME;
			}
		} else if (data instanceof DynamicDataRow) {
			format = ((DynamicDataRow) data).getFormat();
		}

		// open the value format dialog with the given data row and the matching translation function
		ValueFormatDialog dialog = new ValueFormatDialog(mDataSeriesTabs.getShell(), mFormToolkit, LanguageContext.get(),
				format, rowDataType);
		if (dialog.open() == Window.OK) {
			// read the result and set the row data type at its rows that define a format
			format = dialog.getResult();

			AbstractDataRow modified = null;
			if (data instanceof AbstractStaticDataRow) {
				// setFormat returns a new row, so updateDataRow swaps it into the series and
				// widgets.
				modified = ((AbstractStaticDataRow<?>) data).setFormat(format);
			} else if (data instanceof DynamicDataRow) {
				modified = ((DynamicDataRow) data).setFormat(format);
			}
			updateDataRow(data, modified);

			// now update the default title label to reflect the new format (allowing the label container to layout)
			updateRowFormatLabel(format, formatLabel);
			// The new label text can change its width, so the panel is laid out again.
			formatLabel.getParent().layout(true);
		}
	}

	void createRowContentControl(FormToolkit toolkit, RowType type, AbstractDataRow row, Composite content) {
		switch (type) {
		case DYNAMIC: {
			// create the label for the expression field
			Label label = toolkit.createLabel(content, Messages.getString("ChartDataDialog.DataExpressionLabel")); //$NON-NLS-1$
			label.setData(row);
			mEdits.add(label);
			mRowEdits.add(label);

			// create an expression editor controlling the bindings of the data elements, using a layout
			// for a script text field plus script button
			final Composite textComp = toolkit.createComposite(content);
			GridLayout gltc = new GridLayout(2, false);
			gltc.marginWidth = 0;
			gltc.horizontalSpacing = 0;
			textComp.setLayout(gltc);
			textComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			textComp.setData(row);
			// Row content widgets go into mEdits, so row replacement repoints them. They also go
			// into mRowEdits, so a row type change disposes them.
			mEdits.add(textComp);
			mRowEdits.add(textComp);

			// create the text field for editing the expression
			final Text script = toolkit.createText(textComp, ((DynamicDataRow) row).getExpression());
			script.setData(row);
			mEdits.add(script);
			mRowEdits.add(script);
			script.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Each modification replaces the row, so the current row is read back from the widget
			// every time.
			script.addModifyListener(e -> updateRowExpression((DynamicDataRow) script.getData(), script.getText()));

			// create the autocompleter
			new AutoCompleteTextHelper(script.getParent(), script, mFormToolkit, true, false, null, true,
					new DataNodeDialogObjectContentProposalFactory(mNodeContainer, null));

			// create a button for opening the selection dialog and connect it to the text
			final Button button = toolkit.createButton(textComp, "...", SWT.NONE); //$NON-NLS-1$
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Shell shell = script.getShell();
					final DataNodeSelectionDialog dlg = new DataNodeSelectionDialog(shell, mNodeContainer, null, false,
							null);
					dlg.initValue(script.getText());
					if (dlg.open() == Window.OK) {
						// setText fires the modify listener above, so the chosen node also updates
						// the row expression.
						script.setText(dlg.getResult()[0].toString());
					}
				}
			});
			button.setData(row);
			mEdits.add(button);
			mRowEdits.add(button);
			break;
		}
		case STRINGS:
		case NUMBERS: {
			// This component is passed as the data provider, so list edits come back through
			// updateDataRow.
			ListEditor listEditor = new ListEditor(this, toolkit, content, (AbstractStaticDataRow<?>) row);
			mEdits.add(listEditor);
			mRowEdits.add(listEditor);
			listEditor.initEditing();
			listEditor.pack();
			break;
		}
		default:
			break;
		}
	}

	private void changeRowType(FormToolkit toolkit, Composite content, AbstractDataRow data, RowType type) {
		AbstractDataRow modified = null;
		switch (type) {
		case DYNAMIC:
			// Only the name carries over to the new row type. Values, expression and format all
			// start empty.
			modified = new DynamicDataRow(data.getName(), null, null);
			break;
		case STRINGS:
			modified = new StringDataRow(data.getName(), new String[0], null, null);
			break;
		case NUMBERS:
			modified = new NumberDataRow(data.getName(), new Number[0], null, null);
			break;
		default:
			break;
		}

		if (modified != null) {
			// This must run before the loop below. It repoints the old row's widgets to the new
			// row, so the loop finds this row's content widgets by comparing against the new row.
			updateDataRow(data, modified);

			// delete all row data edits
			for (int i = mRowEdits.size() - 1; i >= 0; i--) {
				Widget w = mRowEdits.get(i);
				if (w.getData() == modified) {
					mRowEdits.remove(i);
					mEdits.remove(w);
					w.dispose();
				}
			}
			createRowContentControl(toolkit, type, modified, content);

			// layout the pane up to its tab item.
			content.pack();
			content.getParent().pack();
			content.getParent().getParent().pack();
		}
	}

	private Composite createSectionContent(FormToolkit toolkit, Section section) {
		Composite content = toolkit.createComposite(section);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = mParent.convertHorizontalDLUsToPixels(1);
		layout.marginHeight = mParent.convertVerticalDLUsToPixels(1);
		layout.horizontalSpacing = mParent.convertHorizontalDLUsToPixels(4);
		content.setLayout(layout);

		section.setClient(content);
		return content;
	}

	private Section createSection(FormToolkit toolkit, Composite tabContent) {
		Section section = toolkit.createSection(tabContent, Section.TITLE_BAR | Section.EXPANDED);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		section.setLayoutData(layoutData);
		section.setLayout(new GridLayout());
		return section;
	}

	FormToolkit getFormToolkit() {
		return mFormToolkit;
	}

	/**
	 * Listener that listens for mouse movements above the 'add' tab.
	 */
	private class MouseEventListener implements Listener {
		boolean addActivated = false;
		
		/**
		 * addActivated tracks the current image, so the image is swapped only when the pointer
		 * crosses onto or off the 'add' tab. mNewItemButton must already exist, and updateContents
		 * creates it while building the folder.
		 */
		public void handleEvent(Event event) {
			CTabItem item = mDataSeriesTabs.getItem(new Point(event.x, event.y));
			if (mNewItemButton.equals(item)) {
				if (addActivated == false) {
					mNewItemButton.setImage(getAddImage(true));
					addActivated = true;
				}
			} else {
				if (addActivated == true) {
					mNewItemButton.setImage(getAddImage(false));
					addActivated = false;
				}
			}
		}
	}

	/**
	 * Dummy implementation of the {@link ICellEditorListener} for some easier use of the interface.
	 * 
	 */
	@SuppressWarnings("synthetic-access")
	private static class CellEditorAdapter implements ICellEditorListener {
		public void applyEditorValue() {
			// default implementation does not care about this event
		}

		public void cancelEditor() {
			// default implementation does not care about this event
		}

		public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			// default implementation does not care about this event
		}
	}
}
