/*
 * Wraps an ordered list of responsive layouts and registers itself as a resource representation
 * under the key responsive_layouts. Layouts are appended through the Builder in the order given.
 */
package de.dorrevia.mtext.tonic.responsive;

import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;

import java.util.ArrayList;
import java.util.List;

public class ResponsiveLayouts {

	public static final Resource.RepresentationKey<ResponsiveLayouts> RESPONSIVE_LAYOUTS = new Resource.RepresentationKey<>(
			"responsive_layouts");

	// Register this resource for parsing by itself
	static {
		// Runs once, when the class is first initialized, so the factory is in the registry only
		// after something has touched this class.
		RepresentationFactoryRegistry.getInstance().register(
				new DeserializedObjectRepresentationFactory<>(ResponsiveLayouts.class, RESPONSIVE_LAYOUTS));
	}

	/**
	 * Package-private, and getLayouts returns this same list rather than a copy.
	 */
	List<ResponsiveLayout> mLayouts = new ArrayList<>();

	public List<ResponsiveLayout> getLayouts() {
		return mLayouts;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return ToStringHelper.toString(this);
	}

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResponsiveLayouts> {
		@Override
		protected ResponsiveLayouts createInstance() {
			return new ResponsiveLayouts();
		}

		public Builder addLayout(ResponsiveLayout responsiveLayout) {
			getBuiltInstance().mLayouts.add(responsiveLayout);
			return this;
		}
	}

}
