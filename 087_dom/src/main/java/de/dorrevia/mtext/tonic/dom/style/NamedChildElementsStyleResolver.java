package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolver for style references based on named child elements.
 */
public class NamedChildElementsStyleResolver implements StyleRefResolver {

	private Map<String, Style<?>> mChildNameStyleMap;

	/**
	 * Creates an instance with the specified styles for child elements.
	 * @param childElementsStyles	Styles of all child elements
	 */
	public NamedChildElementsStyleResolver(List<Style<?>> childElementsStyles) {
		init(childElementsStyles);
	}

	/**
	 * Styles with a null or empty name are left out. When two styles share a name, the later one
	 * wins.
	 */
	private void init(List<Style<?>> childElementsStyles) {
		mChildNameStyleMap = new HashMap<>();
		if(Utils.isNotEmpty(childElementsStyles)) {
			for(Style<?> childStyle : childElementsStyles) {
				if(Utils.isNotEmpty(childStyle.getName())) {
					mChildNameStyleMap.put(childStyle.getName(), childStyle);
				}
			}
		}
	}

	@Override
	public <E extends ContentElement> Style<E> resolveStyleReference(String styleRef, Class styleType) {
		if(Utils.isNotEmpty(mChildNameStyleMap)) {
			Style<?> style = mChildNameStyleMap.get(styleRef);
			// The class must match exactly, so a subclass of styleType is not returned. Unknown
			// names, a type mismatch and an empty map all give null.
			if(style != null && style.getClass().equals(styleType)) {
				return (Style<E>)style;
			}
		}
		return null;
	}
}
