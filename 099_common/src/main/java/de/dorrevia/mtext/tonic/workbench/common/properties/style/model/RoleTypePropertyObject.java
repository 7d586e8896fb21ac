/*
 * Offers a role choice whose allowed RoleType values depend on the kind of style being edited.
 * Table cells, images, paragraphs and spans each get their own list, and any other style gets
 * every RoleType. init fills mValues, and the editor index is a position in that list, with -1
 * meaning no role.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;

public class RoleTypePropertyObject extends EnumerablePropertyObject<RoleType> {

	/**
	 * Set by init for the parent's style. editorToProperty, propertyToEditor and getValues all
	 * read it, so they depend on init having run first.
	 */
	private RoleType[] mValues;

	public RoleTypePropertyObject(IStyleObject parent, Property property, RoleType propertyValue) {
		super(parent, property, propertyValue);
	}

	@Override
	protected void init() {
		Style style = getParent().getStyle();
		if (style instanceof CellStyle) {
			mValues = new RoleType[] { 
					RoleType.TD, 
					RoleType.THC, 
					RoleType.THR, 
					RoleType.THB };

		} else if (style instanceof ImageStyle || style instanceof InlineImageStyle) {
			mValues = new RoleType[] { 
					RoleType.ARTIFACT, 
					RoleType.FIGURE };
		} else if (style instanceof ParStyle) {
			mValues = new RoleType[] { 
					RoleType.ARTIFACT, 
					RoleType.H,
					RoleType.H1, 
					RoleType.H2, 
					RoleType.H3, 
					RoleType.H4, 
					RoleType.H5, 
					RoleType.H6, 
					RoleType.P, 
 					RoleType.TITLE };
		} else if (style instanceof SpanStyle) {
			mValues = new RoleType[] { 
					RoleType.ARTIFACT, 
					RoleType.SPAN,
					RoleType.QUOTE, 
					RoleType.NOTE,
					RoleType.REFERENCE, 
					RoleType.CODE, 
					RoleType.LINK,
					RoleType.ANNOT, 
					RoleType.SUB, 
					RoleType.STRONG,
					RoleType.EM};
		} else {
			mValues = RoleType.values();
		}
		// mValues is filled before super.init() is called, so getValues already returns the
		// style's list during the inherited initialization.
		super.init();
	}

	@Override
	protected RoleType editorToProperty(Object value) {
		int index = (Integer) value;
		return index == -1 ? null : mValues[index];
	}

	@Override
	protected Object propertyToEditor(Object value) {
		if (value == null) {
			return -1;
		}
		int index = -1;
		// For a ParStyle, H2 is found at index 3. A role that is not in the current list, such as
		// TD on a paragraph, gives -1.
		for (int i = 0; i < mValues.length; i++) {
			if (value.equals(mValues[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	protected RoleType[] getValues() {
		return mValues;
	}

}
