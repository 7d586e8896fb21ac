/*
 * Builds the text of the current selection, ends paragraphs with a line separator and adds a
 * spoken-style label for images inside it. The selection's start and end positions are compared
 * with each image through its inline object wrapper. That comparison decides whether the image is
 * the first or last element, whether its label goes into the text, and when the walk stops.
 * Paragraph separators are only written once the start has been found.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.InlineObjectView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

/**
 * Resolves the text of a selection, and separate paragraphs by a line break.
 *
 */
public class ParagraphAwareViewTextSelectionTextResolver extends ViewTextSelectionTextResolver
{
    @Override
    public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult)
    {
        // Only paragraphs after the selection start get a separator, and the paragraph holding the
        // end gets none, so the text does not end in a line break.
        if (isStartFound() && element != ViewFinder.getParentView(getEnd(), ParView.class)) {
            mResult.append(System.getProperty("line.separator", "\n"));
        }
        return super.visitParEnd(element, currentResult);
    }


    @Override
    public ViewVisitorResult visitImageStart(ImageView element, Map userData)
    {
        if (!mStartFound) {
            mStartFound = checkInlineObjectView(getStart(), element);
            ViewTreePosition start = getSelection().getStartPosition();
            // With a start offset of 1 on the image's own position the image itself is not
            // appended; if the selection also ends on that element there is nothing more to
            // collect.
            if (mStartFound && start.getOffset() == 1) {
                return start.equalElement(getSelection().getEndPosition()) ?
                    ViewVisitorResult.ABORT : ViewVisitorResult.CONTINUE;
            }
        }

        if (mStartFound) {
            boolean abort = checkInlineObjectView(getEnd(), element);
            // When the selection ends on this image, its label is added only for an end offset
            // above 0; either way the walk then stops.
            if (!abort || getSelection().getEndPosition().getOffset() > 0) {
                appendImageInfo(element);
            }
            if (abort) {
                return ViewVisitorResult.ABORT;
            }
        }
        return super.visitImageStart(element, userData);
    }


    protected void appendImageInfo(ImageView image)
    {
        final String label = ViewPropertiesHandler.getImageLabel(image);
        // Images without a label add nothing; otherwise the label is padded with spaces so it does
        // not merge with neighbouring words.
        if (!Utils.isEmpty(label))
        {
            mResult.append(' ');
            mResult.append(EditorMessagesService.Instance.get().AriaSpeakable_Label_Image());
            mResult.append(", ");
            mResult.append(label);
            mResult.append(' ');
        }
    }


    private boolean checkInlineObjectView(ContentView view, ImageView image)
    {
        // True only when the position's view is the inline object wrapping exactly this image.
        if (view instanceof InlineObjectView && ((InlineObjectView) view).getOriginalView() == image) {
            return true;
        }
        else {
            return false;
        }
    }
}
