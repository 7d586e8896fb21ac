/*
 * Lets the user edit a note separator in a dialog. The left side holds four distance fields, a
 * line width spinner and a colour selector; the right side holds a one-column table of line style
 * previews. Each style row shows an image drawn with the current line width and colour, and a
 * change to either rebuilds all images and refreshes the table. computeResult combines the chosen
 * style, width and colour with the distance fields into a new NoteSeparator, which becomes the
 * single dialog result read by getNoteSeparator.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.model.NoteSeparator;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.MTextColorSelector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Property value editor for note separators.
 */
public class NoteSeparatorDialog extends SelectionStatusDialog {

	/**
	 * Input separator; read for the initial values and, while the spinner is untouched, for the
	 * line width.
	 */
	private NoteSeparator mSeparator;
	private UnitValueCellEditor mLeftEdit;
	private UnitValueCellEditor mWidthEdit;
	private UnitValueCellEditor mSpaceBeforeEdit;
	private UnitValueCellEditor mSpaceAfterEdit;
	private Spinner mLineWidthSpinner;
	// line width chosen in the spinner, null until the spinner is changed
	private Integer mResultLineWidth = null;

	/**
	 * Display used to create images; filled from the workbench on first use if still null.
	 */
	private Device mDevice;
	// true on Windows with os.version 6.0 or newer
	private boolean mRunningVistaAndNewer;

	/**
	 * createStyleSelector replaces this with the input's style, which may be null; after that only
	 * a table selection changes it.
	 */
	private BorderType mSelectedStyle = BorderType.SIMPLE;
	private TableViewer mStyleViewer;
	// fixed list of line styles
	// order in this list will define the order in Table
	private List<BorderType> mLineStyles;
	// image for the line of each style
	private Map<BorderType, Image> mStyleImages;

	private MTextColorSelector mColorSelector;
	/**
	 * Starts as the input's colour and follows the colour selector; passed unchanged into the
	 * result.
	 */
	private Color mResultColor;

	/**
	 * Constructor.
	 *
	 * @param parentShell parent shell
	 * @param input note separator to be edited
	 */
	protected NoteSeparatorDialog(Shell parentShell, NoteSeparator input) {
		super(parentShell);
		setTitle(Messages.getString("NoteSeparatorDialog.title"));

		mDevice = parentShell.getDisplay();
		mSeparator = input;

		try {
			// Worked example: os.version 6.1 parses to 6.1, which is at least 6, so the flag is
			// set; 5.1 leaves it at its default false, as does any text Float cannot parse.
			if ((System.getProperty("os.name").contains("Windows"))) {
				if (Float.parseFloat(System.getProperty("os.version")) >= 6)
					mRunningVistaAndNewer = true;
			} else {
				mRunningVistaAndNewer = false;
			}
		} catch (NumberFormatException e) {
			mRunningVistaAndNewer = false;
		}

		//when adding a new line style, add it here
		mLineStyles = Arrays.asList(new BorderType[] {
			BorderType.NONE,
			BorderType.SIMPLE,
			BorderType.LINES,
			BorderType.DOTTED,
			BorderType.DOUBLE_LINE
		});
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create a composite with standard margins and spacing
		Composite result = (Composite) super.createDialogArea(parent);
		// The superclass area uses a GridLayout, so the cast holds; two columns put the field
		// block beside the style table.
		GridLayout layout = (GridLayout) result.getLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 30;

		Composite leftComp = new Composite(result, SWT.NONE);
		leftComp.setLayout(new GridLayout());
		GridLayout layoutLeft = (GridLayout) leftComp.getLayout();
		layoutLeft.numColumns = 2;
		leftComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite rightComp = new Composite(result, SWT.NONE);
		rightComp.setLayout(new GridLayout());
		rightComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The colour selector must exist before the style selector, because building the style
		// images reads its colour; swapping these calls would fail there.
		createLeftEdit(leftComp);
		createWidthEdit(leftComp);
		createSpaceBeforeEdit(leftComp);
		createSpaceAfterEdit(leftComp);
		createLineWidthEdit(leftComp);
		createColorSelector(leftComp);
		createStyleSelector(rightComp);

		return result;
	}

	private void createLeftEdit(Composite parent) {
		// A missing value in the input is shown as 0 internal units; the other three distance
		// fields follow the same rule.
		mLeftEdit = createUnitEdit(
				parent, Messages.getString("NoteSeparatorDialog.leftLabel"),
				new UnitValue((mSeparator.getLeft() != null) ? mSeparator.getLeft()
						: 0, UnitValue.INTERNAL));
	}

