/*
 * Maps a HorizontalOverflow property to and from the index an editor works with, which is the
 * position of a constant in values(). The value -1 stands for no value in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;

public class HorizontalOverflowPropertyObject extends EnumerablePropertyObject<HorizontalOverflow> {

	public HorizontalOverflowPropertyObject( IStyleObject parent, Property<HorizontalOverflow, ?> property,
			HorizontalOverflow propertyValue ) {
		super( parent, property, propertyValue );
	}

	@Override
	protected HorizontalOverflow editorToProperty( Object editorValue ) {
		int index  = ( Integer ) editorValue;
		// Any index other than -1 is used directly on values(), so the editor must return 0 to
		// length-1.
		return index == -1 ? null : HorizontalOverflow.values()[index];
	}

	@Override
	protected Object propertyToEditor( Object propertyValue ) {
		HorizontalOverflow[] values = HorizontalOverflow.values();
		if( propertyValue == null )
			return -1;
		// If no constant matches, the result stays -1, the same as for null.
		int index = -1;
		for( int i = 0; i < values.length; i++ ) {
			if( propertyValue.equals( values[i] ) ) {
				index = i;
				break;
			}
		}
		return index;
	}

	@Override
	protected HorizontalOverflow[] getValues() {
		return HorizontalOverflow.values();
	}

}
