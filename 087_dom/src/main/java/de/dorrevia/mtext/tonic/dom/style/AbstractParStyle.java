/*
 * Extends the clearing of a paragraph's cached child style values to the paragraph's translations.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.element.ItemList;

public abstract class AbstractParStyle extends AbstractStyle<Par> {

    @Override
    public void resetCachedChildElementStyleProperties() {
        super.resetCachedChildElementStyleProperties();

        if (mElement != null) {
            ItemList<Translation> translations = mElement.getTranslations();
            // Each translation goes through resetElementCachedProps after the base reset; a style
            // with no element skips this step.
            translations.forEach(this::resetElementCachedProps);
        }
    }

}
