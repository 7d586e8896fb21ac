/*
 * Tree object for a container element. It supplies the container's property descriptors and style
 * class. When the base class gives no display id, it falls back to the style's region reference.
 * It accepts ContainerChild elements as children on top of what the base class allows.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Labelprovider for elements 'container'.
 */
public class ContainerObject extends NonLeafContentElementObject<Container> {
	public ContainerObject(Container element, AbstractObject parent, ContentDesigner editor) {
      super(element, parent, editor);
	}

	@Override
	protected String getDisplayId() {
		// When the base class yields no id, the container style's region reference is used
		// instead; with no style either, the empty result is returned as it came.
		String result = super.getDisplayId();
		if (Utils.isEmpty(result)) {
			if (mElement.getStyle() != null) {
				// The style is read with an exception handler ensured in the context registry; the
				// finally block pops it only when this call reported adding one, so a handler
				// pushed by an outer caller stays in place.
				boolean ehAdded = ContextExceptionCollector.ensureExceptionHandler();
				try {
					result = ((ContainerStyle)mElement.getStyle()).getRegionRef();
				} finally {
					if (ehAdded) {
						ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
					}
				}
			}
		}
		return result;
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		return PropertyDescriptors.ContainerPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@Override
	public Class<? extends Style> getStyleClass() {
		return ContainerStyle.class;
	}

	@Override
	public boolean canAcceptChild(AbstractObject child) {
		// Any ContainerChild element is accepted directly; every other element is left to the base
		// class rule.
		if (child.getElement() instanceof ContainerChild) {
			return true;
		}
		return super.canAcceptChild(child);
	}
}
