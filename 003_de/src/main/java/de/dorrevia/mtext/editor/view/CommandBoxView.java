/*
 * Draws box commands as ruled frame lines, and only BOX_LINE and BOX_END commands take up space or
 * draw anything. Column positions come from the command's parameters: the first parameter is the
 * left edge and the last is the right edge. When the view knows an earlier box with more than one
 * parameter, that box decides the width and the left offset. Rendering climbs from the parent line
 * to its paragraph and section to find the previous box line, then joins that line's horizontal
 * rule to this one with one vertical line per column. setParent must be called before render can
 * draw.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Layer;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.CommandBox;
import de.dorrevia.mtext.editor.model.Constants;

/**
 * Darstellung der [BoxCommand]-Befehle als Rahmenlinien.
 */
public class CommandBoxView extends AbstractCommandView implements ParentedAtomicView {

    private FormattedView mParent;

    /**
     * Supplies the column positions used for width, left offset and vertical lines; it is null
     * when no earlier box has more than one parameter.
     */
    private final CommandBox mPreviousBox;

    public CommandBoxView(CommandBox command) {
        // Passing the command's predecessor means the command itself is never chosen as its own
        // previous box.
        this(command, command.getPrevious());
    }

    CommandBoxView(CommandBox command, CommandBox previousCommand) {
        super(command, null);
        // Das erste vorherige Kommando mit mehr als einem Parameter
        mPreviousBox = findPreviousBox(previousCommand);
    }

    static public CommandBox findPreviousBox(CommandBox command) {
        // The walk starts at the given command itself and follows getPrevious until the chain
        // ends. Example: for C in the chain A(3 params) then B(1 param) then C, the walk starts at
        // B, skips it and returns A.
        for ( ; command != null; command = command.getPrevious()) {
            if (command.getParameterCount() > 1) {
                return command;
            }
        }
        return null;
    }

    @Override
    public int getHeight() {
        // Lines of other box types get zero height, so they take no vertical space.
        return isBoxLine() ? mCommand.getFont().getLineSpacing() : 0;
    }

    @Override
    public int getWidth() {
        if (!isBoxLine()) {
            return 0;
        }
        CommandBox command = (CommandBox)mCommand;
        int param = command == null ? 0 : command.getParameterCount();
        // The previous box always has more than one parameter, so its last parameter wins.
        // Example: a previous box (0, 2000, 5000) gives a width of 5000 whatever this command
        // holds.
        if (mPreviousBox != null) {
            command = mPreviousBox;
            param = command.getParameterCount();
        }
        if(command == null || param <= 1) {
            // This fallback is used only when neither this command nor a previous box has at least
            // two parameters.
            return 100; // default width
        } else {
            return command.getParameter(param-1);
        } 
    }

    @Override
    public int getDescent() {
        return 0;
    }

    @Override
    public int getLeading() {
        return 0;
    }

    @Override
    public int breakCandidate() {
        return isBoxLine() ? 600 : 300;
    }

