/*
 * Hooks that HTMLElement asks before each text, child or attribute change; returning false vetoes
 * the change, and every default allows it.
 */
package de.dorrevia.mtext.fop.render.html;

public abstract class HTMLElementChangeListener {

	boolean appendChild(HTMLElement aParent, HTMLElement aChild) {
		return true;
	}

	boolean setText(HTMLElement aParent, String aText) {
		return true;
	}

	boolean addAttribute(HTMLElement aTarget, String aName, String aValue) {
		return true;
	}
}
