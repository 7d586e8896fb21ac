/*
 * Walks an element subtree depth-first and adds one sub-operation for every style whose parent
 * style equals the referenced style, so that those styles take on the referenced style's name.
 * createOperations starts the walk at the stored element. processElement gathers the styles each
 * element owns: the default style collections of a RootPart, the style collection of any Part, or
 * the single style of a ContentElement. It then recurses into the element's children, while
 * processStyle checks one style and recurses into its nested child-element styles.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

public class UpdateReferencedStylesNameOperation extends ComplexOperation {

	private AbstractElement mElement;
	private Style mReferencedStyle;

	public UpdateReferencedStylesNameOperation(TreePosition position, Style referencedStyle, AbstractElement element) {
		super(false, position, position);
		mReferencedStyle = referencedStyle;
		mElement = element;
	}

	@Override
	public void createOperations() {
		processElement(mElement);
	}

	private void processElement(AbstractElement element) {
		if (element instanceof RootPart) {
			processDefaultStyleCollections(((RootPart) element).getDefaultStyles(), (RootPart) element);
		}
		// A RootPart is also a Part, so it gets both its default collections and its own style
		// collection checked.
		if (element instanceof Part) {
			processStyleCollection(((Part) element).getStyle(), (Part) element);
		} else if (element instanceof ContentElement) {
			processStyle((AbstractStyle) ((ContentElement) element).getStyle(), element);
		}
		ElementList children = element.getChildren();
		for (Object child: children) {
			processElement((AbstractElement) child);
		}
	}

	private void processDefaultStyleCollections(Iterable<StyleCollection> defaultStyles, Part element) {
		for (StyleCollection styleCollection: defaultStyles) {
			processStyleCollection(styleCollection, element);
		}
	}

	private void processStyleCollection(StyleCollection styleCollection, Part element) {
		styleCollection.forEach((Style style) -> processStyle((AbstractStyle) style, element));
	}

	private void processStyle(AbstractStyle style, AbstractElement element) {
		// Styles without a parent are skipped, and the comparison uses equals rather than
		// identity.
		if (style.getParent() != null && style.getParent().equals(mReferencedStyle)) {
			addOperation(style.changeReferencedStyleName(element, mReferencedStyle.getName()));
		}
		// Nested styles are visited whether or not the outer style matched.
		for (Object childStyle: style.getChildElementsStyles()) {
			processStyle((AbstractStyle) childStyle, element);
		}
	}

}
