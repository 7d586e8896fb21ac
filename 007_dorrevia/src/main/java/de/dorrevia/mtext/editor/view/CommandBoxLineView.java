package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.CommandBox;

public class CommandBoxLineView extends LineView {
    /**
     * Creates a new CommandBoxLineView.
     *
     * @param paragraph           the paragraph this line view is based on
     * @param documentStartOffset the start offset inside the document.
     */
    public CommandBoxLineView(ParagraphView paragraph, int documentStartOffset) {
        super(paragraph, documentStartOffset);
    }

    /**
     * Creates a new CommandBoxLineView.
     *
     * @param paragraph           the paragraph this line view is based on
     * @param documentStartOffset the start offset inside the document.
     * @param showSpellErrors     if spelling errors are to be shown.
     */
    public CommandBoxLineView(ParagraphView paragraph, int documentStartOffset, boolean showSpellErrors) {
        super(paragraph, documentStartOffset, showSpellErrors);
    }

    /**
     * Offset of the box background relative to this line. It is 0 unless the first child is a
     * CommandBoxView.
     */
    @Override
    public int getBackgroundRelLeft(){
        int result = 0;
        if(this.getChildCount() > 0){
            View v = this.getChild(0);
            if(v instanceof CommandBoxView){
                CommandBoxView bv = (CommandBoxView)v;
                result += bv.getBackgroundRelLeft();
            }
        }
        return result;
    }

    /**
     * Any CommandBoxView as the first child makes this a box line, whatever that view's own box
     * type is.
     */
    @Override
    boolean isBoxLine() {
        return this.getChildCount() > 0 &&  this.getChild(0)instanceof CommandBoxView;
    }

    public CommandBoxView getCommandBoxView(){
        if(isBoxLine()){
            CommandBoxView bv = (CommandBoxView)getChild(0);
            return  bv;
        }
        return null;
    }

    /**
     * Returns null when the first child is not a CommandBoxView, and also when the box has no
     * previous box with at least two parameters.
     */
    public CommandBox getPreviousBoxCommand(){
        if(isBoxLine()){
            CommandBoxView bv = (CommandBoxView)getChild(0);
            return  bv.getPreviousBox();
        }
        return null;
    }
}
