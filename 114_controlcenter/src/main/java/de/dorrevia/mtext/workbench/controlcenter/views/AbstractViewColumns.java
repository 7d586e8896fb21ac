package de.dorrevia.mtext.workbench.controlcenter.views;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Base class for the view column definitions.
 */
public abstract class AbstractViewColumns
{
	/**
	 * The ordinals are positions in the Object[] built by initColumnProperties, so reordering
	 * these constants breaks every subclass.
	 */
	public enum TableColumnIndex
	{
		// Order in which data is provided in table column info
		COL_NAME_INDEX,
		COL_IMAGE_INDEX,
		COL_SORTER_INDEX,
		COL_WIDTH_INDEX,
		COL_VISIBLE_INDEX
	}

	/**
	 * Initializing data.
	 */
	public AbstractViewColumns()
	{
		// We initialize the data here everything else is done lazily and hidden
		// behind the getter method
		getColumnProperties();
	}

	/**
	 * Creates the column properties for the view.
	 * 
	 * @return The column properties
	 */
	protected abstract Object[] initColumnProperties();

	/**
	 * Store array of table column info in a structured manner
	 * Order of objects as defined in the enumeration for column
	 * index TableColumnIndex
	 */
	private Object[] mColumnProperties = null;

	private static final String KEY_COLUMN_VERSION = "ColumnVersion"; //$NON-NLS-1$
	private static final String KEY_COLUMN_WIDTHS = "ColumnWidths"; //$NON-NLS-1$
	private static final String KEY_COLUMN_VISIBILITY = "ColumnVisibility"; //$NON-NLS-1$

	/**
	 * Returns the column properties, creating them on first access via
	 * {@link #initColumnProperties()}.
	 * 
	 * @return The appropriate array for this view
	 */
	protected Object[] getColumnProperties()
	{
		if (mColumnProperties == null)
		{
			// This is called from the constructor, before subclass instance fields are set, so
			// implementations should only use static data.
			mColumnProperties = initColumnProperties();
		}

		// The cached arrays are returned as they are, so the setters below change this stored
		// state in place.
		return mColumnProperties;
	}

	/**
	 * The length of one of the field properties is the column count
	 * 
	 * @return The number of columns
	 */
	public int getColumnCount()
	{
		return getColumnNames().length;
	}

	/**
	 * Return the names of all columns
	 * 
	 * @return The names of all columns
	 */
	public String[] getColumnNames()
	{
		String[] columnNames = (String[]) (getColumnProperties()[TableColumnIndex.COL_NAME_INDEX.ordinal()]);
		return columnNames;
	}

	/**
	 * Return the images of all columns
	 * 
	 * @return The images of all columns
	 */
	public Image[] getColumnImages()
	{
		Image[] columnImages = (Image[]) (getColumnProperties()[TableColumnIndex.COL_IMAGE_INDEX.ordinal()]);
		return columnImages;
	}

	/**
	 * Return an array of all column widths.
	 * 
	 * @return The column widths
	 */
	public Integer[] getColumnWidths()
	{
		Integer[] columnWidths = (Integer[]) (getColumnProperties()[TableColumnIndex.COL_WIDTH_INDEX.ordinal()]);
		return columnWidths;
	}

	/**
	 * Return an array of all column sorters.
	 * 
	 * @return The column sorters
	 */
	public ViewerSorter[] getColumnSorters()
	{
		ViewerSorter[] columnSorters = (ViewerSorter[]) (getColumnProperties()[TableColumnIndex.COL_SORTER_INDEX
				.ordinal()]);
		return columnSorters;
	}

	/**
	 * Return an array of all column visibilities.
	 * 
	 * @return The column visibilities
	 */
	public Boolean[] getColumnVisibilities()
	{
		Boolean[] columnVisibilies = (Boolean[]) (getColumnProperties()[TableColumnIndex.COL_VISIBLE_INDEX
				.ordinal()]);
		return columnVisibilies;
	}

	/**
	 * Set one column visibility by index
	 */
	public void setColumnVisible(int index, boolean visible)
	{
		// Index must be within the column count, or the array access throws.
		getColumnVisibilities()[index] = visible;
	}

	/**
	 * Set one column width by index
	 */
	public void setColumnWidth(int index, int width)
	{
		getColumnWidths()[index] = width;
	}

	/**
	 * Get one column sorter by index
	 */
	public ViewerSorter getColumnSorter(int idx)
	{
		return getColumnSorters()[idx];
	}

	/**
	 * Get name of the column configuration section.
	 * 
	 * @return The section name
	 */
	protected String getSectionName()
	{
		// Each subclass gets its own settings section; renaming the class leaves earlier saved
		// settings unread.
		return getClass().getName();
	}

