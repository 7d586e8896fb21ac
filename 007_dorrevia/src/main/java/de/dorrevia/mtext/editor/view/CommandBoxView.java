/*
 * Lays out and draws the frame lines of box commands inside a text line. Only BOX_LINE and BOX_END
 * commands take up space. Each one draws a horizontal line across the widest extent of its own
 * parameters and those of the nearest earlier box command with more than one parameter. It then
 * draws vertical lines up to the earlier box line it finds in this or preceding paragraphs. The
 * parameters serve as horizontal offsets from the line's left edge: the first is the left edge,
 * the last is the right edge and width, and every parameter of the earlier box marks a vertical
 * line.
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

public class CommandBoxView extends AbstractCommandView implements ParentedAtomicView {
    private FormattedView mParent;
    /**
     * The nearest earlier command with two or more parameters; its parameters take precedence for
     * width and left offset, and it supplies the vertical lines.
     */
    private final CommandBox mPreviousBox;

    public CommandBoxView(CommandBox command) {
        this(command, command.getPrevious());
    }

    CommandBoxView(CommandBox command, CommandBox previousCommand) {
        super(command, null);
        this.mPreviousBox = findPreviousBox(previousCommand);
    }

    /**
     * The walk starts at the given command, and the public constructor passes the previous
     * command, so the box's own command is never chosen. The result is null if no earlier command
     * has two or more parameters.
     */
    public static CommandBox findPreviousBox(CommandBox command) {
        while (command != null) {
            if (command.getParameterCount() > 1) {
                return command;
            }

            command = command.getPrevious();
        }
        return null;
    }

    @Override
    public int getHeight() {
        // A box line is one line spacing of the command's font high; any other box type takes no
        // space.
        return isBoxLine() ? mCommand.getFont().getLineSpacing() : 0;
    }

    @Override
    public int getWidth() {
        if (!isBoxLine()) {
            return 0;
        }


        // The width is the last parameter, taken from the previous box if one exists. For example,
        // parameters 200, 1500 and 3000 give 3000. If neither command has two or more parameters,
        // the width falls back to 100.
        CommandBox command = (CommandBox) mCommand;
        int param = command == null ? 0 : command.getParameterCount();

        if (mPreviousBox != null) {
            command = mPreviousBox;
            param = command.getParameterCount();
        }

        if (command != null && param > 1) {
            return command.getParameter(param - 1);
        }

        return 100;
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
        if (line instanceof LineView &&
                line.getChildCount() > 0 &&
                line.getChild(0) instanceof CommandBoxView &&
                ((CommandBoxView) line.getChild(0)).isBoxLine()
        ) {
            return true;
        }

        return false;
    }

    /**
     * Both BOX_LINE and BOX_END count as box lines; a null command does not.
     */
    private boolean isBoxLine() {
        if (mCommand == null) {
            return false;
        }

        CommandBox.BoxCommandType type = ((CommandBox) mCommand).getBoxType();
        if (!CommandBox.BOX_LINE.equals(type) && !CommandBox.BOX_END.equals(type)) {
            return false;
        }
        return true;
    }

    /**
     * Searches for the box line that the vertical lines connect to. With startInThis set, it first
     * checks the first line of this paragraph, skipping this line. It then steps back through
     * earlier paragraphs in the section. A page break stops the search with null, and so does a
     * paragraph whose last line is a box line. Otherwise the first box line found at the start of
     * a paragraph is returned. It requires the parent line, paragraph and section to be set.
     */
    private LineView findPreviousBoxLine(boolean startInThis) {

        FormattedView paragraph = mParent.getParent();
        FormattedView section = paragraph.getParent();
        int idx = section.getChildIndex(paragraph);

        if (startInThis) {
            FormattedView line = paragraph.getFirstItem();
            if (line != mParent && isBoxLineView(line)) {
                return (LineView) line;
            }
        }

        while (idx > 0) {
            idx--;
            paragraph = (FormattedView) section.getChild(idx);
            if (paragraph instanceof PageBreakView) {
                return null;
            }

            FormattedView line = paragraph.getLastItem();
            if (isBoxLineView(line)) {
                return null;
            }

            line = paragraph.getFirstItem();
            if (isBoxLineView(line)) {
                return (LineView) line;
            }
        }

        return null;
    }

    public int getBackgroundRelLeft(){
        int result = 0;
        if(!isBoxLine()){
            return result;
        }

        CommandBox command = (CommandBox) mCommand;
        CommandBox.BoxCommandType type = command.getBoxType();

        if (!CommandBox.BOX_LINE.equals(type) && !CommandBox.BOX_END.equals(type)) {
            return result;
        }

        // The left offset is the first parameter, and the previous box takes precedence again;
        // parameters 200 and 3000 give 200.
        int param = command.getParameterCount();
        if (mPreviousBox != null) {
            command = mPreviousBox;
            param = command.getParameterCount();
        }

        if(param > 1){
            result += command.getParameter(0);
        }
        return result;
    }

    @Override
    public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
        // Nothing can be drawn until a line has attached itself through setParent, because the
        // vertical lines need the parent chain.
        if (mParent == null) {
            return;
        }

        if (!isBoxLine()) {
            return;
        }

        int prevAbsTop = -1;
        int prevHeight = -1;
        if (mPreviousBox != null) {
            CommandBox.BoxCommandType type = ((CommandBox) mCommand).getBoxType();
            // Only a BOX_END also looks at earlier lines of its own paragraph.
            LineView line = findPreviousBoxLine(CommandBox.BOX_END.equals(type));
            if (line != null) {
                prevAbsTop = line.getAbsTop();
                // The descent is excluded so that the vertical lines meet the middle of the
                // earlier line's text height, matching the point where this line draws.
                prevHeight = line.getHeight() - line.getDescent();
            }
        }

        renderBox(device, clipRect, x, y, (CommandBox) mCommand, mPreviousBox, mParent.getAbsTop(), mParent.getRelLeft(), getHeight(), getWidth(), prevAbsTop, prevHeight);

    }

    @Override
    public void renderBackground(Device device, Rectangle clipRect, int x, int y, boolean selected, boolean selectable) {
    }

    static void renderBox(Device device, Rectangle clipRect, int x, int y, CommandBox command, CommandBox previousBox,
                         int lineAbsTop, int lineRelLeft, int lineHeight, int width, int prevAbsTop, int prevHeight) {

        CommandBox.BoxCommandType type = command.getBoxType();
        if (!CommandBox.BOX_LINE.equals(type) && !CommandBox.BOX_END.equals(type)) {
            return;
        }

        // Converting x to the line's left edge makes every parameter an offset from that edge. The
        // sentinel start values let min and max merge the extents of both boxes. Example: x 1000,
        // lineRelLeft 400 and parameters 200 and 3000 give left 800 and right 3600. A previous box
        // with parameters 100 and 2500 widens left to 700.
        int relX = x - lineRelLeft;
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

        // After the reassignment above, param counts the previous box when one is present.
        // Returning here ensures the MAX and MIN sentinels are never drawn.
        if (param <= 1) {
            return;
        }

        int top = y - lineHeight/2;
        device.drawLine(Color.BLACK, new LineWidth(Constants.DEFAULT_BOX_LINE_WIDTH_TWIPS, LineWidth.LineWidthUnit.STANDARD), PenStyle.PS_SOLID, left, top, right, top, false);

        if (previousBox != null && prevAbsTop >= 0) {
            int t1 = prevAbsTop - prevHeight / 2;
            int t2 = lineAbsTop;

            // Shifts the earlier line's absolute mid-height by the offset between this line's
            // absolute top and its device y. The vertical lines therefore run in device
            // coordinates from that point down to this line's horizontal line.
            int prevTop = y - t2 + t1;
            // One vertical line is drawn at each parameter of the previous box.
            for (int i = 0; i < param; i++) {
                int xx = previousBox.getParameter(i) + x - lineRelLeft;
                device.drawLine(Color.BLACK, new LineWidth(Constants.DEFAULT_BOX_LINE_WIDTH_TWIPS, LineWidth.LineWidthUnit.STANDARD), PenStyle.PS_SOLID, xx, prevTop, xx, top, false);
            }
        }
    }

    @Override
    public FormattedView getParent() {
        return mParent;
    }

    @Override
    public void setParent(FormattedView view) {
        this.mParent = view;
    }

    @Override
    public String toString() {
        return this.mCommand.toString();
    }

    @Override
    public Layer getLayer() {
        return Layer.TEXT;
    }

    CommandBox getPreviousBox() {
        return mPreviousBox;
    }
}
