/*
 * Pairs a style variant and its owning style with the default styles manager, and attaches a
 * designer-specific variant modification handler that also receives the info provider. The
 * superclass gets only the variant, style and manager; this constructor then sets the handler
 * itself.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.model;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractStyleVariantObject;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStylesComposite;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStylesDesignerStyleVariantModificationHandler;

/**
 * Provides a default style variant object.
 */
public class DefaultStyleStyleVariantObject<E extends ContentElement, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
		extends
		AbstractStyleVariantObject<E, S, V, DefaultStylesManager, DefaultStylesDesignerStyleVariantModificationHandler<E, S, V>> {

	public DefaultStyleStyleVariantObject(V styleVariant, S style,
			DefaultStylesManager manager,
			DefaultStylesComposite.DefaultStylesDesignerInfoProvider infoProvider) {
		super(styleVariant, style, manager);
		// This assignment runs after super(...) returns, so code inside the superclass constructor
		// does not yet see this handler.
		this.mStyleVariantModificationHadler = new DefaultStylesDesignerStyleVariantModificationHandler<E, S, V>(
				styleVariant, style, manager, infoProvider);
	}

	/**
	 * Always true, unlike DefaultStyleObject, which asks its modification handler.
	 */
	public boolean canBeEdited() {
		return true;
	}
}
