/*
 * Draws a narrow vertical ruler canvas with tick marks and numbers down the current page. Page
 * positions come from getRegionInfo, and getViewportTracker maps them to screen y values.
 * paintControl steps through the page by a fixed amount and labels every fourth tick. It leaves
 * out ticks that would land too close to the last mark drawn. show and hide switch the canvas
 * width hint between 16 and 0, so the ruler takes no space while hidden.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.editor.controller.AbstractRulerAdapter;
import de.dorrevia.mtext.tonic.editor.controller.VerticalRulerAdapter;
import de.dorrevia.mtext.tonic.swt.ViewportTracker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Paints tick marks centred on x = 8, which is half of the 16-pixel width hint.
 */
public class VerticalRuler extends AbstractRuler implements VerticalRulerAdapter {

    public VerticalRuler(ViewportTracker viewportTracker) {
        super(viewportTracker);
    }

    @Override
    protected Control createControl(Composite parent) {
        Canvas control = new Canvas(parent, SWT.NONE);

        GridData vrData = new GridData(SWT.BEGINNING, SWT.FILL, false, true, 1, 1);
        vrData.widthHint = 16;
        control.setLayoutData(vrData);

        control.addPaintListener(this::paintControl);
        return control;
    }

    @Override
    public void show(Composite parent) {
        // Restores the width that hide set to 0. The cast relies on createControl having installed
        // GridData.
        super.show(parent);

        GridData vrData = (GridData) getControl().getLayoutData();
        vrData.widthHint = 16;
    }

    @Override
    public void hide() {
        super.hide();

        Control control = getControl();
        // hide zeroes the width only once a control exists.
        if (control != null) {
            GridData vrData = (GridData) getControl().getLayoutData();
            vrData.widthHint = 0;
        }
    }

    /**
     * Redraws the damaged area, then draws one mark per step from the page start down to the page
     * end or the bottom of the damaged area.
     */
    public void paintControl(PaintEvent e) {
        Canvas canvas = (Canvas) getControl();
        canvas.drawBackground(e.gc, e.x, e.y, e.width, e.height);
        e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
        e.gc.setLineWidth(1);

        int cnt = 0;
        final int charHeight = e.gc.getFontMetrics().getHeight();
        final int halfCharHeight = charHeight / 2;
        // Starts true so that, if ticks 1 to 3 are all skipped as too close, tick 4 finds the
        // previous drawn mark was also "text" (tick 0) and switches on tiny mode.
        boolean prevWasText = true;

        // Once tiny is set it stays set for this paint: only numbers are drawn, each at least one
        // character height below the previous one.
        boolean tiny = false;

        AbstractRulerAdapter.RegionInfo regionInfo = getRegionInfo();

        // When there is no region, only the background is painted.
        if (regionInfo == null)
            return;

        final double pageStart = regionInfo.getPagePosition();
        final double pageEnd = pageStart + regionInfo.getPageSize();
        double mpt = pageStart;

        ViewportTracker viewportTracker = getViewportTracker();
        // The page start's screen y is the reference for the spacing check on the first ticks.
        int prevPosY = viewportTracker.mptToScreenY((int) mpt);
        while (mpt <= pageEnd) {
            int px = viewportTracker.mptToScreenY((int) mpt);
            // Only ticks whose screen position is above the bottom of the damaged region are drawn,
            // so painting stops at the first tick below that point.
            if (px > e.y + e.height)
                break;

            boolean printText = cnt > 0 && cnt % 4 == 0;
            if (printText && prevWasText)
                tiny = true;
            // Minimum pixel gap to the last drawn mark: 8 normally, the font height in tiny mode.
            int needed = tiny ? charHeight : 8;

            // The first tick is always drawn; later ones only when more than needed pixels below
            // the last drawn mark.
            if (cnt == 0 || px - prevPosY > needed) {
                if (printText) {
                    prevWasText = true;
                    // The label counts labelled ticks: tick 4 prints "1", tick 8 prints "2".
                    String val = String.valueOf(cnt / 4);
                    int width = 0;
                    for (int i = 0; i < val.length(); i++)
                        width += e.gc.getAdvanceWidth(val.charAt(i));
                    // Centres the text horizontally on x = 8 using summed advance widths, and
                    // vertically on the tick.
                    e.gc.drawString(val, 8 - width / 2, px - halfCharHeight);
                    prevPosY = px;
                } else {
                    if (!tiny) {
                        // Only tick 0 counts as text here, so after any plain tick the next
                        // labelled tick does not trigger tiny mode.
                        prevWasText = cnt == 0;
                        int len = getLineLen(cnt);
                        // Centres the line on x = 8. Length 8 runs from 4 to 12, length 4 from 6
                        // to 10, and length 2 from 7 to 9.
                        int xpos = 8 - len / 2 - len % 2;
                        e.gc.drawLine(xpos, px, xpos + len, px);
                        prevPosY = px;
                    }
                }
            }
            // step of one tick in mpt
            mpt += 7086.614173228346;
            cnt++;
        }
    }

    /**
     * Tick length by position: multiples of 4 give 8, other even ticks give 4, and odd ticks give
     * 2. Labelled ticks take the text branch, so only tick 0 is drawn at length 8.
     */
    private int getLineLen(int cnt) {
        if (cnt % 4 == 0)
            return 8;
        else if (cnt % 2 == 0)
            return 4;
        return 2;
    }
}
