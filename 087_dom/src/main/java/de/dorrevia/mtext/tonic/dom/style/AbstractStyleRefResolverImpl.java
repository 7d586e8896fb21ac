/*
 * Finds a style by name and exact class, starting at a given style and spreading through its
 * relatives. An unnamed start style, or any style when isIgnoreName returns true, widens the
 * search: first to the children of each ancestor, nearest ancestor first, then to its own
 * children. A named style that does not match ends its branch.
 */
package de.dorrevia.mtext.tonic.dom.style;

import java.util.HashSet;
import java.util.Set;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public abstract class AbstractStyleRefResolverImpl implements StyleRefResolver {

	public <CE extends ContentElement> Style<CE> resolveStyleReference(Style<?> rootStyle,
			String name, Class styleType) {
		return resolveStyleReference(rootStyle, name, styleType, new HashSet<Style<?>>());
	}

	/**
	 * A style already visited in this search is not searched again, so a style reached again
	 * through its parent's children ends the branch.
	 */
	private <CE extends ContentElement> Style<CE> resolveStyleReference(Style<?> rootStyle,
			String name, Class styleType, Set<Style<?>> visited) {
		// Set.add returns false for a style already seen, which also stops cycles between the
		// ancestor walk and the child walk.
		if (rootStyle != null && visited.add(rootStyle)) {
			if (isMatchingStyle(rootStyle, name, styleType)) {
				return (Style<CE>) rootStyle;
			}
			if (isIgnoreName() || Utils.isEmpty(rootStyle.getName())) {
				// parent siblings
				for (Style<?> parentStyle = rootStyle
						.getParent(); parentStyle != null; parentStyle = parentStyle.getParent()) {
					for (Style<?> childStyle : parentStyle.childElementsStylesByPriority()) {
						Style<CE> result = resolveStyleReference(childStyle, name, styleType, visited);
						if (result != null) {
							return result;
						}
					}
				}

				// children
				for (Style<?> childStyle : rootStyle.childElementsStylesByPriority()) {
					Style<CE> result = resolveStyleReference(childStyle, name, styleType, visited);
					if (result != null) {
						return result;
					}
				}
			}
		}
		return null;
	}

	protected boolean isIgnoreName() {
		return false;
	}

	private boolean isMatchingStyle(Style<?> rootStyle, String name, Class styleType) {
		String rootStyleName = rootStyle.getName();
		// The class must equal styleType exactly, so an instance of a subclass does not match; a
		// null name throws here.
		if (name.equals(rootStyleName) && rootStyle.getClass().equals(styleType)) {
			return true;
		}
		return false;
	}

}
