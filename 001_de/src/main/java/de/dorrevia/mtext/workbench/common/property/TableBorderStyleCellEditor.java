/*
 * Lets a property cell pick a table border style through a modal dialog, and stores the dialog's
 * result as the cell's new value. The dialog places the controls of
 * BorderLinePropertyEditorContents beside five toggle buttons, one per style, and a 140-pixel
 * preview canvas. Pressing a button redraws a transparent overlay image on top of a dotted base
 * image and records the button's index. getResult turns that index back into a style name and
 * hands it to the line editor, whose result is returned as the TableBorderStyle.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TableBorderStyleCellEditor extends DeletableDialogCellEditor
{
	public TableBorderStyleCellEditor()
	{
		super();
	}

	public TableBorderStyleCellEditor(final Composite parent)
	{
		super(parent);
	}

	public TableBorderStyleCellEditor(final Composite parent, final int style)
	{
		super(parent,style);
	}

	/**
	 * On OK the chosen style is stored with setValue right here; the method returns null whether
	 * the dialog was confirmed or cancelled.
	 */
	@Override
	protected Object openDialogBox(final Control cellEditorWindow)
	{
		final TableBorderStyleDialog dialog = new TableBorderStyleDialog(cellEditorWindow.getShell());
		if (dialog.open() == Window.OK)
			setValue(dialog.getResult());
		return null;
	}

	/**
	 * Inner, non-static class, so its constructor can read the editor's current value through
	 * getValue.
	 */
	private class TableBorderStyleDialog extends Dialog
	{
		/**
		 * Edits the line settings; built from the input's top and left borders and asked at the
		 * end to build the result.
		 */
		BorderLinePropertyEditorContents lineContent;

		/**
		 * Style names in button order: a name's index here equals its constant below and its slot
		 * in mButtons, so parseStyle and getResult convert between names and buttons by position;
		 * a new style must change all three together.
		 */
		private final List<String> mStyles = new ArrayList<String>(5);
		private final int EMPTY = 0;
		private final int BOX = 1;
		private final int VERTICAL = 2;
		private final int HORIZONTAL = 3;
		private final int SIMPLE = 4;

		private Canvas canvas;
		private final int iconSize = 18;
		private final int iconDrawInset = 1;
		private final int mPreviewSize = 140;
		private final int mPreviewBorder = 10;
		/**
		 * With size 140 and border 10 this is 130, so the preview frame spans pixels 10 to 130 and
		 * the middle lines lie at (10 + 130) / 2 = 70.
		 */
		private final int mPreviewEnd = mPreviewSize - mPreviewBorder;
		/**
		 * Dotted guide lines, drawn once in createPreviewBackground and painted under the overlay
		 * on every repaint.
		 */
		private Image mBaseImage;
		/**
		 * 1-bit image whose white pixels are transparent; each button press redraws the border
		 * lines on it.
		 */
		private Image mOverlayImage;

		private TableBorderStyle mInput;
		private Button[] mButtons = new Button[5];
		/**
		 * Index into mButtons and mStyles of the current style; starts at 0, the empty style, and
		 * changes only when a button becomes selected.
		 */
		private int mSelectedButton;

		public TableBorderStyleDialog(final Shell parent)
		{
			super(parent);

			// A missing value falls back to the empty style, so mInput is not null once the
			// constructor has run.
			mInput = (TableBorderStyle)getValue();
			if (mInput == null)
				mInput = TableBorderStyle.forName("empty");

			final TableCellBorders borders = mInput.getBorders();
			// The last argument is true for any style whose name starts with horizontal.
			lineContent = new BorderLinePropertyEditorContents(parent.getDisplay(),borders.getTop(),
                  borders.getLeft(), mInput.getName().startsWith("horizontal"));

			mStyles.add("empty");
			mStyles.add("box");
			mStyles.add("vertical");
			mStyles.add("horizontal");
			mStyles.add("simple");
		}

		@Override
		public void create()
		{
         super.create();
         getShell().setText(Messages.getString("TableBorderStyleDialog.dialog_title")); //$NON-NLS-1$
		}

		@Override
		protected Control createDialogArea(final Composite parent)
		{
			final Composite mainComp = new Composite(parent,SWT.NONE);
			// lineContent adds its controls to this grid first, then rightComp, which holds the
			// label, buttons and preview, follows in the same grid.
			mainComp.setLayout(new GridLayout(3,false));
			mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));

			lineContent.createEditorComposite(mainComp);

			final Composite rightComp = new Composite(mainComp,SWT.NONE);
			rightComp.setLayout(new GridLayout());
			rightComp.setLayoutData(new GridData(GridData.FILL_BOTH));

			createLabel(rightComp);
			final Composite buttonComp = new Composite(rightComp,SWT.NONE);
			buttonComp.setLayout(new GridLayout(5,false));
			buttonComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
			final Composite previewComp = new Composite(rightComp,SWT.NONE);
			previewComp.setLayout(new GridLayout());
			previewComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

			createButtons(buttonComp);
			createPreview(previewComp);

			// Runs after createButtons and createPreview because the event it fires draws on
			// mOverlayImage and redraws canvas; setSelection alone sends no event, so
			// notifyListeners is what paints the first preview and sets mSelectedButton.
			if (null != mInput){
				final String name = mInput.getName();
				final int style = parseStyle(name);
				mButtons[style].setSelection(true);
				mButtons[style].notifyListeners(SWT.Selection,null);
			}
			return parent;
		}

		/**
		 * Cuts the name at the first '(' and looks up the rest in mStyles, e.g. "box(...)" gives
		 * "box" and index 1; a name without '(' is looked up whole, and an unknown name yields -1.
		 */
		private int parseStyle(final String name)
		{
			int nameEnd = name.indexOf('(');
			final String fixedName = nameEnd >= 0 ? name.substring(0,nameEnd) : name;
			return mStyles.indexOf(fixedName);
		}

		private void createLabel(final Composite parent)
		{
			new Label(parent,SWT.NONE).setText(Messages.getString("TableBorderStyleDialog.border_type")); //$NON-NLS-1$
		}

		private void createButtons(final Composite comp)
		{
			for (int i = 0; i < mButtons.length; i++) {
				final Button button = new Button(comp,SWT.TOGGLE);
				final int type = i;
				button.setImage(getIcon(i));
				button.addSelectionListener(new SelectionListener() {
					public void widgetDefaultSelected(final SelectionEvent e){
					}
					// Runs on every click, whether the click pressed or released the toggle.
					public void widgetSelected(final SelectionEvent e) {
						final Display display = getShell().getDisplay();
						final GC gc = new GC(mOverlayImage);
						try {
							// Width 3 for both passes, so the white pass covers the black lines
							// drawn earlier at the same width.
							gc.setLineWidth(3);
							gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
							// Clears the overlay by drawing the SIMPLE pattern, frame plus both
							// middle lines, in white, the transparent colour.
							drawBorder(gc,SIMPLE);
							// A click that released the toggle leaves the overlay blank and keeps
							// the old mSelectedButton. Otherwise the style is drawn in black;
							// EMPTY has no case in drawBorder, so its preview stays blank.
							if (button.getSelection()) {
								gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
								drawBorder(gc,type);
								// Switching styles releases the previously pressed toggle and
								// records the new index.
								if (mSelectedButton != type) {
									mButtons[mSelectedButton].setSelection(false);
									mSelectedButton = type;
								}
							}
						} finally {
							gc.dispose();
						}
						// Repaints base and overlay through the paint listener in createPreview.
						canvas.redraw();
					}
				});
				// Each icon is made by getIcon for this button alone, so it is disposed along with
				// the button; close does not touch the icons.
				button.addDisposeListener(new DisposeListener(){
					public void widgetDisposed(final DisposeEvent e){
						final Image image = button.getImage();
						if (null != image)
							image.dispose();
					}
				});

				mButtons[i] = button;
			}
		}

		private void createPreview(final Composite comp)
		{
			this.mBaseImage = createPreviewBackground();
			this.mOverlayImage = getOverlayImage();

			canvas = new Canvas(comp,SWT.NO_REDRAW_RESIZE);
			canvas.setLayoutData(new GridData(mPreviewSize,mPreviewSize));
			// Base first, overlay on top; white overlay pixels are transparent, so the dotted
			// guides show wherever no black line is drawn.
			canvas.addPaintListener(new PaintListener(){
				public void paintControl(final PaintEvent e)
				{
				   e.gc.drawImage(mBaseImage,0,0);
				   e.gc.drawImage(mOverlayImage,0,0);
				}
			});
		}

		/**
		 * Uses the GC's current colour and width. BOX draws the rectangle at 10,10 with side 120;
		 * VERTICAL and HORIZONTAL draw the outer pair plus the middle line at 70; SIMPLE draws the
		 * rectangle and both middle lines; any other type draws nothing.
		 */
		private void drawBorder(final GC gc, final int type)
		{
			switch (type) {
				case BOX:
					gc.drawRectangle(mPreviewBorder,mPreviewBorder,mPreviewEnd - mPreviewBorder,mPreviewEnd
                  - mPreviewBorder);
				break;
				case VERTICAL:
					drawLeft(gc);
					drawRight(gc);
					drawVerticalMiddle(gc);
				break;
				case HORIZONTAL:
					drawTop(gc);
					drawBottom(gc);
					drawHorizontalMiddle(gc);
				break;
				case SIMPLE:
					gc.drawRectangle(mPreviewBorder,mPreviewBorder,mPreviewEnd - mPreviewBorder,mPreviewEnd
                  - mPreviewBorder);
					drawHorizontalMiddle(gc);
					drawVerticalMiddle(gc);
				break;
			}
		}

		/**
		 * The edge helpers run their lines to mPreviewEnd + 1 = 131, one pixel past the frame edge
		 * at 130; drawHorizontalMiddle stops at 130.
		 */
		private void drawTop(final GC gc)
		{
			int x1 = mPreviewBorder;
			int y1 = mPreviewBorder;
			int x2 = mPreviewEnd + 1;
			int y2 = mPreviewBorder;
			gc.drawLine(x1,y1,x2,y2);
		}

		private void drawBottom(final GC gc)
		{
			int x1 = mPreviewBorder;
			int y1 = mPreviewEnd;
			int x2 = mPreviewEnd + 1;
			int y2 = mPreviewEnd;
			gc.drawLine(x1,y1,x2,y2);
		}

		private void drawLeft(final GC gc)
		{
			int x1 = mPreviewBorder;
			int y1 = mPreviewBorder;
			int x2 = mPreviewBorder;
			int y2 = mPreviewEnd + 1;
			gc.drawLine(x1,y1,x2,y2);
		}

		private void drawRight(final GC gc)
		{
			int x1 = mPreviewEnd;
			int y1 = mPreviewBorder;
			int x2 = mPreviewEnd;
			int y2 = mPreviewEnd + 1;
			gc.drawLine(x1,y1,x2,y2);
		}

		private void drawHorizontalMiddle(final GC gc)
		{
			int middlePos = (mPreviewBorder + mPreviewEnd) / 2;
			int x1 = mPreviewBorder;
			int y1 = middlePos;
			int x2 = mPreviewEnd;
			int y2 = middlePos;
			gc.drawLine(x1,y1,x2,y2);
		}

		private void drawVerticalMiddle(final GC gc)
		{
			int middlePos = (mPreviewBorder + mPreviewEnd) / 2;
			int x1 = middlePos;
			int y1 = mPreviewBorder;
			int x2 = middlePos;
			int y2 = mPreviewEnd + 1;
			gc.drawLine(x1,y1,x2,y2);
		}

		/**
		 * Palette index 0 is white and is marked transparent; a new ImageData holds only zero
		 * pixels, so the image starts fully transparent and only black drawing shows.
		 */
		private Image getOverlayImage()
		{
			final Device device = getShell().getDisplay();
			final RGB white = new RGB(255,255,255);
			final RGB black = new RGB(0,0,0);
			final PaletteData palette = new PaletteData(new RGB[]{white,black});
			ImageData data = new ImageData(mPreviewSize,mPreviewSize,1,palette);
			data.transparentPixel = data.palette.getPixel(white);

			return new Image(device,data);
		}

		/**
		 * Dotted frame of side 140 - 2 * 10 = 120 with middle lines at 70, matching the positions
		 * drawBorder uses.
		 */
		private Image createPreviewBackground()
		{
			final Device device = getShell().getDisplay();

			final Image image = new Image(device,mPreviewSize,mPreviewSize);
			int rectangleSize = mPreviewSize - 2 * mPreviewBorder;
			int middlePos = (mPreviewBorder + mPreviewEnd) / 2;

			final GC gc = new GC(image);
			try {
				gc.setLineStyle(SWT.LINE_DOT);
				gc.setLineWidth(1);
				gc.setForeground(SystemColor.BLACK);

				// draw dotted rectangle
				gc.drawRectangle(mPreviewBorder,mPreviewBorder,rectangleSize,rectangleSize);
				// draw horizontal dotted line on center
				gc.drawLine(mPreviewBorder,middlePos,mPreviewEnd,middlePos);
				// draw vertical dotted line on center
				gc.drawLine(middlePos,mPreviewBorder,middlePos,mPreviewEnd);
			} finally {
				gc.dispose();
			}

			return image;
		}

		/**
		 * Same transparent 1-bit scheme as the overlay, 18 pixels square: with inset 1, begin is
		 * 1, end is 17 and center is 9. Lines outside the style are dotted at width 1 and the
		 * style's own lines are solid at width 2, so EMPTY is all dotted and SIMPLE all solid.
		 */
		private Image getIcon(final int buttonIndex)
		{
			final Device device = getShell().getDisplay();
			final RGB white = new RGB(255,255,255);
			final RGB black = new RGB(0,0,0);
			final PaletteData palette = new PaletteData(new RGB[]{white,black});
			ImageData data = new ImageData(iconSize,iconSize,1,palette);
			data.transparentPixel = data.palette.getPixel(white);

			Image image = new Image(device,data);
			GC gc = new GC(image);
			try {
				int center = iconSize / 2;
				int begin = iconDrawInset;
				int end = iconSize - iconDrawInset;

				switch (buttonIndex) {
					case EMPTY:
						gc.setLineStyle(SWT.LINE_DOT);
						gc.setLineWidth(1);
   					gc.drawLine(center,begin,center,end);
   					gc.drawLine(begin,center,end,center);
						gc.drawLine(begin,begin,begin,end);
						gc.drawLine(begin,begin,end,begin);
   					gc.drawLine(end,begin,end,end);
   					gc.drawLine(begin,end,end,end);
						break;
					case BOX:
						gc.setLineStyle(SWT.LINE_DOT);
						gc.setLineWidth(1);
   					gc.drawLine(center,begin,center,end);
   					gc.drawLine(begin,center,end,center);
						gc.setLineStyle(SWT.LINE_SOLID);
						gc.setLineWidth(2);
						gc.drawRectangle(begin,begin,iconSize - 2 * begin,iconSize - 2 * begin);
						break;
					case VERTICAL:
						gc.setLineStyle(SWT.LINE_DOT);
						gc.setLineWidth(1);
   					gc.drawLine(begin,center,end,center);
						gc.drawLine(begin,begin,end,begin);
   					gc.drawLine(begin,end,end,end);
						gc.setLineStyle(SWT.LINE_SOLID);
						gc.setLineWidth(2);
						gc.drawLine(center,begin,center,end);
						gc.drawLine(begin,begin,begin,end);
						gc.drawLine(end,begin,end,end);
						break;
					case HORIZONTAL:
						gc.setLineStyle(SWT.LINE_DOT);
						gc.setLineWidth(1);
   					gc.drawLine(center,begin,center,end);
						gc.drawLine(begin,begin,begin,end);
   					gc.drawLine(end,begin,end,end);
						gc.setLineStyle(SWT.LINE_SOLID);
						gc.setLineWidth(2);
						gc.drawLine(begin,center,end,center);
						gc.drawLine(begin,begin,end,begin);
   					gc.drawLine(begin,end,end,end);
						break;
					case SIMPLE:
						gc.setLineStyle(SWT.LINE_SOLID);
						gc.setLineWidth(2);
   					gc.drawLine(center,begin,center,end);
   					gc.drawLine(begin,center,end,center);
						gc.drawLine(begin,begin,end,begin);
   					gc.drawLine(end,begin,end,end);
						gc.drawLine(begin,begin,begin,end);
   					gc.drawLine(begin,end,end,end);
						break;
				}
			} finally {
				gc.dispose();
			}

			return image;
		}

		/**
		 * The name at mSelectedButton, e.g. "vertical" for 2, goes to the line editor in a
		 * StringBuffer, and the returned object is cast to TableBorderStyle.
		 */
		protected TableBorderStyle getResult()
		{
			return (TableBorderStyle)lineContent.getResult(new StringBuffer(mStyles.get(mSelectedButton)));
		}

		@Override
		public boolean close()
		{
			if (null != canvas)
				canvas.dispose();
			if (null != mBaseImage)
				mBaseImage.dispose();
			if (null != mOverlayImage)
				mOverlayImage.dispose();
			return super.close();
		}
	}
}