	/**
	 * Save column visibility, width, and other values in Eclipse dialog settings.
	 */
	public void saveSettings()
	{
		IDialogSettings wbDS = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings ds = wbDS.getSection(getSectionName());

		if (ds == null)
			ds = wbDS.addNewSection(getSectionName());

		// The version is stored so loadSettings can skip layouts saved for a different column set.
		ds.put(AbstractViewColumns.KEY_COLUMN_VERSION, getColumnsVersion());

		putArrayToSettings(ds, AbstractViewColumns.KEY_COLUMN_WIDTHS, getColumnWidths());
		putArrayToSettings(ds, AbstractViewColumns.KEY_COLUMN_VISIBILITY, getColumnVisibilities());
	}

	/**
	 * Get the version of the column configuration. This will be incremented when columns are added, removed or
	 * reordered in versions of plugin code.
	 */
	protected int getColumnsVersion()
	{
		// Saved settings are only reloaded when this value matches the stored one.
		return 0; // should be increased when columns are changed
	}

	private void putArrayToSettings(IDialogSettings ds, String key, Object[] array)
	{
		int cnt = array.length;
		String[] values = new String[cnt];

		for (int i = 0; i < cnt; i++)
		{
			// Each value is stored as its string form, for example 350 becomes "350" and true
			// becomes "true".
			values[i] = String.valueOf(array[i]);
		}

		ds.put(key, values);
	}

	/**
	 * Load column visibility, width, and other values from Eclipse dialog settings.
	 */
	public void loadSettings()
	{
		IDialogSettings wbDS = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings ds = wbDS.getSection(getSectionName());

		if (ds != null)
		{
			int ver;

			try
			{
				// A missing or non-numeric entry throws NumberFormatException, so it is read as
				// version 0.
				ver = ds.getInt(AbstractViewColumns.KEY_COLUMN_VERSION);
			}
			catch (NumberFormatException nfe)
			{
				ver = 0;
			}

			// loading settings only works if the version is still the same. column sorter cannot be stored (but this is
			// ok)
			if (ver == getColumnsVersion())
			{
				loadArrayFromSettings(ds, AbstractViewColumns.KEY_COLUMN_WIDTHS, getColumnWidths());
				loadArrayFromSettings(ds, AbstractViewColumns.KEY_COLUMN_VISIBILITY, getColumnVisibilities());
			}
		}
	}

	@SuppressWarnings("boxing")
	private void loadArrayFromSettings(IDialogSettings dialogSettings, String key, Object[] array)
	{
		// Converts by the runtime type of the target array; arrays of other types are left
		// unchanged.
		String[] values = dialogSettings.getArray(key);

		// Only the shared prefix is loaded, so a stored array of a different length neither
		// overflows nor clears the remaining defaults.
		for (int i = 0; i < Math.min(values.length, array.length); i++)
		{
			if (array instanceof Integer[])
				array[i] = Integer.valueOf(values[i]);
			else if (array instanceof Boolean[])
				array[i] = Boolean.valueOf(values[i]);
			else if (array instanceof String[])
				array[i] = values[i];
		}
	}

	/**
	 * Base class for column visibility changing actions
	 */
	abstract class ColumnAction extends Action
	{
		/**
		 * Fixed at creation; the action always refers to this column position.
		 */
		private final int mIndex;

		/**
		 * Create a new column action with text and style
		 * 
		 * @param columnIndex
		 *        Index of the column this action is for
		 * @param text
		 *        Text of the action
		 * @param style
		 *        Style of the action
		 */
		public ColumnAction(int columnIndex, String text, int style)
		{
			super(text, style);
			this.mIndex = columnIndex;
		}

		/**
		 * Create a new column action with text and image
		 * 
		 * @param columnIndex
		 *        Index of the column this action is for
		 * @param text
		 *        Text of the action
		 * @param image
		 *        Image of the action
		 */
		public ColumnAction(int columnIndex, String text, ImageDescriptor image)
		{
			super(text, image);
			this.mIndex = columnIndex;
		}

		/**
		 * Create a new column action with text
		 * 
		 * @param columnIndex
		 *        Index of the column this action is for
		 * @param text
		 *        Text of the action
		 */
		public ColumnAction(int columnIndex, String text)
		{
			super(text);
			this.mIndex = columnIndex;
		}

		/**
		 * Create a new column action
		 * 
		 * @param columnIndex
		 *        Index of the column this action is for
		 */
		public ColumnAction(int columnIndex)
		{
			this.mIndex = columnIndex;
		}

		/**
		 * Gets the index of the column this action is for
		 * 
		 * @return The column index
		 */
		protected int getColumnIndex()
		{
			return this.mIndex;
		}
	}
}
