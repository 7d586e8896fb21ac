/*
 * Wraps a style variant together with its style for the style view. To the inherited behaviour it
 * adds a modification handler for the view and an edit check that asks that handler.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractStyleVariantObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewVariantModificationHandler;

public class StyleVariantObject<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> 
			extends AbstractStyleVariantObject<E, S, V, StyleViewManager, StyleViewVariantModificationHandler<E, S, V>> {


	public StyleVariantObject(V styleVariant, S style, StyleViewManager manager, AbstractStylesCTabItem.StyleViewInfoProvider infoProvider) {
		super(styleVariant, style, manager);
		// The handler field comes from AbstractStyleVariantObject and is set right after the super
		// constructor, so it is still null while that constructor runs.
		mStyleVariantModificationHadler = new StyleViewVariantModificationHandler<E, S, V>(styleVariant, style, manager, infoProvider);
	}

	public boolean canBeEdited() {
		return mStyleVariantModificationHadler.canBeEdited();
	}
	
}
