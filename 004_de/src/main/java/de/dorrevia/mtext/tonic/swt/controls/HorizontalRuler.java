package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.editor.controller.AbstractRulerAdapter;
import de.dorrevia.mtext.tonic.editor.controller.HorizontalRulerAdapter;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.Messages;
import de.dorrevia.mtext.tonic.swt.ViewportTracker;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.tool.TableElementResizeParameter;
import de.dorrevia.mtext.tonic.view.CellView;
import de.dorrevia.mtext.tonic.view.RowView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The horizontal ruler for an SWT based UI.
 *
 */
public class HorizontalRuler extends AbstractRuler implements
		HorizontalRulerAdapter {

	// ruler elements
	private TabTypeToggle mToggle;
	private FirstIndentMarker mFirstIndent;
	private LeftIndentMarker mLeftIndent;
	private RightIndentMarker mRightIndent;

	// list of TabTypeMarker objects for the tab positions
	private final List<TabTypeMarker> mTabs = new ArrayList<TabTypeMarker>();

	// list of TableColumnMarker objects at the borders of table columns
	private final List<TableColumnMarker> mTableColumns = new ArrayList<TableColumnMarker>();
	
	// RTL direction
	private boolean mRtl;
	
	// RTL direction of the current table row
	private boolean mRtlTable;
	
	// current paragraph position/width
	private int mParOffsetMpt;
	private int mParWidthMpt;
	
	// document relevant actions
	private Action mTabAction;
	private Action mResizeColumnAction;

	// one cm in mpt
	private static final int CM = 28346;

	
	/**
	 * Constructor.
	 *
	 * @param viewportTracker the viewport tracker to use for point (pixel)/mpt conversion
	 */
	public HorizontalRuler(ViewportTracker viewportTracker) {
		super(viewportTracker);
	}

	@Override
	protected Control createControl(Composite parent) {
		// create the toggle button for the tab types in the top left corner...
		ViewportTracker viewport = getViewportTracker();
		mToggle = new TabTypeToggle(parent, viewport);
		// The toggle fills a 16 by 16 cell to the left of the ruler. hide and show switch these
		// sizes between 0 and these values.
		GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gd.widthHint = 16;
		gd.heightHint = 16;
		mToggle.setLayoutData(gd);
		
		// ... and the actual ruler control to the right of it
		Canvas control = new Canvas(parent, SWT.NONE);
		GridData hrData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		hrData.heightHint = 20;
		control.setLayoutData(hrData);
		control.addPaintListener(this::paintControl);
		control.addMouseListener(MouseListener.mouseDownAdapter(this::mouseDown));

		// create the moveable position markers in the ruler
		PositionMarkerCallback callback = this::onIndentDragFinished;
		// The first line marker must exist before the left marker, which keeps a reference to it
		// for combined drags.
		mFirstIndent = new FirstIndentMarker(control, viewport, callback);
		mFirstIndent.setValidator(this::validateLeft);
		mLeftIndent = new LeftIndentMarker(control, viewport, callback, mFirstIndent);
		mLeftIndent.setValidator(this::validateLeft);
		mRightIndent = new RightIndentMarker(control, viewport, callback);
		mRightIndent.setValidator(this::validateRight);

		return control;
	}

	public void setUI(AbstractDocumentEditorUI ui) {
		// get the document actions to change the paragraph styles
		mFirstIndent.setAction(ui.getAction(ActionCode.CHANGE_PAR_FIRST_INDENT, Action.ANY_PARAMETER));
		mLeftIndent.setAction(ui.getAction(ActionCode.CHANGE_PAR_LEFT_INDENT, Action.ANY_PARAMETER));
		mRightIndent.setAction(ui.getAction(ActionCode.CHANGE_PAR_RIGHT_INDENT, Action.ANY_PARAMETER));
		
		mTabAction = ui.getAction(ActionCode.CHANGE_PAR_TABS, Action.ANY_PARAMETER);
		mResizeColumnAction = ui.getAction(ActionCode.RESIZE_COLUMN, Action.ANY_PARAMETER);
		
		// Markers that exist already get their actions here. Markers created later pick up
		// mTabAction and mResizeColumnAction when they are created.
		for (TabTypeMarker tab : mTabs) {
			tab.setAction(mTabAction);
		}
		for (TableColumnMarker m : mTableColumns) {
			m.setAction(mResizeColumnAction);
		}
	}

	// validation for the left indent
	public int validateLeft(PositionMarker target, int mpt) {
		// The largest left indent is the width left of the right indent. When that exceeds one cm
		// (CM = 72000 / 2.54 mpt), one cm is kept free for the text.
		int max = mParWidthMpt - getPositionIndent(mRtl, mParOffsetMpt, mParWidthMpt, mRightIndent.getPositionMpt());

		// leave space for the text
		return validateIndent(!mRtl, mpt, 0, max <= CM ? max : max - CM, 0);
	}

	// validation for the first line indent
	public int validateFirst(PositionMarker target, int mpt) {
		int max = mParWidthMpt - getPositionIndent(mRtl, mParOffsetMpt, mParWidthMpt, mRightIndent.getPositionMpt());
		int leftIndent = getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mLeftIndent.getPositionMpt());

		// leave space for the text
		return validateIndent(!mRtl, mpt, -leftIndent, max <= CM ? max : max - CM, leftIndent);
	}

	// validation for the right indent
	public int validateRight(PositionMarker target, int mpt) {
		// The right indent may not come closer than the smaller space left by the left indent and
		// the first line indent, again minus one cm when possible.
		int max = mParWidthMpt - getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mLeftIndent.getPositionMpt());
		int first = mParWidthMpt - getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mFirstIndent.getPositionMpt());
		if (max > first)
			max = first;

		// leave space for the text
		return validateIndent(mRtl, mpt, 0, max <= CM ? max : max - CM, 0);
	}

	// validation for the tab position
	public int validateTab(PositionMarker target, int mpt) {
		// Tabs may reach up to the right indent itself, without the one cm reserve the indent
		// validators keep.
		int max = mParWidthMpt - getPositionIndent(mRtl, mParOffsetMpt, mParWidthMpt, mRightIndent.getPositionMpt());
		int leftIndent = getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mLeftIndent.getPositionMpt());
		
		// tabs may not be before the left indent or the first line indent
		int first = getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mFirstIndent.getPositionMpt());
		if (first < leftIndent)
			leftIndent = first;
		return validateIndent(!mRtl, mpt, 0, max - leftIndent, leftIndent);
	}

	// general validation for an indent (relative to a position - e.g. the left indent)
	private int validateIndent(boolean startSide, int mpt, int min, int max, int relativeTo) {
		// calculate the indent in mpt and round it to quarter cm
		int indent = getPositionIndent(startSide, mParOffsetMpt, mParWidthMpt, mpt) - relativeTo;
		double cm = roundIndentValue(indent);
		
		// back to mpt
		indent = (int) (cm * 72000 / 2.54);
		// The value is snapped to a quarter cm before clamping. The min and max bounds themselves
		// are returned unsnapped. Example: 15000 mpt rounds to 0.5 cm and comes back as 14173 mpt.
		if (indent < min) {
			mpt = getIndentPosition(startSide, mParOffsetMpt, mParWidthMpt, min + relativeTo);
		}
		else if (indent > max) {
			mpt = getIndentPosition(startSide, mParOffsetMpt, mParWidthMpt, max + relativeTo);
		}
		else 
			mpt = getIndentPosition(startSide, mParOffsetMpt, mParWidthMpt, indent + relativeTo);
		
		return mpt;
	}

	/**
	 * Callback after changing the position of one or all of the indent markers
	 *
	 * @param targets the markers that were moved
	 * @param positions the new mouse positions
	 * @param removed TRUE if the marker has been moved out of the ruler
	 */
	public void onIndentDragFinished(PositionMarker[] targets, int[] positions, boolean removed) {
		ViewportTracker viewportTracker = getViewportTracker();
		int[] mpt = new int[positions.length];
		int[] indent = new int[positions.length];
		for (int i = 0; i < positions.length; ++i) {
			// convert the position to mpt and exact indent value
			mpt[i] = viewportTracker.screenToMptX(positions[i]);
			// Right indent markers report the end side. In RTL, start and end swap.
			boolean startSide = targets[i].isStartSide();
			if (mRtl)
				startSide = !startSide;
			
			// Indent markers report the anchor pixel (left edge plus shift), which is converted to
			// mpt here.
			if (targets[i] == mFirstIndent) {
				// The style keeps the first line indent relative to the left indent. A two-marker
				// drag always lists the left marker first, so its setPosition above has already
				// run and this difference uses the new left position. In RTL, positions grow
				// against the text direction, hence the negation.
				indent[i] = mpt[i] - mLeftIndent.getPositionMpt();
				if (mRtl)
					indent[i] = -indent[i];
			}
			else {
				indent[i] = getPositionIndent(startSide, mParOffsetMpt, mParWidthMpt, mpt[i]);
			}
			// adjust the position of the marker
			targets[i].setPosition(mpt[i]);
		}
		
		// according to the number of markers perform the change of the indents
		Action action = targets[0].getAction();
		// For a combined drag the values go, in target order (left, then first), to the action of
		// targets[0] alone.
		if (positions.length != 1) {
			// multiple: call the action with an array as parameter 
			UnitValue[] values = new UnitValue[positions.length];
			for (int i = 0; i < positions.length; ++i) {
				double cm = roundIndentValue(indent[i]);
				values[i] = UnitValue.valueOf(cm, Unit.CM);
			}
			action.setProperty(Action.PARAMETER, values, false);
			action.perform();
		}
		else {
			// single: get indent based on last point position
			double cm = roundIndentValue(indent[0]);
			action.setProperty(Action.PARAMETER, UnitValue.valueOf(cm, Unit.CM));
			action.perform();
		}
	}

	/**
	 * Callback after moving a table column marker.
	 *
	 * @param targets the markers that were moved
	 * @param positions the new mouse positions
	 * @param removed TRUE if the marker has been moved out of the ruler
	 */
	public void onColumnDragFinished(PositionMarker[] targets, int[] positions, boolean removed) {
		// get the action to set the column position
		TableColumnMarker col = (TableColumnMarker) targets[0];
		AbstractRulerAdapter.RegionInfo regionInfo = getRegionInfo();
		if (regionInfo == null)
			return;

		// create a TableElementResizeParameter and set it to this action
		int diff = getViewportTracker().screenToMptX(positions[0]) - col.getPositionMpt();
		// diff is the movement in mpt from the marker's stored position. It is negated for an RTL
		// row so the resize parameter keeps the same meaning in both directions.
		if (mRtlTable)
			diff = -diff;
		
		TableElementResizeParameter parameter = new TableElementResizeParameter(col.getCell(), diff, col.isFirst());
		col.getAction().setProperty(Action.PARAMETER, parameter);
		col.getAction().perform();
	}

	// round mpt indent to a resolution of 0.25 cm 
	// @return value in cm
	static double roundIndentValue(int mpt) {
		// mm
		double mm = Math.round(25.4 * mpt / 72000);
		
		// quarter cm
		double cm = 0.25 * Math.round(mm / 2.5);
		// Rounds twice, first to whole mm, then to quarter cm. For example, 28346 mpt gives 10 mm
		// and 1.0 cm, and 13000 mpt gives 4.59 mm, then 5 mm, then 0.5 cm. Negative input rounds
		// toward zero on halves, since Math.round(-0.5) is 0.
		return cm;
	}
	
	/**
	 * Callback after changing the position of one or all of the tab markers.
	 *
	 * @param targets the markers that were moved
	 * @param positions the new mouse positions
	 * @param removed TRUE if the marker has been moved out of the ruler
	 */
	public void onTabDragFinished(PositionMarker[] targets, int[] positions, boolean removed) {
		// get the indent value at the left indent position
		int leftIndent = getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mLeftIndent.getPositionMpt());

		// go through all tabs and identify the tab(s) that have been moved
		List<Tab> tabs = new ArrayList<Tab>();
		for (int i = 0; i < mTabs.size(); ++i) {
			TabTypeMarker marker = mTabs.get(i);
			// Only the first target is handled. Every other marker keeps its current tab value.
			if (marker == targets[0]) {
				// this marker should move/be removed
				if (!removed && isTabPositionAllowed(positions[0])) {
					// calculate new position of tab (relative to the left indent value)
					// and create tab object with position and type
					double cm = roundIndentValue(getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, getViewportTracker().screenToMptX(positions[0])) - leftIndent);
					// The new position is stored relative to the left indent, in quarter cm.
					Tab value = new Tab(UnitValue.valueOf(cm, Unit.CM), marker.getType(), marker.getValue().getUnderlineStyle());
					tabs.add(value);
					marker.setValue(value);
				} else {
					// remove it
					mTabs.remove(i).dispose();
					// The list shrank at i, so the next marker now has index i.
					--i;
				}
			} else
				// normal unchanged tab
				tabs.add(marker.getValue());
		}
		// sort new list...
		tabs.sort((t1, t2) -> t1.getPosition().getMpt() - t2.getPosition().getMpt());
		
		// ...and tab markers list
		mTabs.sort((t1, t2) -> t1.getValue().getPosition().getMpt() - t2.getValue().getPosition().getMpt());
		
		// call the document action
		Action action = targets[0].getAction();
		// Both lists were sorted by the same key, so marker i matches tab i when setTabs later
		// reuses markers by index.
		action.setProperty(Action.PARAMETER, new Tabs(tabs));
		action.perform();
	}

	// adjust all positions upon paint
	private void adjustMarkerLocations() {
		mFirstIndent.adjustLocation();
		mLeftIndent.adjustLocation();
		mRightIndent.adjustLocation();

		for (TabTypeMarker m : mTabs) {
			m.adjustLocation();
		}
		
		for (TableColumnMarker m : mTableColumns) {
			m.adjustLocation();
		}
	}

	/**
	 * If the left mouse button is pressed, a new tab position is created. 
	 * That tab is also added to the current paragraph through the 
	 * tab action.
	 *
	 * @param evt the mouse event that gives the click position
	 */
	public void mouseDown(MouseEvent evt) {
		// mTabAction is only set by setUI, so clicks require setUI to have run.
		if (!mTabAction.isEnabled())
			return;
		
		if (evt.button != 1)
			return;

		// create a new tab position marker
		TabType type = mToggle.getType();
		if (!isTabPositionAllowed(evt.x))
			return;
		
		int mpt = getIndentPosition(!mRtl, mParOffsetMpt, mParWidthMpt, getViewportTracker().screenToMptX(evt.x));
		
		// create a new Tab value (with default underline style)
		UnitValue value = UnitValue.valueOf(roundIndentValue(mpt), Unit.CM);
		Tab tab = new Tab(value, type, UnderlineStyle.DEFAULT);
		TabTypeMarker tabMarker = new TabTypeMarker(
				(Composite) getControl(), getViewportTracker(), tab, this::onTabDragFinished);
		tabMarker.setAction(mTabAction);
		tabMarker.setValidator(this::validateTab);
		// The tab value set here is replaced by onTabDragFinished, which recomputes the position
		// from evt.x.
		mTabs.add(tabMarker);

		// "finish" the dragging for this position marker to finish the process
		onTabDragFinished(new PositionMarker[] { tabMarker }, new int[] { evt.x }, false);
	}

	// check if it is currently allowed to create a new tab at the pixel position 
	// (new tab position would be before the left indent or after the right indent)
	private boolean isTabPositionAllowed(int px) {
		int leftIndent = getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, mLeftIndent.getPositionMpt());
		double cm = roundIndentValue(
				getPositionIndent(!mRtl, mParOffsetMpt, mParWidthMpt, getViewportTracker().screenToMptX(px)) - leftIndent);
		// Positions are rounded first, so a click up to about 1.5 mm before the left indent rounds
		// to 0 cm and is accepted. At 2 mm it rounds to -0.25 cm and is rejected.
		if (cm < 0)
			return false;
		
		int right = mParWidthMpt - getPositionIndent(mRtl, mParOffsetMpt, mParWidthMpt, mRightIndent.getPositionMpt());
		// Converts the rounded value back, so the right limit is checked against the snapped
		// position.
		double mpt = leftIndent + UnitValue.inchToMpt(cm / 2.54);
		if (mpt > right)
			return false;
		
		return true;
	}

	/**
	 * Main paint method. Draws the numbers (every cm) and the small lines (every quarter cm);
	 * marks are left out if there is not enough space between them.
	 * 
	 * @param e paint event
	 */
	public void paintControl(PaintEvent e) {
		ViewportTracker viewportTracker = getViewportTracker();
		// update the moveable markers
		adjustMarkerLocations();

		// current position in mpt
		double mpt = 0;
		Canvas canvas = (Canvas) getControl();
		canvas.drawBackground(e.gc, e.x, e.y, e.width, e.height);
			
		e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_GRAY));
		e.gc.fillRectangle(e.x, 16, e.width, 20);
		e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
		e.gc.setLineWidth(1);

		int cnt = 0;
		int charHeight = e.gc.getFontMetrics().getHeight();
		int em = e.gc.getAdvanceWidth('3');

		// Vertically centres the labels in the top 16 pixels.
		int txPos = ((16 - charHeight) / 2);
		int prevPx = viewportTracker.mptToScreenX(0);

		boolean tiny = false;
		boolean prevWasText = true;
		
		// get relevant region info to draw the region
		AbstractRulerAdapter.RegionInfo regionInfo = getRegionInfo();
		// Without a region, only the background and markers are updated and no scale is drawn.
		if (regionInfo == null)
			return;
		
		int regionWidthMpt = regionInfo.getRegionSize();
		int regionOffsetMpt = regionInfo.getRegionPosition();
		int regionEnd = regionOffsetMpt + regionWidthMpt;
		
		// Each step is a quarter cm, 28346.45 / 4 = 7086.61 mpt. It is kept as a double so that 40
		// steps still land on 10 cm instead of drifting by truncation. Past the region end, the
		// loop only continues while the last drawn mark was a plain line, so the scale ends on a
		// number unless the visible edge stops it first.
		while (mpt <= regionWidthMpt || !prevWasText) {

			// calculate the virtual pixel position
			int px = mRtl ? 
					viewportTracker.mptToScreenX(regionEnd - (int)mpt) :  
						viewportTracker.mptToScreenX((int)mpt + regionOffsetMpt);
						
			// cnt counts quarter cm. Every fourth mark, except the origin, prints the whole cm
			// number cnt / 4.
			boolean printText = cnt > 0 && (cnt) % 4 == 0;
			// Two labels in a row mean the lines between them were skipped for lack of space. From
			// then on (tiny never resets), only labels are drawn and they need two digit widths of
			// spacing.
			if (printText && prevWasText)
				tiny = true;
			int needed = tiny ? 2 * em : 8;

			// only output if there is enough space since the previous mark
			int lx = px;
			// The origin mark is always drawn. Other marks are only drawn when they are more than
			// `needed` pixels from the last drawn mark.
			if (cnt == 0 || Math.abs(px - prevPx) > needed) {

				if (printText) {
					prevWasText = true;

					// print text
					String val = String.valueOf(cnt / 4);
					int width = 0;
					for (int i = 0; i < val.length(); ++i) 
						width += e.gc.getAdvanceWidth(val.charAt(i));
					
					// lx is the label's left edge. It is also used for the stop test, which in RTL
					// ends once it passes the left edge of the damaged area and otherwise its
					// right edge.
					lx = px - width / 2;
					e.gc.drawString(val, lx, txPos, true);
					prevPx = px;
				} else if (!tiny) {

					// Only the origin line counts as text here, so the scale may stop right after
					// it.
					prevWasText = (cnt == 0);

					// determine line height and draw the line
					int len = getLineLen(cnt);
					e.gc.drawLine(px, 8 - (len / 2), px, 8 + (len / 2));
					prevPx = px;
				}
			}
			
			// continue until the right/left margin is reached
			// consider the direction (LTR/RTL)
			if (mRtl ? lx < e.x : lx >= e.x + e.width)
				break;
			
			// a quarter cm in mpt
			mpt += 7086.614173228346;
			++cnt;
		}
	}

	// get line length depending on index
	private int getLineLen(int cnt) {
		switch (cnt % 4) {
		case 0:
			return 8;

		case 2:
			return 4;

		default:
			return 2;
		}
	}

	@Override
	public void hide() {
		super.hide();
		Control control = getControl();
		if (control != null) {
			mToggle.setVisible(false);
			GridData gld = (GridData) control.getLayoutData();
			// A height hint of 0 collapses the ruler row in the grid layout without disposing it.
			gld.heightHint = 0;
			GridData tld = (GridData) mToggle.getLayoutData();
			tld.widthHint = 0;
			tld.heightHint = 0;
		}
	}

	@Override
	public void show(Composite parent) {
		super.show(parent);
		mToggle.setVisible(true);
		GridData gld = (GridData) getControl().getLayoutData();
		gld.heightHint = 20;
		GridData tld = (GridData) mToggle.getLayoutData();
		tld.widthHint = 16;
		tld.heightHint = 16;
	}

	@Override
	public void setFirstIndent(ParStyle style, int parOffsetMpt, int parWidthMpt, boolean rtl) {
		// set paragraph margins
		setParagraphMargins(rtl, parOffsetMpt, parWidthMpt);

		// the position of the marker is: position of left indent + first line indent
		int mpt = getIndentPosition(!rtl, parOffsetMpt, parWidthMpt,
				style.getFirstIndent().getMpt() + style.getLeftIndent().getMpt());
		// The style's first indent is relative to the left indent, so both are added to get the
		// marker position.
		mFirstIndent.setPosition(mpt);
	}

	// set the paragraph margins and direction; redraws on change
	protected void setParagraphMargins(boolean rtl, int parOffsetMpt, int parWidthMpt) {
		// Redraws only on change. The toggle is refreshed too because its icon and tooltip depend
		// on mRtl.
		if (mRtl != rtl || mParOffsetMpt != parOffsetMpt || mParWidthMpt != parWidthMpt) {
			mRtl = rtl;
			mParOffsetMpt = parOffsetMpt;
			mParWidthMpt = parWidthMpt;
			
			// force redraw
			getControl().redraw();
			mToggle.redraw();
			mToggle.updateToolTip();
		}
	}

	@Override
	public void setLeftIndent(ParStyle style, int parOffsetMpt, int parWidthMpt, boolean rtl) {
		setParagraphMargins(rtl, parOffsetMpt, parWidthMpt);
		int mpt = getIndentPosition(!rtl, parOffsetMpt, parWidthMpt, style.getLeftIndent().getMpt());
		mLeftIndent.setPosition(mpt);
	}

	// determine the position of an indent
	private int getIndentPosition(boolean startSide, int parOffsetMpt, int parWidthMpt, int indent) {
		// Start side measures from the paragraph offset, end side from offset plus width.
		// getPositionIndent is the exact inverse. Example: offset 100000, width 500000, indent
		// 20000 gives 120000 on the start side and 580000 on the end side.
		return startSide ? (parOffsetMpt + indent) : (parOffsetMpt + parWidthMpt - indent);
	}

	// get the indent value at a certain position
	private int getPositionIndent(boolean startSide, int parOffsetMpt, int parWidthMpt, int positionMpt) {
		return startSide ?
				(positionMpt - parOffsetMpt) :
					(parOffsetMpt + parWidthMpt - positionMpt);
	}

	@Override
	public void setRightIndent(ParStyle style, int parOffsetMpt, int parWidthMpt, boolean rtl) {
		setParagraphMargins(rtl, parOffsetMpt, parWidthMpt);
		// The right indent sits on the start side only in RTL, hence rtl rather than !rtl.
		int mpt = getIndentPosition(rtl, parOffsetMpt, parWidthMpt, style.getRightIndent().getMpt());
		mRightIndent.setPosition(mpt);
	}

	@Override
	public void setTabs(ParStyle style, int parOffsetMpt, int parWidthMpt) {
		// create/update the tab markers for the tabs of the style, remove the rest
		Tabs tabs = style.getTabs();

		// A null tab list leaves tabCount at 0, so the loop below disposes every tab marker.
		int tabCount = tabs == null ? 0 : tabs.size();
		
		// get the position of the left indent to be aware of prior tabs that are relative to it
		int leftIndent = getPositionIndent(!mRtl, parOffsetMpt, parWidthMpt, mLeftIndent.getPositionMpt());

		if (tabs != null) {
			for (int i = 0; i < tabCount; ++i) {
				Tab tab = tabs.get(i);
				
				TabTypeMarker m;
				// Markers are reused by list index. This relies on mTabs staying sorted like the
				// style's tab list.
				if (i < mTabs.size()) {
					// reuse
					m = mTabs.get(i);
					m.setValue(tab);
				} 
				else {
					// create a new tab marker
					m = new TabTypeMarker((Composite) getControl(), getViewportTracker(), tab, this::onTabDragFinished);
					m.setAction(mTabAction);
					m.setValidator(this::validateTab);
					mTabs.add(m);
				}
				// position at the new tab position (which is relative to the left indent marker)
				m.setPosition(getIndentPosition(!mRtl, parOffsetMpt, parWidthMpt, tab.getPosition().getMpt() + leftIndent));
			}
		}
		
		// remove unneeded tab markers from list
		for (int i = mTabs.size() - 1; i >= tabCount; --i) {
			// Removing from the end keeps the lower indices valid while disposing.
			mTabs.remove(i).dispose();
		}
	}

	@Override
	public void setTableRow(RowView row, int rowOffsetMpt) {
		// create/update the column markers for the cells of the row, remove the rest
		int cellCount = -1;
		// Without a row or without cells, cellCount stays -1 and the removal loop below disposes
		// every column marker. mRtlTable then keeps its previous value.
		if (row != null && row.getChildCount() > 0)  {
			mRtlTable = row.isRtl();
			// a row view implies that the table itself, but also a column, a cell and
			// a paragraph are selected
			Composite control = (Composite) getControl();
			ViewportTracker viewportTracker = getViewportTracker();

			cellCount = row.getChildCount();
			// n cells need n + 1 markers. In RTL, marker i sits at cell i's left edge and the
			// extra last marker at the right edge of the last cell, which is the row's first
			// border. For three cells, markers 0 to 3 are used.
			if (mRtlTable) {
				// RTL: start with the right margin
				int last = 0;
				for (int i = 0; i < cellCount; ++i) {
					CellView cell = row.getChild(i);
					last = rowOffsetMpt + cell.getLeft() + cell.getWidth();
					setColumnMarkerPosition(i, control, viewportTracker, rowOffsetMpt + cell.getLeft(), cell, false);
				}
				
				setColumnMarkerPosition(cellCount, control, viewportTracker, last, row.getChild(cellCount - 1), true);			
			}
			else {			
				// we use all left/right bounds from the cells
				setColumnMarkerPosition(0, control, viewportTracker, rowOffsetMpt, row.getChild(0), true);			
				// In LTR, marker 0 is the row start and is flagged first. Marker i + 1 is the
				// right edge of cell i.
				for (int i = 0; i < cellCount; ++i) {
					CellView cell = row.getChild(i);
					setColumnMarkerPosition(i + 1, control, viewportTracker, rowOffsetMpt + cell.getLeft() + cell.getWidth(), cell, false);
				}
			}
		}

		// remove unneeded column markers from list
		for (int i = mTableColumns.size() - 1; i > cellCount; --i) {
			// Keeps indices 0 to cellCount, which is one marker more than there are cells.
			mTableColumns.remove(i).dispose();
		}
	}

	protected void setColumnMarkerPosition(int index, Composite parentControl, ViewportTracker viewportTracker,
			int colPosition, CellView cell, boolean first) {
		TableColumnMarker col;
		// Indices are passed in ascending order, so a new marker is always appended exactly at
		// `index`.
		if (index >= mTableColumns.size()) {
			col = new TableColumnMarker(parentControl, viewportTracker, this::onColumnDragFinished);
			col.setAction(mResizeColumnAction);
			mTableColumns.add(col);
		}
		else {
			col = mTableColumns.get(index);
		}
		col.setPosition(colPosition);
		col.setFirst(first);
		col.setCell(cell);
	}

	
	/**
	 * Interface to validate the indentation when dragging it (= {@link PositionMarker}).
	 *
	 */
	interface PositionValidator {
		/**
		 * Validate the position of a position marker.
		 * @param target the current position marker
		 * @param mpt the position for the position marker
		 * @return the validated position
		 */
		public int validate(PositionMarker target, int mpt);
	}

	/**
	 * Interface to be called, when the dragging procedure (see {@link PositionMarker})
	 * has finished.
	 *
	 */
	interface PositionMarkerCallback {
		/**
		 * Called when the positions have been set in a {@link PositionMarker}.
		 * Note that only a marker that has been moved out of the ruler can be removed.
		 * 
		 * @param targets the markers that were moved
		 * @param positions the new positions
		 * @param removed TRUE if the marker has been moved out of the ruler
		 */
		public void dragFinished(PositionMarker[] targets, int[] positions, boolean removed);
	}

	/**
	 * Class for a position marker in a ruler.
	 *
	 */
	abstract static class PositionMarker extends Canvas implements MouseListener {
		protected final ViewportTracker mViewport;
		private PositionValidator mValidator;
		private int mPositionMpt;
		private int mPositionPx;
		/**
		 * Integer.MIN_VALUE means "not dragging". Any other value is the x of the mouse down
		 * inside the marker.
		 */
		private int mMouseDownPosition = Integer.MIN_VALUE;
		protected PositionMarkerCallback mCallback;
		private boolean mIgnoreMouseMove;
		private Action mAction;
		
		/**
		 * Constructor.
		 *
		 * @param parent
		 * @param style
		 * @param viewport
		 * @param dragFinishedCallback
		 */
		PositionMarker(Composite parent, int style, ViewportTracker viewport,
				PositionMarkerCallback dragFinishedCallback) {
			super(parent, style);
			mViewport = viewport;

			addPaintListener(this::paintControl);
			// Without a callback, no drag listeners are registered. The tab type toggle relies on
			// this to be click-only.
			if (dragFinishedCallback != null) {
				mCallback = dragFinishedCallback;
				addMouseListener(this);
				addMouseMoveListener(this::mouseMove);
				addKeyListener(KeyListener.keyPressedAdapter(this::keyPressed));
			}
		}

		public void keyPressed(KeyEvent evt) {
			if (isDragging() && evt.keyCode == SWT.ESC) {
				cancelDrag(true);				
			}
		}

		/**
		 * Return the current position in mpt.
		 * @return int
		 */
		public int getPositionMpt() {
			return mPositionMpt;
		}

		/**
		 * Return the current position in screen pixel.
		 * @return int
		 */
		public int getPositionPx() {
			return mPositionPx;
		}

		/**
		 * Get a document action for this position marker.
		 * @return {@link Action}
		 */
		public Action getAction() {
			return mAction;
		}

		/**
		 * Set a document action to a position marker.
		 * @param action the action to set
		 */
		public void setAction(Action action) {
			mAction = action;
		}
		
		/**
		 * Check if it is currently dragged by mouse.
		 * @return boolean
		 */
		public boolean isDragging() {
			if (mMouseDownPosition > Integer.MIN_VALUE) 
				return true;
			
			return false;
		}
		
		/**
		 * Check if it is currently enabled by document action.
		 * @return boolean
		 */
		public boolean isEnabled() {
			if (mAction != null && mAction.isEnabled())
				return true;
			
			return false;
		}

		/**
		 * Set the position mark to a new horizontal position.
		 * @param mpt the new position in mpt
		 */
		public void setPosition(int mpt) {
			mPositionMpt = mpt;
			adjustLocation();
		}

		/**
		 * Return the validator callback for this position marker.
		 * @return {@link PositionValidator}
		 */
		public PositionValidator getValidator() {
			return mValidator;
		}

		/**
		 * Set a validator callback for this position marker.
		 * @param validator the validator
		 */
		public void setValidator(PositionValidator validator) {
			mValidator = validator;
		}

		/**
		 * Adjust the location of this position marker to the current viewport.
		 */
		public void adjustLocation() {
			// While dragging, the marker is not moved back to its stored position by repaints. It
			// also only moves when the pixel position actually changed.
			if (mMouseDownPosition == Integer.MIN_VALUE) {
				int newLocation = mViewport.mptToScreenX(mPositionMpt);
				if (newLocation != mPositionPx) {
					mPositionPx = newLocation;
					setLocation(mPositionPx - getShiftX(), getTop());
				}
			}
		}

		/**
		 * Start dragging the marker.
		 * Saves the mouse cursor position.
		 * @param evt the mouse event in which the saved position is stored
		 */
		public void mouseDown(MouseEvent evt) {
			// Dragging starts only when the marker has an action that is enabled, and only with
			// the left button.
			if (isEnabled() && mCallback != null) {
				if (evt.button != 1)  
					return;
				
				// save mouse position
				mMouseDownPosition = evt.x;
			}
		}

		/**
		 * Finish dragging the marker (with the left mouse button released).
		 * 
		 * @param evt the mouse event that caused this call
		 */
		public void mouseUp(MouseEvent evt) {
			if (mMouseDownPosition != Integer.MIN_VALUE) {
				// button has been pressed in this marker
				if (mCallback != null) {
					// fire event
					Point loc = getLocation();
					int newPosition = loc.x + getShiftX();
					mMouseDownPosition = Integer.MIN_VALUE;
	
					// check if it was moved out of the ruler
					boolean movedOut = evt.y > getSize().y;
					// newPosition is the anchor pixel of where the marker was dragged to.
					// Releasing below the marker's height counts as moved out.
					dragFinished(newPosition, movedOut);
				}
			}
			else {
				// reset cursor just in case
				setCursor(getDisplay().getSystemCursor(getCursorShape()));
			}
		}

		/**
		 * Cancel the current dragging of the position marker.
		 * @param changeCursor TRUE if the mouse cursor should be changed to the default shape
		 */
		protected void cancelDrag(boolean changeCursor) {
			Point loc = getLocation();
			// Restores the last committed pixel position. The stored mpt was never changed during
			// the drag.
			int x = mPositionPx - getShiftX();
			mMouseDownPosition = Integer.MIN_VALUE;
			setLocation(x, loc.y);
			if (changeCursor)
				setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}

		/**
		 * Inform the callback handler that dragging has finished (definitively).
		 * Calls the callback's {@link PositionMarkerCallback#dragFinished(PositionMarker[], int[], boolean)} 
		 * function.
		 * 
		 * @param newPosition
		 * @param movedOut TRUE if the marker has been moved out of the ruler
		 */
		protected void dragFinished(int newPosition, boolean movedOut) {
			mCallback.dragFinished(new PositionMarker[] { this }, new int[] { newPosition }, movedOut);
		}

		/**
		 * Return the shape of the mouse cursor for this marker.
		 * May return the standard swt mouse cursor shape. Default is {@link SWT#CURSOR_ARROW}.
		 * 
		 * @return {@link SWT#CURSOR_ARROW}
		 */
		protected int getCursorShape() {
			return SWT.CURSOR_ARROW;
		}

		public void mouseDoubleClick(MouseEvent e) {
			// does nothing
		}

		/**
		 * Drags the marker while the left mouse button is pressed.
		 *
		 * @param evt the mouse event that is created and handled
		 */
		public void mouseMove(MouseEvent evt) {
			if ((evt.stateMask & SWT.BUTTON1) > 0) {
				if (mMouseDownPosition > Integer.MIN_VALUE) {
					
					// handle only every second move event
					if (mIgnoreMouseMove) {
						// IndentMarker registers its own mouse and move listeners on top of these,
						// so for indent markers each move event reaches mouseMove twice. This flag
						// lets exactly one of the two calls drag.
						mIgnoreMouseMove = false;
						return;
					}
					mIgnoreMouseMove = true;
						
					dragTo(evt.x, evt.y);
				}
			}
		}

		/**
		 * Move the marker while the button of the mouse is pressed.
		 * @param mouseX mouse x position
		 * @param mouseY mouse y position
		 */
		protected void dragTo(int mouseX, int mouseY)
				 {
			Point loc = getLocation();
			// Mouse x is relative to the marker, so the marker's left plus the offset since mouse
			// down plus the shift gives the new anchor pixel.
			int x = loc.x + mouseX - mMouseDownPosition + getShiftX();
			int mpt = mViewport.screenToMptX(x);
			mpt = validate(mpt);

			// reconvert the validated point and move the marker
			x = mViewport.mptToScreenX(mpt) - getShiftX();
			// Validation happens in mpt. The marker is then placed at the pixel of the validated
			// value, so it visibly snaps.
			setLocation(x, loc.y);
		}

		/**
		 * Validates the current mouse move position by using the
		 * validator callback.
		 * @param mpt the horizontal position
		 * @return int
		 */
		protected int validate(int mpt)  {
			if (mValidator != null)
				mpt = mValidator.validate(this, mpt);
			return mpt;
		}

		/**
		 * Paint control method, used to draw the position marker.
		 * @param e the paint event
		 */
		public abstract void paintControl(PaintEvent e);
		
		/**
		 * Get the top line position (= y position).
		 * @return int
		 */
		protected abstract int getTop();
		
		/**
		 * Get the horizontal offset of the left side of this marker.
		 * @return int
		 */
	    protected abstract int getShiftX();

		/**
		 * Return TRUE if this position marker is on the start side (left in LTR)
	     * of the paragraph.
		 * @return boolean
		 */
		public boolean isStartSide() {
			return true;
		}
	}

	/**
	 * Base class for indent pointer shapes.
	 *
	 */
	abstract static class IndentMarker extends PositionMarker {
		static final int WIDTH = 9;

		IndentMarker(Composite parent, ViewportTracker viewport,
				PositionMarkerCallback dragCallback) {
			this(parent, 0, viewport, dragCallback);
		}

		IndentMarker(Composite parent, int style, ViewportTracker viewport,
				PositionMarkerCallback dragCallback) {
			super(parent, style, viewport, dragCallback);
			addPaintListener(this::paintControl);

			setSize(WIDTH, getHeight());
			setLocation(0, getTop());
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEW));
			
			addMouseMoveListener(this::mouseMove);
			addMouseListener(MouseListener.mouseDownAdapter(this::mouseDown));
			addMouseListener(MouseListener.mouseUpAdapter(this::mouseUp));
		}
		
	    @Override
		protected int getCursorShape() {
	        return SWT.CURSOR_SIZEW;
	    }
	    
	    /**
	     * Get the height of the indent pointer.
	     * @return int
	     */
	    protected abstract int getHeight();
	    
	    
		protected int getShiftX() {
			// Centres the 9 pixel wide marker over its position, 9 / 2 = 4.
			return WIDTH / 2;
		}
	}

	/**
	 * Class representing a pointer for the left indent. If it is grabbed at its
	 * upper part, the first line indent pointer is moved along with it.
	 */
	static class LeftIndentMarker extends IndentMarker {
		private final FirstIndentMarker mFirstIndent;
		private boolean mDragWithFirstMarker;

		/**
		 * Constructor.
		 *
		 * @param parent
		 * @param viewport
		 * @param dragCallback
		 * @param firstIndent
		 */
		public LeftIndentMarker(Composite parent,
				ViewportTracker viewport, PositionMarkerCallback dragCallback,
				FirstIndentMarker firstIndent) {
			super(parent, viewport, dragCallback);
			mFirstIndent = firstIndent;
		}
		
		@Override
		public void mouseDown(MouseEvent evt) {
			super.mouseDown(evt);
			// Grabbing the top 5 pixels drags the first line marker along.
			mDragWithFirstMarker = evt.y < 5;
		}

		@Override
		protected void dragTo(int mousePosition, int mouseY)  {
			// save old position
			int x = getLocation().x; 
			
			super.dragTo(mousePosition, mouseY);
			// The same pixel delta as this marker is applied, keeping both markers' distance on
			// screen.
			if (mDragWithFirstMarker) {
				// calculate the difference in x between the left indent marker and the first indent marker and apply to the first one
				int diff = getLocation().x - x;
				Point firstIndentLocation = mFirstIndent.getLocation();
				mFirstIndent.setLocation(firstIndentLocation.x + diff, firstIndentLocation.y);
			}			
		}
		
		@Override
		protected int validate(int mpt) {
			int result = super.validate(mpt);
			if (mDragWithFirstMarker) {
				// calculate first marker position first 
				int diff = mFirstIndent.getPositionMpt() - getPositionMpt();
				int first = mFirstIndent.validate(result + diff);
				result = first - diff;
			}
			return result;
		}
		
		@Override
		protected void dragFinished(int newPosition, boolean movedOut) {
			// Reporting both markers is needed because the first line indent is stored relative to
			// the left indent. When only the left marker moves, the first marker stays where it is
			// on screen, so its relative value changes and has to be sent too. When both are
			// dragged together, that distance is unchanged, so only the left indent is reported.
			if (!mDragWithFirstMarker) {
				// get x position of first indent marker and call callback
				int firstIndent = mFirstIndent.getLocation().x + mFirstIndent.getShiftX();
				
				mCallback.dragFinished(new PositionMarker[] { this, mFirstIndent }, new int[] { newPosition, firstIndent }, movedOut);
			}
			else
				super.dragFinished(newPosition, movedOut);
		}
		
		@Override
		protected void cancelDrag(boolean changeCursor) {
			// The first marker was moved along during the drag, so it is reset too, leaving the
			// cursor to this marker.
			if (mDragWithFirstMarker) {
				// also reset the first indent marker
				mFirstIndent.cancelDrag(false);
			}
			super.cancelDrag(changeCursor);
		}

		// paint pointer symbol
		public void paintControl(PaintEvent e) {

			int h = getHeight() - 1;
			int hh = 4;
			int w = WIDTH - 1;
			int points[] = new int[12];
			
			// Six points form a pentagon: (0,h), (0,hh), (w/2,0), (w,hh), (w,h), (0,h). It points
			// up with its tip at the top.
			points[1] = h;
			points[3] = hh;
			points[4] = w / 2;
			points[6] = w;
			points[7] = hh;
			points[8] = w;
			points[9] = h;
			points[11] = h;

			Color darkGray = e.display.getSystemColor(SWT.COLOR_DARK_GRAY);
			Color white = e.display.getSystemColor(SWT.COLOR_WHITE);

			e.gc.setAntialias(SWT.OFF);
			e.gc.setForeground(darkGray);
			e.gc.setBackground(white);
			e.gc.fillPolygon(points);
			e.gc.drawPolygon(points);

			// With h = 11 and hh = 4, the line at y = 7 marks the lower part from the upper part
			// that grabs both markers.
			int mid = h - hh;
			e.gc.setForeground(darkGray);
			e.gc.drawLine(1, mid, 0 + w - 1, mid);
		}

		@Override
		protected int getTop() {
			return 8;
		}
		
		@Override
	    protected int getHeight() {
			return 12;		
		}
	}

	/**
	 * Class representing a position in a horizontal ruler for a right indent.
	 *
	 */
	static class RightIndentMarker extends IndentMarker {

		/**
		 * Constructor.
		 *
		 * @param parent
		 * @param viewport
		 * @param dragCallback
		 */
		public RightIndentMarker(Composite parent,
				ViewportTracker viewport, PositionMarkerCallback dragCallback) {
			super(parent, viewport, dragCallback);
		}

		// paint pointer symbol
		public void paintControl(PaintEvent e) {
			int h = getHeight() - 1;
			int hh = (h + 1) / 2;
			int w = WIDTH - 1;
			int points[] = new int[12];
			
			points[1] = h;
			points[3] = hh;
			points[4] = w / 2;
			points[6] = w;
			points[7] = hh;
			points[8] = w;
			points[9] = h;
			points[11] = h;

			Color darkGray = e.display.getSystemColor(SWT.COLOR_DARK_GRAY);
			Color white = e.display.getSystemColor(SWT.COLOR_WHITE);

			e.gc.setAntialias(SWT.OFF);
			e.gc.setForeground(darkGray);
			e.gc.setBackground(white);
			e.gc.fillPolygon(points);
			e.gc.drawPolygon(points);
		}

		@Override
		protected int getTop() {
			return 8;
		}
		
		@Override
	    protected int getHeight() {
	        return 8;
	    }

		@Override
	    public boolean isStartSide() {
		    return false;
		}
	}

	/**
	 * Class representing an indent pointer for the first line.
	 *
	 */
	static class FirstIndentMarker extends IndentMarker {
		/**
		 * Constructor.
		 *
		 * @param parent
		 * @param viewport
		 * @param dragCallback
		 */
		public FirstIndentMarker(Composite parent,
				ViewportTracker viewport, PositionMarkerCallback dragCallback) {
			super(parent, viewport, dragCallback);
		}

		@Override
		protected int getTop() {
			return 0;
		}

		// paint pointer symbol
		public void paintControl(PaintEvent e) {
			int w = WIDTH - 1;
			int h = getHeight() - 1;
			int hr = h - (w / 2);
			int points[] = new int[12];
			
			// Points (0,0), (0,hr), (w/2,h), (w,hr), (w,0), (0,0) give a downward pointer. With w
			// = 8 and h = 7, hr is 3.
			points[3] = hr;
			points[4] = w / 2;
			points[5] = h;
			points[6] = w;
			points[7] = hr;
			points[8] = w;

			Color darkGray = e.display.getSystemColor(SWT.COLOR_DARK_GRAY);
			Color white = e.display.getSystemColor(SWT.COLOR_WHITE);

			e.gc.setAntialias(SWT.OFF);
			e.gc.setForeground(darkGray);
			e.gc.setBackground(white);
			e.gc.fillPolygon(points);
			e.gc.drawPolyline(points);
		}

		@Override
		protected int getHeight() {
			return 8;
		}
	}

	/**
	 * Class representing a single tab mark for the current paragraph.
	 *
	 */
	class TabTypeMarker extends PositionMarker {
		private Tab mValue;
		private int mTop = -1;
		private boolean mRemoved;

		public TabTypeMarker(Composite parent, ViewportTracker viewport, Tab value,
				PositionMarkerCallback dragCallback) {
			this(parent, SWT.TRANSPARENT, viewport, value, dragCallback);
		}

		public TabTypeMarker(Composite parent, int style,
				ViewportTracker viewport, Tab value,
				PositionMarkerCallback dragCallback) {
			super(parent, style, viewport, dragCallback);
			mValue = value;
			setSize(8, 16);
		}

		public void setLocation(int x, int y) {
			super.setLocation(x, y);
			// Remembers the last y so adjustLocation, which passes getTop(), keeps the marker's
			// vertical position.
			mTop = y;
		}

		@Override
		protected int getTop() {
			// Before the first setLocation, mTop is -1 and the widget's current y is used.
			return mTop < 0 ? getLocation().y : mTop;
		}

		/**
		 * Return the current tab values of this position marker.
		 * @return {@link Tab}
		 */
		public Tab getValue() {
			return mValue;
		}

		/**
		 * Return the type of this position marker.
		 * @return {@link TabType}
		 */
		public TabType getType() {
			return mValue.getTabType();
		}

		/**
		 * Set a new tab value to this position marker value and repaint it.
		 * @param value the new tab value
		 */
		public void setValue(Tab value) {
			mValue = value;
			redraw();
		}

		protected int getWidth() {
			return 8;
		}

		@Override
		protected void dragTo(int mouseX, int mouseY)  {
			// hide the marker while it is moved out of the ruler
			super.dragTo(mouseX, mouseY);
			// The flag is set anew on every move, so dragging back into the ruler shows the marker
			// again.
			mRemoved = mouseY > getSize().y;
		}

		@Override
		public void paintControl(PaintEvent e) {
			if (mRemoved)
				return;

			paintTabSymbol(e, getWidth() / 2, 15);
		}

		/**
		 * Paint the symbols for the tab position. 
		 * 
		 * @param e paint event
		 * @param x position of paint in pixels
		 * @param y y position of paint
		 */
		protected void paintTabSymbol(PaintEvent e, int x, int y) {
			// draw symbol corresponding to the tab position type
			e.gc.setLineWidth(1);
			e.gc.setAntialias(SWT.OFF);
			e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
			switch (getIconType()) {
			case LEFT:
				// "L"
				x -= 4;
				e.gc.drawLine(x, y, x + 5, y);
				e.gc.drawLine(x, y - 1, x + 5, y - 1);
				e.gc.drawLine(x + 1, y, x + 1, y - 5);
				e.gc.drawLine(x, y, x, y - 5);
				break;

			case RIGHT:
				// "inverted L"
				x += 3;
				e.gc.drawLine(x - 5, y, x, y);
				e.gc.drawLine(x - 5, y - 1, x, y - 1);
				e.gc.drawLine(x, y, x, y - 5);
				e.gc.drawLine(x - 1, y, x - 1, y - 5);
				break;

			case DECIMAL:
				// "inverted T" with a dot
				e.gc.drawLine(x - 3, y, x + 4, y);
				e.gc.drawLine(x - 3, y - 1, x + 4, y - 1);
				e.gc.drawLine(x + 1, y, x + 1, y - 5);
				e.gc.drawLine(x, y, x, y - 5);
				e.gc.drawLine(x + 3, y - 5, x + 4, y - 5);
				e.gc.drawLine(x + 3, y - 4, x + 4, y - 4);
				break;

			case CENTERED:
				// "inverted T"
				e.gc.drawLine(x - 3, y, x + 4, y);
				e.gc.drawLine(x - 3, y - 1, x + 4, y - 1);
				e.gc.drawLine(x, y, x, y - 5);
				e.gc.drawLine(x + 1, y, x + 1, y - 5);
				break;
				
			default:
				break;
			}
		}
		
		
		protected TabType getIconType() {
			/*
			 * Because the given TabType is independent of direction
			 * the final look of the icon depends on the current 
			 * LTR/RTL setting; therefore change these here.
			 */
			TabType type = getType();
			// The stored type does not depend on direction. In RTL, the icon, its anchor shift and
			// the toggle tooltip use the mirrored type.
			if (mRtl) {
				switch (type) {
				case LEFT:
					type = TabType.RIGHT;
					break;
				case RIGHT:
					type = TabType.LEFT;
					break;
				default:
					break;
				}
			}
			return type;
		}


		@Override
		protected int getShiftX() {
			// Aligns the symbol's stem with the position. Painted at x = 4, LEFT's stem is at 0,
			// RIGHT's at 7, and CENTERED's and DECIMAL's at 4.
			switch (getIconType()) {
			case RIGHT:
				return 7;

			case CENTERED:
			case DECIMAL:
				return 4;
				
			case LEFT:
			default:
				return 0;
			}
		}
	}

	/**
	 * Toggle button to select the tab type. No moving is possible, just clicking.
	 *
	 */
	class TabTypeToggle extends TabTypeMarker {
		public TabTypeToggle(Composite parent, ViewportTracker viewport) {
			super(
					parent,
					SWT.NONE,
					viewport,
					new Tab(UnitValue.NULL, TabType.LEFT, UnderlineStyle.DEFAULT),
					null);
			// The null callback means PositionMarker registered no mouse listener, so this one is
			// the only click handler.
			addMouseListener(MouseListener.mouseDownAdapter(this::mouseDown));
			setSize(16, 16);
			updateToolTip();
		}

		/**
		 * Change the tab type to the next one in the list. Loops through all tab
		 * types subsequently.
		 * @param evt the mouse event
		 */
		@Override
		public void mouseDown(MouseEvent evt) {
			if (evt.button != 1)  
				return;
			
			// switch to the next type
			int next = (getType().ordinal() + 1) % TabType.values().length;
			// Cycles through the TabType constants in declaration order and wraps to the first
			// after the last.
			setValue(new Tab(UnitValue.NULL, TabType.values()[next], UnderlineStyle.DEFAULT));
		}

		@Override
		public void paintControl(PaintEvent e) {
			paintTabSymbol(e, getWidth() / 2, 11);
		}

		@Override
		protected int getWidth() {
			return 16;
		}

		@Override
		public void setValue(Tab value) {
			super.setValue(value);
			updateToolTip();
		}

		/**
		 * Update the tooltip for this marker, e.g. in case the tab type changes.
		 */
		protected void updateToolTip() {
			// The message key uses the icon type, so in RTL the tooltip names the mirrored type.
			setToolTipText(Messages.getString("TabTypeToggle." + getIconType()));
		}
	}

	/**
	 * Marker for the border/left position of a table column.
	 *
	 */
	static class TableColumnMarker extends PositionMarker {
		private CellView mCell; 
		private boolean mFirst;
		
		/**
		 * Constructor.
		 *
		 * @param parent
		 * @param viewport
		 * @param dragFinishedCallback
		 */
		TableColumnMarker(Composite parent, ViewportTracker viewport, 
				PositionMarkerCallback dragFinishedCallback) {
			super(parent, SWT.NONE, viewport, dragFinishedCallback);
			setSize(10, 16);
			setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEW));
		}
		
		// Paint vertical dotted lines at 1, 5 and 9,
		// respectively.
		@Override
		public void paintControl(PaintEvent e) {
			e.gc.setLineStyle(SWT.LINE_DOT);
			e.gc.setLineWidth(2);
			e.gc.drawLine(1, 0, 1, 16);
			e.gc.drawLine(5, 0, 5, 16);
			e.gc.drawLine(9, 0, 9, 16);
		}

		@Override
		protected int getTop() {
			return 0;
		}
		
		@Override
		protected int getShiftX() {
			// Centres the 10 pixel wide marker on the column border.
			return 5;
		}

		/**
		 * TRUE if this column marker represents the first border of the table row.
		 * @return the first
		 */
		public boolean isFirst() {
			return mFirst;
		}

		/**
		 * Set the flag if this column marker represents the first border of the table row.
		 * @param first the first to set
		 */
		public void setFirst(boolean first) {
			mFirst = first;
		}

		/**
		 * Return the current table cell view associated with this column marker.
		 * @return the cell
		 */
		public CellView getCell() {
			return mCell;
		}

		/**
		 * Set a new table cell view associated with this column marker.
		 * @param cell the cell to set
		 */
		public void setCell(CellView cell) {
			mCell = cell;
		}
	}
}
