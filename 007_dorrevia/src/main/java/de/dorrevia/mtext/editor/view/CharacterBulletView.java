package de.dorrevia.mtext.editor.view;

/** View for bullet for character based bullet paragraphs. */
public class CharacterBulletView extends LineView {

    /** Creates a new CharacterBulletView.
     * @param paragraph the paragraph
     * @param documentStartOffset the document start offset.
     * @param showSpellErrors if spelling errors are to be shown.
     */
    CharacterBulletView(ParagraphView paragraph, int documentStartOffset, boolean showSpellErrors) {
        // Adds no state and no overrides. Layout and rendering come entirely from LineView.
        super(paragraph, documentStartOffset, showSpellErrors);
    }
}
