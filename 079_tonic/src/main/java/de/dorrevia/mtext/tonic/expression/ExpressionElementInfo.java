/*
 * Base for infos whose info object is itself a DOM element, so getElement simply hands back that
 * object.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;

public abstract class ExpressionElementInfo<T extends Element> extends ExpressionInfo<T> {

	public ExpressionElementInfo(T infoObject, ExpressionType type) {
		super(infoObject, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getElement() {
		return getInfoObject();
	}
	
}
