/*
 * Names a region that grid cells refer to; the name is its only state, set through the Builder and
 * exposed by a getter marked with the serializer's Attribute annotation.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

public class ResponsiveRegion {

	private String mName;

	@Attribute
	public String getName() {
		return mName;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResponsiveRegion> {
		@Override
		protected ResponsiveRegion createInstance() {
			return new ResponsiveRegion();
		}

		public Builder setName(String name) {
			getBuiltInstance().mName = name;
			return this;
		}
	}

}
