package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.language.LocaleLabels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This class is the base for node editors which must store and edit multiple
 * values - each of this values is stored as a string value separated by
 * semicolons. The editor consists of a multi-selection list with an add button
 * and a remove button for the selected values. The editor returns the values
 * as strings separated by semicolons.
 */
public abstract class MultiValueListNodeEditor extends BaseNodeEditor {
	/**
	 * Value delimiter string for interchanging the values that represent the
	 * list.
	 */
	private final static String VALUES_DELIMITER = ";";

	/**
	 * Directly maitaines the values at the changed set and updates the viewer
	 */
	private Set<Object> mInputValues = new TreeSet<Object>(getValuesComparator());

	private Composite mListComposite;

	/**
	 * Viewer for the list to maintain added or to be removed values and to
	 * enable/disable the remove button on the value which is selected within
	 * the 'Selected Values' list
	 */
	private TableViewer mValuesViewer;

	private Button mButtonAdd, mButtonRemove;

	/**
	 * By default we return null so that the natural ordering of the values is
	 * used. Subclasses can override this method and return a comparator.
	 * 
	 * @return the values comparator or null.
	 */
	protected Comparator<? super Object> getValuesComparator() {
		return null;
	}

	/**
	 * User implementations must provide the values of the provided data object
	 * during instance creation
	 * 
	 * @return the values of this list node editor
	 */
	public abstract Set<Object> getValues();

	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getNumberOfControls()
	 */
	@Override
	public int getNumberOfControls() {
		return 3;
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getValue()
	 */
	@Override
	protected String getValue() {
		return getValuesString(mInputValues);
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#setControlValue(java.lang.String,
	 *      boolean)
	 */
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		// only if a control exists we can show a new value:
		if (mListComposite != null) {
			// Listeners are switched back on in the finally block, whether or not they were
			// switched off here.
			if (disableFireListener) {
				disableFireChangeValue();
			}
			try {
				if (newValue == null) {
					newValue = "";
				}
				// The current set is cleared and then filled with the parsed values. Equal
				// entries are kept only once.
				Collection collection = convertValues(newValue);
				mInputValues.clear();
				mInputValues.addAll(collection);
				mValuesViewer.setInput(mInputValues);
			} finally {
				enableFireChangeValue();
			}
		}
	}

	/**
	 * Turn the passed simple delimited represenation of the values into a
	 * collection. Subclasses can override this to influence this method's
	 * default behavior.
	 * 
	 * @param valuesString
	 *            the delimited values.
	 * @return the collection of converted values using 'getValueFromString' to
	 *         convert the single entries of the string.
	 */
	protected Collection convertValues(String valuesString) {
		Collection collection = new ArrayList();
		// convert the value with delimiters into a collection with the
		// entries as values in the set.
		List<String> values = StringUtilities.tokenizeStrings(valuesString, VALUES_DELIMITER);
		for (String value : values) {
			collection.add(getValueFromString(value));
		}
		return collection;
	}

	/**
	 * Convert a singled valued string representation into an object.
	 * <p>
	 * Return by default the given string itself.
	 * 
	 * @param text
	 *            the text to convert to an object value.
	 * @return the object that is represented by the given String: subclasses
	 *         can return here other objects.
	 */
	protected Object getValueFromString(String text) {
		return text;
	}

	/**
	 * Get the values as string.
	 * 
	 * @return the string representation of the stores values.
	 */
	private String getValuesString(Collection values) {
		// Joins the values in set order. Example: {"a", "b"} gives "a;b", and an empty set gives
		// "". A value whose text contains ";" would be split into several values when read back by
		// convertValues.
		StringBuilder sb = new StringBuilder();
		for (Object o : values) {
			if (sb.length() > 0) {
				sb.append(VALUES_DELIMITER);
			}
			sb.append(o.toString());
		}
		return sb.toString();
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getBaseControl()
	 */
	@Override
	protected Control getBaseControl() {
		return mListComposite;
	}

	/**
	 * 
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#doFillIntoGrid(org.eclipse.swt.widgets.Composite,
	 *      org.eclipse.ui.forms.widgets.FormToolkit, int)
	 */
	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		int cols = super.doFillIntoGrid(parent, toolkit, numColumns);
		this.createListComposite(parent, toolkit, cols);
		// The list composite takes one column more than super used.
		return cols + 1;
	}

