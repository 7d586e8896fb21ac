/*
 * Walks the element tree depth-first from the stored element. For every style whose parent equals
 * the referenced style, it adds the operation that the style's changeReferencedStyleName returns,
 * passing the referenced style's current name. The recursive methods share the referenced style
 * and add to this ComplexOperation's operation list, so operations pile up in the order the tree
 * is visited.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;

/**
 * Operation used to update the names of references of a style when this style is renamed.
 */
public class UpdateReferencedStylesNameOperation extends ComplexOperation {
	
	private AbstractElement mElement;
	private Style mReferencedStyle;

	public UpdateReferencedStylesNameOperation(TreePosition position, Style referencedStyle, AbstractElement element) {
		super(false, position, position);
		mReferencedStyle = referencedStyle;
		mElement = element;
	}

	public void createOperations() {
		processElement(mElement);
	}

	private void processElement(AbstractElement element) {
	
		// A RootPart passes both tests: its default style collections are scanned here and its own
		// style collection in the Part branch below. Elements that are neither Part nor
		// ContentElement contribute only through their children.
		if (element instanceof RootPart) {
			processDefaultStyleCollections(((RootPart) element).getDefaultStyles(), (RootPart) element);
		}
		
		if (element instanceof Part) {
			processStyleCollection(((Part) element).getStyle(), (Part) element); 
		} else if (element instanceof ContentElement) {
			processStyle((AbstractStyle) ((ContentElement) element).getStyle(), element);
		}
		
		ElementList children = element.getChildren();
		for (Object child : children) {
			processElement((AbstractElement) child);
		}
	}

	private void processDefaultStyleCollections(Iterable<StyleCollection> defaultStyles, Part element) {

		for (StyleCollection styleCollection : defaultStyles) {
			processStyleCollection(styleCollection, element);
		}
	}

	private void processStyleCollection(StyleCollection styleCollection, Part element) {

		styleCollection.forEach(style -> processStyle((AbstractStyle) style, element));
	}

	private void processStyle(AbstractStyle style, AbstractElement element) {

		// Recursion into child element styles happens whether or not this style matched, so
		// references nested under an unrelated style are still updated.
		if (style.getParent() != null && style.getParent().equals(mReferencedStyle)) {
			addOperation(style.changeReferencedStyleName(element, mReferencedStyle.getName()));
		}
		
		for (Object childStyle : style.getChildElementsStyles()) {
			processStyle((AbstractStyle) childStyle, element);
		}
	}
}
