package de.dorrevia.mtext.editor.view;

/**
 * This interface is used for views that can contain a page break 
 */
interface PagebreakableView
{
    public void partialReformat(FormattedState state, DocumentSectionReformatData reformatData, boolean recursive);
    public FormattedView insertPageBreak(int childIndex, HeightCounter oldHeight, FormattedState state);
    public void afterPageBreak(FormattedState state);
}
