/*
 * Maps objects of the bound configuration model back to their DOM nodes, optionally narrowed to a
 * named attribute, so that findings can point at the source XML. The three default overloads fill
 * in a null attribute name and warnings off, then delegate to the three-argument form.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import org.w3c.dom.Node;

public interface INodeResolver {
	default Node resolveNode(
		final Object jaxbObject
	) {
		return resolveNode(jaxbObject, (String) null, false);
	}

	default Node resolveNode(
		final Object jaxbObject,
		final boolean showWarnings
	) {
		return resolveNode(jaxbObject, (String) null, showWarnings);
	}

	default Node resolveNode(
		final Object jaxbObject,
		final String attributeName
	) {
		return resolveNode(jaxbObject, attributeName, false);
	}

	Node resolveNode(
		final Object jaxbObject,
		final String attributeName,
		final boolean showWarnings
	);

	boolean isSameNode(
		final Object jaxbObject1,
		final Object jaxbObject2
	);
}
