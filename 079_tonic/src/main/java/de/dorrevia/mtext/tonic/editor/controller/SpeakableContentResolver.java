package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.editor.spellcheck.ParagraphAwareViewTextResolver;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;

import java.util.Map;

/**
 * Resolves view content into speakable text. Images are announced by an image label text followed by their own label.
 * 
 */
public class SpeakableContentResolver extends ParagraphAwareViewTextResolver
{
	/**
	 * Order matters: separator, image label text, ", ", the image's own label, and only then the
	 * superclass handling.
	 */
	@Override
	public ViewVisitorResult visitImageStart(ImageView element, Map userData)
	{
		appendSeparator();
		mResult.append(EditorMessagesService.Instance.get().AriaSpeakable_Label_Image());
		mResult.append(", ");
		mResult.append(ViewPropertiesHandler.getImageLabel(element));
		return super.visitImageStart(element, userData);
	}
}