    private boolean isBoxLineView(FormattedView line) {
        // A line counts as a box line only when its first child is a CommandBoxView of type
        // BOX_LINE or BOX_END.
        if (line instanceof LineView &&
                line.getChildCount() > 0 && 
                line.getChild(0) instanceof CommandBoxView &&
                ((CommandBoxView) line.getChild(0)).isBoxLine()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isBoxLine() {
        if (mCommand == null) {
            return false;
        }
        CommandBox.BoxCommandType type = ((CommandBox)mCommand).getBoxType();
        if(CommandBox.BOX_LINE.equals(type) || CommandBox.BOX_END.equals(type)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sucht die vorherige Box-Zeile in den vorangehenden Absätzen.
     * @param searchInThis Auch im aktuellen Absatz suchen?
     * @return LineView oder null
     */
    private LineView findPreviousBoxLine(boolean searchInThis) {
        // This needs mParent to be a line inside a paragraph inside a section; a null in that
        // chain fails here.
        FormattedView paragraph = mParent.getParent();
        FormattedView section = paragraph.getParent();
        int idx = section.getChildIndex(paragraph);
        if (searchInThis) {
            FormattedView line = paragraph.getFirstItem();
            // Skipping mParent keeps the view from finding its own line.
            if (line != mParent && isBoxLineView(line)) {
                return (LineView)line;
            }
        }
        for ( ; idx > 0; ) {
            paragraph = (FormattedView) section.getChild(--idx);
            if (paragraph instanceof PageBreakView) {
                return null; // Seitenumbruch --> keine
            }
            FormattedView line = paragraph.getLastItem();
            // A preceding paragraph whose last line is a box line ends the search with no result,
            // before its first line is checked.
            if (isBoxLineView(line)) {
                return null;
            }
            line = paragraph.getFirstItem();
            if (isBoxLineView(line)) {
                return (LineView)line;
            }
        }
        return null;
    }
    
    public int getBackgroundRelLeft() {
        int result = 0;
        if (!isBoxLine()) {
            return result;
        }
        CommandBox command = (CommandBox)mCommand;
        CommandBox.BoxCommandType type = command.getBoxType();
        if(!(CommandBox.BOX_LINE.equals(type) || CommandBox.BOX_END.equals(type))) {
            return result;
        }
        int param = command.getParameterCount();
        // As in getWidth, the previous box's first parameter overrides this command's own left
        // edge.
        if (mPreviousBox != null) {
            command = mPreviousBox;
            param = command.getParameterCount();
        }
        if(param > 1) {
            result = result + command.getParameter(0);
        }
        return result;
    }
    
    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
        if(mParent == null) {
            return;
        }
        if(!isBoxLine()) {
            return;
        }
        // A value of -1 means no previous box line was found, so renderBox draws only the
        // horizontal rule.
        int prevAbsTop = -1;
        int prevHeight = -1;
        if (mPreviousBox != null) {
            CommandBox.BoxCommandType type = ((CommandBox)mCommand).getBoxType();
            // Only BOX_END also looks in the current paragraph; BOX_LINE starts with the preceding
            // paragraphs.
            LineView line = findPreviousBoxLine(CommandBox.BOX_END.equals(type));
            if (line != null) {
                prevAbsTop = line.getAbsTop();
                prevHeight = line.getHeight() - line.getDescent();
            }
        }
        renderBox(device, clipRect, x, y, (CommandBox)mCommand, mPreviousBox,
                mParent.getAbsTop(), mParent.getRelLeft(), getHeight(), getWidth(),
                prevAbsTop, prevHeight);
    }
    
    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean isCurrentRow) {
        // Kein Hintergrund
    }

    static void renderBox(Device device, Rectangle clipRect, int x, int y,
            CommandBox command, CommandBox previousBox, 
            int lineAbsTop, int lineRelLeft, int lineHeight, int width,
            int prevAbsTop, int prevHeight) {

        CommandBox.BoxCommandType type = command.getBoxType();
        if(!(CommandBox.BOX_LINE.equals(type) || CommandBox.BOX_END.equals(type))) {
            return;
        }
        // relX moves the parameter offsets into the coordinate system of x by removing the line's
        // own left offset.
        int relX = x - lineRelLeft;
        // The MAX/MIN start values let min and max take whichever real edge comes first. Example:
        // own (500, 3000) and previous (0, 2000, 4000) with relX 100 give left 100 and right 4100.
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int param = command.getParameterCount();
        if (param > 1) {
            right = relX + command.getParameter(param - 1);
            left = relX + command.getParameter(0);
        }
        if (previousBox != null) {
            command = previousBox;
            param = command.getParameterCount();
            if (param > 1) {
                right = Math.max(right, relX + command.getParameter(param - 1));
                left = Math.min(left, relX + command.getParameter(0));
            }
        }

        // When a previous box is given, param now holds that box's count, so the loop below
        // indexes only valid parameters.
        if (param <= 1) {
            return; // Nichts zu zeichnen
        }

        // The horizontal rule sits half the line height above y.
        int top = y - lineHeight / 2;
        // horizontaler Strich
        device.drawLine(Color.BLACK,
                new LineWidth(Constants.DEFAULT_BOX_LINE_WIDTH_TWIPS, LineWidth.LineWidthUnit.STANDARD),
                PenStyle.PS_SOLID, left, top, right, top, false);
        if (previousBox != null && prevAbsTop >= 0) {
            // Die horizontale Linie der vorherigen Zeile
            final int t1 = prevAbsTop - prevHeight / 2;
            final int t2 = lineAbsTop;
            // This shifts the previous line's rule from absolute coordinates into this call's y
            // coordinates. Example: prevAbsTop 1000 and prevHeight 200 give t1 900; with
            // lineAbsTop 1500 and y 1700, prevTop is 1100.
            int prevTop = y - t2 + t1;

            // Vertikale Linien
            for (int i = 0; i < param; i++) {
                int xx = previousBox.getParameter(i) + x - lineRelLeft;
                device.drawLine(Color.BLACK,
                        new LineWidth(Constants.DEFAULT_BOX_LINE_WIDTH_TWIPS, LineWidth.LineWidthUnit.STANDARD),
                        PenStyle.PS_SOLID, xx, prevTop, xx, top, false);
            }
        }
    }
    
    @Override
    public FormattedView getParent() {
        return mParent;
    }

    @Override
    public void setParent(FormattedView view) {
        // The container sets this; until it does, render draws nothing.
        mParent = view;
    }

    @Override
    public String toString() {
        return mCommand.toString();
    }

    /**
     * Returns the layer on which this view is located
     * @return Layer
     */
    @Override
    public Layer getLayer() {
        return Layer.TEXT;
    }

    CommandBox getPreviousBox() {
        return mPreviousBox;
    }
}
