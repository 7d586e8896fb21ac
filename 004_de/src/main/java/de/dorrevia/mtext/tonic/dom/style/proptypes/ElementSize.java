package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Represents element size with predefined dynamic values.
 *
 */
public class ElementSize extends UnitValue {

	/**
	 * Size that adapts to the dimensions of the content
	 */
	public final static ElementSize AUTO = new ElementSize(0, UnitValue.Unit.RELATIVE) {

		// Equality is by identity only. This keeps AUTO and FILL distinct from each other and from
		// any 0% relative size, although all three share value and unit.
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Size that fills the parent location
	 */
	public final static ElementSize FILL = new ElementSize(0, UnitValue.Unit.RELATIVE) {

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Creates new element size instance with given value and unit 
	 * @param value some width or height value
	 * @param unit unit of given value
	 */
	public ElementSize(double value, Unit unit) {
		super(value, unit);
	}

	protected ElementSize() {
	}
}
