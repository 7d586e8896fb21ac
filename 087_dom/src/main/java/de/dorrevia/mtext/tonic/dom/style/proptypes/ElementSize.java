/*
 * A UnitValue for element sizes with two sentinel instances, AUTO and FILL. Each sentinel
 * overrides equals to test identity, so it equals only itself.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class ElementSize extends UnitValue {
	public static final ElementSize AUTO = new ElementSize(0, Unit.RELATIVE) {
		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}
	};
	public static final ElementSize FILL = new ElementSize(0, Unit.RELATIVE) {
		@Override
		public boolean equals(Object obj) {
			return obj == this;
		}
	};
	
	public ElementSize(double value, Unit unit) {
		super(value, unit);
	}
	
	protected ElementSize() {}
}
