/*
 * Orders SimpleObjectEditorParts by the child index of their top-level ancestor, which is the last
 * ancestor found before a DesignerContentEditorPart or before the chain ends. Both arguments are
 * cast, so any other type throws ClassCastException.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.parts.DesignerContentEditorPart;
import de.dorrevia.mtext.workbench.forms.parts.SimpleObjectEditorPart;

import java.util.Comparator;

/**
 * The comparator for the edit parts.
 * 
 *
 */
public class SelectedObjectsComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		SimpleObjectEditorPart part1 = (SimpleObjectEditorPart)o1;
		SimpleObjectEditorPart part2 = (SimpleObjectEditorPart)o2;
		part1 = findTopLevelPart(part1);
		part2 = findTopLevelPart(part2);
		// A part without a parent keeps -1 and sorts before every attached part; two parts under
		// the same top-level ancestor compare as equal.
		int index = -1;
		if (part1.getParent() != null) {
			index = part1.getParent().getChildren().indexOf(part1);
		}
		int otherIndex = -1;
		if (part2.getParent() != null) {
			otherIndex = part2.getParent().getChildren().indexOf(part2);
		}
		return Integer.valueOf(index).compareTo(Integer.valueOf(otherIndex));
	}

	/**
	 * Helper: Finds the top level parent
	 * 
	 * @param part  the edit part
	 * @return the top level part
	 */
	private SimpleObjectEditorPart findTopLevelPart(SimpleObjectEditorPart part) {
		// Every ancestor passed on the way up must be a SimpleObjectEditorPart, or the cast fails.
		while (part.getParent() != null
			&& !(part.getParent() instanceof DesignerContentEditorPart)) {
			part = (SimpleObjectEditorPart)part.getParent();
		}
		return part;
	}
}