	/**
	 * Create the list composite for showing the selected values.
	 */
	private Composite createListComposite(Composite parent, FormToolkit toolkit, int numColumns) {
		// The composite is built only once. A later call must pass the same parent, so that one
		// composite never appears in two places on the form.
		if (mListComposite == null) {
			// Set a 2-column composite for the values and buttons
			if (toolkit != null) {
				mListComposite = toolkit.createComposite(parent, SWT.NONE);
			} else {
				mListComposite = new Composite(parent, SWT.NONE);
			}
			GridLayout gl = new GridLayout();
			gl.numColumns = 2;
			gl.marginWidth = 0;
			mListComposite.setLayout(gl);
			// Create the list for the added and selected values
			mValuesViewer = new TableViewer(mListComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			mValuesViewer.setContentProvider(getContentProvider());
			mValuesViewer.setLabelProvider(getLabelProvider());
			mValuesViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// Remove is only possible while at least one entry is selected. It also starts
					// disabled because the list starts with no selection.
					if (mValuesViewer.getSelection().isEmpty()) {
						mButtonRemove.setEnabled(false);
					} else {
						mButtonRemove.setEnabled(true);
					}
				}
			});
			Composite buttonsComposite = null;
			if (toolkit != null) {
				buttonsComposite = toolkit.createComposite(mListComposite, SWT.NONE);
			} else {
				buttonsComposite = new Composite(mListComposite, SWT.NONE);
			}
			// use a non-2-column layout here because the
			// buttons must be vertically aligned:
			gl = new GridLayout();
			gl.numColumns = 1;
			buttonsComposite.setLayout(gl);
			if (toolkit != null) {
				mButtonAdd = toolkit.createButton(buttonsComposite, null, SWT.PUSH);
				mButtonRemove = toolkit.createButton(buttonsComposite, null, SWT.PUSH);
			} else {
				mButtonAdd = new Button(buttonsComposite, SWT.PUSH);
				mButtonRemove = new Button(buttonsComposite, SWT.PUSH);
			}
			mButtonAdd.setText(LocaleLabels.getString("buttonLabel.Add"));
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			mButtonAdd.setLayoutData(gd);
			mButtonRemove.setText(LocaleLabels.getString("buttonLabel.Remove"));
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			mButtonRemove.setLayoutData(gd);
			mButtonRemove.setEnabled(false);
			// add listener for add
			mButtonAdd.addSelectionListener(createButtonAddSelectionListener(parent));
			// add listener for remove
			mButtonRemove.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					IStructuredSelection selection = (IStructuredSelection) mValuesViewer.getSelection();
					// remove the selected objects
					mInputValues.removeAll(selection.toList());
					// now update the viewer because it is not obliged to
					// do so:
					mValuesViewer.refresh();
					// directly inform about change:
					changeValue(getValuesString(mInputValues));
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			if (toolkit != null) {
				toolkit.adapt(mListComposite, true, true);
			}
			// now set layout for table: give that control the expansion
			// power so that it fills up the gained space:
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			mValuesViewer.getControl().setLayoutData(gd);
			mListComposite.setLayoutData(createGridData(numColumns));
		} else {
			// check if parent hasn't changed - composite should not be part
			// of two elements on the form UI:
			checkParent(mListComposite, parent);
		}
		return mListComposite;
	}

	/**
	 * Creates the grid data according to the number of columns with a fixed
	 * height hint.
	 * 
	 * @param numColumns
	 *            the number of columns of the target layout.
	 */
	@Override
	protected GridData createGridData(int numColumns) {
		GridData gd = super.createGridData(numColumns);
		// A fixed 100 pixel height hint keeps the table from growing with its number of entries.
		gd.heightHint = 100;
		return gd;
	}

	/**
	 * Content provider for the viewer. By default we use the array content
	 * provider but subclasses can for instance introduce a content provider
	 * that does a sorting.
	 * 
	 * @return the array content provider.
	 */
	public IStructuredContentProvider getContentProvider() {
		return new ArrayContentProvider();
	}

	/**
	 * Gets the label provider for the viewer.
	 * 
	 * @return a label provider that shows the string representation of the
	 *         values without images.
	 */
	public ILabelProvider getLabelProvider() {
		return new ILabelProvider() {
			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getText(Object element) {
				return element.toString();
			}

			@Override
			public Image getImage(Object element) {
				return null;
			}
		};
	}

	/**
	 * Create the selection listener for the 'add' button.
	 * <p>
	 * Subclasses have to create the selection listener to be notified when the
	 * 'add' button is pressed.
	 */
	protected abstract SelectionListener createButtonAddSelectionListener(Composite parent);

	/**
	 * Get the input values of the viewer model.
	 * 
	 * @return the set with the input values to be displayed by the viewer.
	 */
	protected Set<Object> getInputValues() {
		// This returns the live set. Changes made through it fire no value change until
		// setInputValues or changeValue is called.
		return mInputValues;
	}

	/**
	 * Set the input values of the viewer model. The set is exchanged and a
	 * refresh of the viewer is forced. A change of value is fired afterwards.
	 * If this method is not used the value of this editor would not be changed.
	 * 
	 * @param inputValues
	 *            the input values for the viewer.
	 */
	protected void setInputValues(Set<Object> inputValues) {
		// The viewer must already exist, so this is only valid after doFillIntoGrid has run.
		mInputValues = inputValues;
		mValuesViewer.setInput(mInputValues);
		changeValue(getValuesString(mInputValues));
	}
}
