/*
 * Measure-tool tooltip that shows the History text above a status bar holding a pin checkbox, a
 * Clear link and one link per unit. Unpinned, it follows each show request, keeps five entries and
 * repacks when the text grows; pinned, it keeps unlimited history, can be resized and reopens at
 * mLastShowPosition, which dragging the status bar updates. The pin state is read while the shell
 * and content are built, so toggling it hides the tooltip and, when pinning, shows it again to
 * rebuild with the new style. addPoint and addRectangle feed History and refresh the text only
 * while the composite is visible.
 */
package de.dorrevia.mtext.workbench.afpviewer.editors.measuretool;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;

import java.awt.geom.Point2D;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class MeasureTooltip extends CustomToolTip {

	private static final int UNPINNED_HISTORY_SIZE = 5;
	
	/**
	 * Only the first FontData of the font is used. The returned descriptor is turned into a font
	 * through a LocalResourceManager in updateUnitSelector, so the bold font is released with its
	 * link.
	 */
	private static FontDescriptor createBoldFont(Font font) {
		FontData fontData = font.getFontData()[0];
	    fontData.setStyle(fontData.getStyle() | SWT.BOLD);
	    return FontDescriptor.createFrom(fontData);
	}

	/** true while the pinned tooltip is dragged by its status bar */
	boolean mDrag = false;
	
 	private final History mHistory = new History(UNPINNED_HISTORY_SIZE);

	private Label mHorizontalLine;

	private boolean mIsPinned;

	private final Point mLastPinnedSize = new Point(0, 0);
	
	private final Point mLastShowPosition = new Point(0, 0);

	/** Whether the tooltip was requested at a new position */
	private boolean mShouldRecreateTooltip;

	private Button mPinCheckbox;

	private Composite mStatusbar;

	/**
	 * Starts and ends dragging the pinned tooltip by its status bar.
	 */
	final MouseAdapter mStatusbarClickListener = new MouseAdapter() {

		@Override
		public void mouseDown(final MouseEvent pMouseEvent) {
			mDrag = true;
			// The press point relative to the dragged widget, used by the move listener as the
			// drag offset.
			mShellX = pMouseEvent.x;
			mShellY = pMouseEvent.y;
		}

		@Override
		public void mouseUp(final MouseEvent pMouseEvent) {
			mDrag = false;
		}
	};

	int mShellX;

	int mShellY;

	final MouseMoveListener mStatusbarDragListener = new MouseMoveListener() {

		@Override
		public void mouseMove(final MouseEvent pMouseEvent) {
			if (mDrag) {
				final Composite localTooltipShell = mTooltipComposite.getShell();
				final Point location = localTooltipShell.getLocation();
				// Event coordinates are relative to a widget that moves with the shell, so the
				// offset from the press point is the distance to move, e.g. shell at (100,200),
				// press at (10,5), move event at (14,8) gives (104,203).
				final int newX = location.x + pMouseEvent.x - mShellX;
				final int newY = location.y + pMouseEvent.y - mShellY;
				localTooltipShell.getParent();
				localTooltipShell.setLocation(newX, newY);
				// Stores the new location relative to the parent control, in the same coordinates
				// show() records, so a later pinned show reopens the tooltip where it was dropped.
				int newXPosRelative = localTooltipShell.getBounds().x
						- mTooltipParent.toDisplay(0, 0).x;
				int newYPosRelative = localTooltipShell.getBounds().y
						- mTooltipParent.toDisplay(0, 0).y;
				mLastShowPosition.x = newXPosRelative;
				mLastShowPosition.y = newYPosRelative;
			}
		}
	};

	private Label mStatusbarPadding;

	private StyledText mStyledText;

	private Composite mTooltipComposite;

	private final Control mTooltipParent;

	private UnitValue.Unit[] mMeasureToolUnits;

	public MeasureTooltip(Control parent, UnitValue.Unit[] measureToolUnits) {
		super(parent, 2, true);
		this.mTooltipParent = parent;
		this.mMeasureToolUnits = measureToolUnits;
		// Hides and deactivates the tooltip once the parent control is disposed, so nothing stays
		// open for a dead control.
		mTooltipParent.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent arg0) {
				hide();
				deactivate();
			}
		});
		setShift(new Point(10, 10));
		setHideOnMouseDown(false);
		setHideDelay(0);
	}

	public void addPoint(Point2D.Double cursorInDevice, int pageNumber) {
		// Null positions are dropped so History never receives a null point.
		if (cursorInDevice != null) {
			mHistory.addPoint(cursorInDevice, pageNumber);
			updateWhenVisible();
		}
	}
	
	public void addRectangle(Point2D.Double start, Point2D.Double end, int pageNumber) {
		if (start != null && end != null) {
			mHistory.addRectangle(start, end, pageNumber);
			updateWhenVisible();
		}
	}

	public void createStatusbar(Composite parent) {
		mStatusbar = new Composite(parent, SWT.NONE);
		// The status bar starts visible only when pinned; an unpinned tooltip shows it on
		// MouseEnter through XTooltipHideListener.
		mStatusbar.setVisible(mIsPinned);
		mStatusbar.setBackground(mIsPinned ? Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) : null);
		mStatusbar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		int columnCount = 5;
		mStatusbar.setLayout(GridLayoutFactory.fillDefaults()
				.numColumns(4)
				.spacing(0, -1)
				.create());

		mHorizontalLine = new Label(mStatusbar, SWT.SEPARATOR | SWT.HORIZONTAL);
		mHorizontalLine.setVisible(mIsPinned);
		mHorizontalLine.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, false)
				.span(columnCount, 1)
				.create());

		// Each create() call yields a fresh GridData, so the checkbox and the Clear link do not
		// share one layout object.
		GridDataFactory itemGDFactory = GridDataFactory.fillDefaults()
				.align(SWT.LEFT, SWT.CENTER)
				.indent(5, -1);

		mPinCheckbox = new Button(mStatusbar, SWT.CHECK);
		mPinCheckbox.setText(Messages.getString("AFPViewer.MeasureTool.Pin"));
		mPinCheckbox.setSelection(mIsPinned);
		mPinCheckbox.setLayoutData(itemGDFactory.create());
		
		mPinCheckbox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent pSelectionEvent) {
				// A history size of -1 disables trimming; switching back to unpinned trims to the
				// newest five at once. Hiding and re-showing is needed because the shell style,
				// scroll bar and drag listeners depend on mIsPinned only when they are created.
				mIsPinned = !mIsPinned;
				mHistory.setHistorySize(mIsPinned ? -1 : UNPINNED_HISTORY_SIZE);
				hide();
				if (mIsPinned) {
					show(mLastShowPosition);
				}
			}
		});

		Link clearLink = new Link(mStatusbar, SWT.NONE);
		clearLink.setLayoutData(itemGDFactory.create());
		clearLink.setText("<a>Clear</a>");
		clearLink.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// updateContent repacks only when the text grew, so clearing leaves the unpinned
				// shell at its current size.
				mHistory.clear();
				updateContent();
			}
		});

		Composite cunits = new Composite(mStatusbar, SWT.NONE);
		cunits.setLayoutData(GridDataFactory.fillDefaults()
				.align(SWT.LEFT, SWT.CENTER)
				.indent(5, -1)
				.create());
		cunits.setLayout(new RowLayout());
		// The unit links live in their own composite so updateUnitSelector can rebuild just them
		// after a unit change.
		updateUnitSelector(cunits);

		mStatusbarPadding = new Label(mStatusbar, SWT.NONE);
		mStatusbarPadding.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, false)
				.create());
	}

	public void createStyledText(final Composite parent) {
		// Only the pinned tooltip gets a vertical scroll bar; the unpinned one is packed to fit
		// its text.
		mStyledText = new StyledText(parent, SWT.READ_ONLY | SWT.MULTI | (mIsPinned ? SWT.V_SCROLL : 0));
		mStyledText.setLayoutData(GridDataFactory.fillDefaults()
				.grab(true, true)
				.align(SWT.FILL, SWT.FILL)
				.create());

		mStyledText.setAlwaysShowScrollBars(false);
		mStyledText.setSize(new Point(300, 100));

		// The text is filled before the smaller font is set, while the widget is still empty.
		updateText(mHistory.getFormattedHistory());
		// set smaller Font
		FontData propFontData = JFaceResources.getFont(JFaceResources.TEXT_FONT)
				.getFontData()[0];
		FontDescriptor smallerFont = FontDescriptor.createFrom(propFontData.getName(),
				8, propFontData.getStyle());
		// A LocalResourceManager owned by mStyledText disposes the font together with the widget.
		mStyledText.setFont(new LocalResourceManager(JFaceResources.getResources(), mStyledText)
				.createFont(smallerFont));
	}

	@Override
	protected Composite createToolTipContentArea(Event event, final Composite parent) {
		parent.addListener(SWT.Resize, new Listener() {

			@Override
			public void handleEvent(Event pEvent) {
				// Only resizes made while pinned are recorded into mLastPinnedSize.
				if (mIsPinned) {
					mLastPinnedSize.x = parent.getSize().x;
					mLastPinnedSize.y = parent.getSize().y;
				}
			}
		});
		mTooltipComposite = new Composite(parent, SWT.NONE);
		mTooltipComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		mTooltipComposite.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		mTooltipComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
		createStyledText(mTooltipComposite);
		createStatusbar(mTooltipComposite);
		// Drag listeners are attached only to a tooltip built pinned, which is why toggling the
		// pin rebuilds it.
		if (mIsPinned) {
			// let the pinned tooltip be dragged by its status bar
			mStatusbar.addMouseListener(mStatusbarClickListener);
			mStatusbar.addMouseMoveListener(mStatusbarDragListener);
			mStatusbarPadding.addMouseListener(mStatusbarClickListener);
			mStatusbarPadding.addMouseMoveListener(mStatusbarDragListener);
		}
		return mTooltipComposite;
	}

	@Override
	protected int getShellStyle() {
		// Only a pinned shell can be resized by the user.
		return this.mIsPinned ? super.getShellStyle() | SWT.RESIZE
				: super.getShellStyle();
	}

	@Override
	protected Listener getTooltipHideListener() {
		return new XTooltipHideListener();
	}

	public boolean isPinned() {
		return this.mIsPinned;
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		// A pinned tooltip is created only when none is open, so repeated show calls leave it in
		// place; an unpinned one is created when none is open or show was called at a new
		// position.
		boolean isVisible = mTooltipComposite != null && !mTooltipComposite.isDisposed();
		boolean create;
		if (mIsPinned && !isVisible) {
			create = true;
		} else if (mIsPinned) {
			create = false;
		} else if (!isVisible) {
			create = true;
		} else if (mShouldRecreateTooltip) {
			create = true;
		} else {
			create = false;
		}

		return create;
	}

	@Override
	public void show(Point location) {
		// Compared before mLastShowPosition is updated. A pinned tooltip ignores the requested
		// location and reopens at the last recorded, possibly dragged, position.
		this.mShouldRecreateTooltip = !location.equals(this.mLastShowPosition);
		if (mIsPinned) {
			super.show(this.mLastShowPosition);
		} else {
			this.mLastShowPosition.x = location.x;
			this.mLastShowPosition.y = location.y;
			super.show(location);
		}
	}

	private void updateContent() {
		// Repacks only when the text grew and the tooltip is unpinned, so a pinned shell keeps the
		// size the user gave it.
		if (updateText(mHistory.getFormattedHistory())) {
			if (!mIsPinned) {
				// adjust size only if not pinned
				mTooltipComposite.getParent().pack();
			}
		}
	}

	public boolean updateText(StyledString formattedHistory) {
		// Grown means more characters than the current text. This needs mStyledText to exist, i.e.
		// the content area must already be built.
		boolean textGrown = mStyledText.getText().length() < formattedHistory.getString().length();
		mStyledText.setText(formattedHistory.getString());
		mStyledText.setStyleRanges(formattedHistory.getStyleRanges());
		return textGrown;
	}

	public void updateUnitSelector(final Composite unitsComposite) {
		// recreate Children
		for (Control cntrl : unitsComposite.getChildren()) {
			cntrl.dispose();
		}
		unitsComposite.update();

		UnitValue.Unit current = mHistory.getUnits();
		int unitCount = 0;
		for (final UnitValue.Unit unit : mMeasureToolUnits) {
			Link ul = new Link(unitsComposite, SWT.NONE);
			// The current unit is plain bold text with no link; every other unit is an anchor
			// whose selection switches the unit, refreshes the text and rebuilds this selector.
			if (unit == current) {
				ul.setFont(new LocalResourceManager(JFaceResources.getResources(), ul)
						.createFont(createBoldFont(ul.getFont())));
				ul.setText(unit.toString());
			} else {
				ul.setText("<a>" + unit.toString() + "</a>");
				ul.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent pE) {
						mHistory.setUnit(unit);
						updateContent();
						updateUnitSelector(unitsComposite);
					}
				});
			}
			// unit-seperator
			if (unitCount < mMeasureToolUnits.length - 1) {
				new Label(unitsComposite, SWT.NONE).setText("|");
			}
			unitCount++;
		}
		unitsComposite.update();
		unitsComposite.layout();
	}

	/**
	 * Shows the status bar on mouse enter and hides the unpinned tooltip when
	 * the cursor leaves its shell.
	 */
	private class XTooltipHideListener implements Listener {

		@Override
		public void handleEvent(Event pEvent) {
			if (pEvent.widget instanceof Control) {
				// A pinned tooltip ignores these events entirely, so it stays open when the cursor
				// leaves it.
				if (!mIsPinned) {
					final Control control = (Control) pEvent.widget;
					final Shell shell = control.getShell();
					switch (pEvent.type) {
					case SWT.MouseEnter: {
						mStatusbar.setVisible(true);
						break;
					}
					case SWT.MouseExit: {
						// shrink the shell bounds by a margin before checking the cursor
						final Rectangle bounds = shell.getBounds();
						bounds.x += 5;
						bounds.y += 5;
						bounds.width -= 10;
						bounds.height -= 10;
						if (!bounds.contains(control.getDisplay().getCursorLocation())) {
							toolTipHide(shell, pEvent);
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	private void updateWhenVisible() {
		// The guard ensures the content area, and so mStyledText, exists before updateContent
		// touches it.
		if (mTooltipComposite != null && !mTooltipComposite.isDisposed()
				&& mTooltipComposite.isVisible()) {
			updateContent();
		}
	}

}
