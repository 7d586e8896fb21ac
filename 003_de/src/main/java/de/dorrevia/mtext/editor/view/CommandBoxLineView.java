/*
 * A line view that counts as a box line when its first child is a CommandBoxView. That child then
 * supplies the background offset, the box view itself and the previous box command. Empty lines,
 * or lines starting with another view, report offset 0 and null.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.CommandBox;

public class CommandBoxLineView extends LineView
{
    public CommandBoxLineView( ParagraphView paragraph, int documentStartOffset) {
        super( paragraph, documentStartOffset);
    }

    public CommandBoxLineView( ParagraphView paragraph, int documentStartOffset, boolean showSpellErrors) {
        super( paragraph, documentStartOffset, showSpellErrors);
    }

    @Override
    public int getBackgroundRelLeft() {
        int result = 0;

        if( this.getChildCount() > 0) {
            View v = this.getChild(0);
            if( v instanceof CommandBoxView) {
                CommandBoxView bv = (CommandBoxView) v;
                result += bv.getBackgroundRelLeft();
            }
        }

        return result;
    }

    @Override
    boolean isBoxLine() {
        if( this.getChildCount() > 0 && this.getChild(0) instanceof CommandBoxView)
            return true;
        else
            return false;
    }

    /**
     * Both accessors cast child 0 only after isBoxLine has confirmed it is a CommandBoxView.
     */
    public CommandBoxView getCommandBoxView() {
        if( this.isBoxLine()) {
            CommandBoxView bv = (CommandBoxView) this.getChild( 0);
            return bv;
        }
        else
            return null;
    }

    public CommandBox getPreviousBoxCommand() {
        if( this.isBoxLine()) {
            CommandBoxView bv = (CommandBoxView) this.getChild( 0);
            return bv.getPreviousBox();
        }
        else
            return null;
    }
}