	private void createWidthEdit(Composite parent) {
		mWidthEdit = createUnitEdit(parent,	Messages.getString("NoteSeparatorDialog.widthLabel"),
				new UnitValue((mSeparator.getWidth() != null) ? mSeparator.getWidth() : 0, UnitValue.INTERNAL));
	}

	private void createSpaceBeforeEdit(Composite parent) {
		mSpaceBeforeEdit = createUnitEdit(parent, Messages.getString("NoteSeparatorDialog.spaceBeforeLabel"),
				new UnitValue((mSeparator.getSpaceBefore() != null) ? mSeparator.getSpaceBefore() : 0,
						UnitValue.INTERNAL));
	}

	private void createSpaceAfterEdit(Composite parent) {
		mSpaceAfterEdit = createUnitEdit(parent, Messages.getString("NoteSeparatorDialog.spaceAfterLabel"),
				new UnitValue((mSeparator.getSpaceAfter() != null) ? mSeparator.getSpaceAfter() : 0,
						UnitValue.INTERNAL));
	}

	private void createLineWidthEdit(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(Messages.getString("NoteSeparatorDialog.lineWidth"));

		mLineWidthSpinner = new Spinner(parent, SWT.BORDER);
		// A missing width is shown as 1; the listener is attached after setValues, so
		// mResultLineWidth stays null until the spinner is changed.
		int width = (mSeparator.getLineWidth() != null) ? mSeparator.getLineWidth() : 1;
		// set [width, 0, 6, 0, 1, 2]: selected value, min, max, digits, increment, page increment
		mLineWidthSpinner.setValues(width, 0, 6, 0, 1, 2);
		mLineWidthSpinner.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Any spinner change, even one back to the input's width, makes the spinner value
				// take precedence in getLineWidth.
				mResultLineWidth = mLineWidthSpinner.getSelection();
				reloadImages();
				refreshViewer();
			}
		});
	}

	protected void createStyleSelector(Composite comp) {
		new Label(comp, SWT.NONE).setText(Messages.getString("NoteSeparatorDialog.style"));
		int style = 67600;
		Table table = new Table(comp, style);
		table.setLinesVisible(true);
		GridData ld = new GridData();
		ld.horizontalIndent = 0;
		table.setLayoutData(ld);
		// A null input style leaves no row chosen and goes into the result as null unless the user
		// picks a row.
		BorderType type = mSeparator.getStyle();
		if (type == null) {
			mSelectedStyle = null;
		} else {
			mSelectedStyle = type;
		}
		table.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem item = (TableItem) e.item;
				// The row data is the BorderType element the TableViewer stored on the item.
				mSelectedStyle = (BorderType) item.getData();
				//repaint Viewer to clear selection on other styles
				refreshViewer();
			}
		});
		// Create table column
		TableColumn column = new TableColumn(table, SWT.CENTER);
		column.setWidth(150);

		// Create table viewer
		mStyleViewer = new TableViewer(table);
		// Set content provider
		mStyleViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Only a BorderType array is accepted; any other input gives an empty table.
				if (inputElement instanceof BorderType[]) {
					return (BorderType[]) inputElement;
				} else {
					return new BorderType[0];
				}
			}

			@Override
			public void dispose() {
				// Nothing to dispose
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Nothing to do
			}
		});
		// Set label provider
		mStyleViewer.setLabelProvider(new StylesTableLabelProvider());
		// Set the input
		loadImages();
		// Images are built before the input is set so the label provider can find them; the dialog
		// owns them and frees them with the table.
		table.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				disposeImages();
			}
		});
		// The array order follows mLineStyles, which fixes the row order.
		mStyleViewer.setInput(mLineStyles.toArray(new BorderType[mLineStyles.size()]));
	}

	private UnitValueCellEditor createUnitEdit(Composite parent, String caption, UnitValue value) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(caption);
		// deactivate is emptied and the control gets the list background, so the cell editor
		// serves as a permanent field of the dialog.
		UnitValueCellEditor result = new UnitValueCellEditor(parent, SWT.BORDER) {
			@Override
			public void deactivate() {
				//nothing to do
			}

			@Override
			protected Control createControl(Composite parentControl) {
				Control ctrl = super.createControl(parentControl);
				ctrl.setBackground(ctrl.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
				return ctrl;
			}
		};
		result.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		result.setValue(value);
		return result;
	}

	/**
	 * Computes the result from the values of the Edits.
	 */
	protected void computeResult() {
		// Each field is converted to internal units and narrowed to int by a cast; the line width
		// comes from getLineWidth and is null when neither spinner nor input supplied one.
		UnitValue left = (UnitValue) mLeftEdit.getValue();
		UnitValue width = (UnitValue) mWidthEdit.getValue();
		UnitValue spaceBefore = (UnitValue) mSpaceBeforeEdit.getValue();
		UnitValue spaceAfter = (UnitValue) mSpaceAfterEdit.getValue();

		//set NoteSeparator
		NoteSeparator noteSeparator = new NoteSeparator(mSelectedStyle,
				(int) left.getValue(UnitValue.INTERNAL),
				(int) width.getValue(UnitValue.INTERNAL),
				(int) spaceBefore.getValue(UnitValue.INTERNAL),
				(int) spaceAfter.getValue(UnitValue.INTERNAL),
				getLineWidth(), mResultColor);

		// Replaces the dialog result with this one separator, which getNoteSeparator returns.
		setResult(Collections.singletonList(noteSeparator));
	}

	private void refreshViewer() {
		// Null until createStyleSelector has run.
		if (mStyleViewer != null) {
			mStyleViewer.refresh();
		}
	}

	private Image getLineImage(BorderType style) {
		if (mDevice == null) {
			// Fallback for the case where no display was taken from the parent shell.
			mDevice = PlatformUI.getWorkbench().getDisplay();
		}

		// Every preview is 142 by 30 pixels; NONE stays a blank image.
		Image img = new Image(mDevice, 142, 30);

		if (BorderType.NONE.getId() != style.getId()) {
			GC gc = new GC(img);
			org.eclipse.swt.graphics.Color fgColor = null;
			try {
				gc.setLineStyle(getSWTLineStyle(style));
				Integer lineWidthValue = getLineWidth();
				// Only null falls back to 1 here; a spinner value of 0 is passed to the GC as it
				// is.
				int lineWidth = lineWidthValue == null ? 1 : lineWidthValue; //default width 1pt
				gc.setLineWidth(lineWidth);
				RGB rgb = mColorSelector.getColorValue();
				// Without a selected colour the GC keeps its default foreground.
				if (rgb != null) {
					fgColor = new org.eclipse.swt.graphics.Color(mDevice, rgb);
					gc.setForeground(fgColor);
				}

				Rectangle area = img.getBounds();
				final int height = area.height;
				final int width = area.width;
				//paint line through center of the image
				gc.drawLine(2, (height/2), width, (height/2));
				// Worked example: a height of 30 puts the first line at y 15; with line width 2
				// the second line lies at y 19.
				if(BorderType.DOUBLE_LINE.getId() == style.getId()){
					//second line is offset by twice the line width
					gc.drawLine(2, (height/2) + 2 * lineWidth,
							width, (height/2) + 2 * lineWidth);
				}
			} finally {
				// The colour and the GC are freed in finally, since each holds a native resource
				// even when drawing fails.
				if(fgColor != null){
					fgColor.dispose();
				}
				gc.dispose();
			}
		}
		return img;
	}

	/**
	 * Creates the line image on a transparent white background; used on Windows 6.0 and newer.
	 */
	private Image getLineImageTransparent(BorderType style) {
		if (mDevice == null) {
			mDevice = PlatformUI.getWorkbench().getDisplay();
		}

		Image img = new Image(mDevice, 142, 30);

		// make white the transparent color of the background
		ImageData data = img.getImageData();
		// The image data of a blank image is copied and the image freed; a new image is then made
		// from that data with white as the transparent pixel.
		img.dispose();
		int pixel = data.palette.getPixel(new RGB(255, 255, 255));
		data.transparentPixel = pixel;
		img = new Image(mDevice, data);

		if (BorderType.NONE.getId() != style.getId()) {
			GC gc = new GC(img);
			org.eclipse.swt.graphics.Color color = null;
			try {
				Rectangle area = img.getBounds();

				gc.setLineStyle(getSWTLineStyle(style));
				Integer lineWidth = getLineWidth();
				// Here both null and 0 become 1, so a zero width still draws a visible preview.
				if (lineWidth == null || lineWidth == 0) {
					lineWidth = 1; // default width 1pt
				}
				gc.setLineWidth(lineWidth);
				RGB rgb = mColorSelector.getColorValue();
				if (rgb != null) {
					color = new org.eclipse.swt.graphics.Color(mDevice, rgb);
					gc.setForeground(color);
				}

				final int height = area.height;
				final int width = area.width;
				// paint line through center of the image
				gc.drawLine(0, (height / 2), width, (height / 2));
				// second line is offset by twice the line width
				if (BorderType.DOUBLE_LINE.getId() == style.getId()) {
					gc.drawLine(0, (height / 2) + 2 * lineWidth,
							width, (height / 2) + 2 * lineWidth);
				}
			} finally {
				if (color != null) {
					color.dispose();
				}
				gc.dispose();
			}
		}
		return img;
	}

	private int getSWTLineStyle(BorderType style) {
		// Maps style ids to SWT line styles; id 0 and any id not listed yield 0, and ids 1 and 5
		// both draw solid.
		switch (style.getId()) {
			case 0:
				return 0;
			case 1:
				return SWT.LINE_SOLID;
			case 2:
				return SWT.LINE_DASH;
			case 3:
				return SWT.LINE_DOT;
			case 5:
				return SWT.LINE_SOLID;
			default:
				return 0;
		}
	}

	private void loadImages() {
		if (mLineStyles != null) {
			mStyleImages = new HashMap<BorderType, Image>(mLineStyles.size());
			// The flag picks one image variant for all styles; the map is built anew, so old
			// images must be disposed first.
			if (mRunningVistaAndNewer) {
				for (int i = 0; i < mLineStyles.size(); ++i) {
					mStyleImages.put(mLineStyles.get(i), getLineImageTransparent(mLineStyles.get(i)));
				}
			} else {
				for (int i = 0; i < mLineStyles.size(); ++i) {
					mStyleImages.put(mLineStyles.get(i), getLineImage(mLineStyles.get(i)));
				}
			}
		}
	}

	protected void disposeImages() {
		if (mStyleImages != null) {
			// Entries stay in the map after disposal; reloadImages replaces the map right
			// afterwards.
			for (Image img : mStyleImages.values()) {
				if (img != null) {
					img.dispose();
				}
			}
		}
	}

	/**
	 * Disposes old images, loads new ones.
	 */
	private void reloadImages() {
		// Old images are freed before new ones replace them in a fresh map.
		disposeImages();
		loadImages();
	}

	private class StylesTableLabelProvider implements ILabelProvider {

		@Override
		public Image getImage(Object element) {
			if (element instanceof BorderType) {
				// Reads from the current map, so a refresh after reloadImages shows the new
				// previews.
				return mStyleImages.get(element);
			} else {
				return null;
			}
		}

		@Override
		public String getText(Object element) {
			// Rows carry only an image, no text.
			return null;
		}

		@Override
		public void addListener(ILabelProviderListener listener) {
			//nothing to do
		}

		@Override
		public void dispose() {
			//nothing to do
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			//nothing to do
		}
	}

	/**
	 * Gets the line width of the note separator: the mResultLineWidth if one has value,
	 * otherwise gets it from the separator value.
	 *
	 * @return the line width
	 */
	private Integer getLineWidth() {
		// Once the spinner has fired, its value wins even when it equals the input's.
		if(mResultLineWidth != null) {
			return mResultLineWidth;
		} else {
			return mSeparator.getLineWidth();
		}
	}

	/**
	 * Initializer of the color selector.
	 */
	private void createColorSelector(Composite comp) {
		new Label(comp, SWT.NONE).setText(Messages.getString("NoteSeparatorDialog.color"));
		mColorSelector = new MTextColorSelector(comp);

		Color currentColor = mSeparator.getColor();
		// Kept apart from the selector, so computeResult still has the input's colour when the
		// selector is never touched.
		mResultColor = mSeparator.getColor();
		mColorSelector.setMTextColor(currentColor);

		mColorSelector.addListener(new IPropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				Color newColor = (Color) event.getNewValue();
				Color oldColor = (Color) event.getOldValue();
				// Only a real change updates the result colour and rebuilds the previews.
				if (!newColor.equals(oldColor)) {
					mResultColor = newColor;
					reloadImages();//create line images with new color
					refreshViewer();//refresh to use new line images
				}
			}
		});
	}

	void setNoteSeparator(NoteSeparator noteSeparator) {
		// Lets a caller set the result directly without going through computeResult.
		setResult(Collections.singletonList(noteSeparator));
	}

	/**
	 * Gets the result: The current note separator.
	 *
	 * @return note separator
	 */
	NoteSeparator getNoteSeparator() {
		// Returns the first element of the result list, which both setters in this class fill with
		// one separator.
		return (NoteSeparator) getFirstResult();
	}
}
