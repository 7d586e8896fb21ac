/*
 * Collects the text of a selection and puts a line break after each paragraph the selection
 * crosses. It also writes the label of any image inside the selection. A selection bound is tied
 * to an image when it is an InlineObjectView whose original view is that image.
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

public class ParagraphAwareViewTextSelectionTextResolver extends ViewTextSelectionTextResolver {
	@Override
	public ViewVisitorResult visitParEnd(ParView element, ViewVisitorResult currentResult) {
		// No separator is written after the paragraph that holds the selection end, so the text
		// never ends with a trailing break.
		if (isStartFound() && element != ViewFinder.getParentView(getEnd(), ParView.class)) {
			mResult.append(System.getProperty("line.separator", "\n"));
		}
		return super.visitParEnd(element, currentResult);
	}

	@Override
	public ViewVisitorResult visitImageStart(ImageView element, Map userData) {
		if (!mStartFound) {
			mStartFound = checkInlineObjectView(getStart(), element);
			ViewTreePosition start = getSelection().getStartPosition();
			// When the selection starts at offset 1 on this image, the image itself is not
			// written. Traversal aborts if the selection ends at that same position and continues
			// otherwise.
			if (mStartFound && start.getOffset() == 1) {
				return start.equalElement(getSelection().getEndPosition()) ? ViewVisitorResult.ABORT : ViewVisitorResult.CONTINUE;
			}
		}
		if (mStartFound) {
			boolean abort = checkInlineObjectView(getEnd(), element);
			// The image is written unless it holds the selection end at offset 0. In both cases
			// the traversal aborts once the end image is reached.
			if (!abort || getSelection().getEndPosition().getOffset() > 0) {
				appendImageInfo(element);
			}
			if (abort) {
				return ViewVisitorResult.ABORT;
			}
		}
		return super.visitImageStart(element, userData);
	}

	protected void appendImageInfo(ImageView image) {
		String label = ViewPropertiesHandler.getImageLabel(image);
		if (!Utils.isEmpty(label)) {
			mResult.append(' ');
			// ToDo: Create new message directly instead of placing it in the aria namespace
			mResult.append(EditorMessagesService.Instance.get().AriaSpeakable_Label_Image());
			mResult.append(", ");
			mResult.append(label);
			mResult.append(' ');
		}
	}


	private boolean checkInlineObjectView(ContentView view, ImageView image) {
		return view instanceof InlineObjectView && ((InlineObjectView) view).getOriginalView() == image;
	}
}
