/*
 * Checks that ModelFactory.createModel keeps all three local regions of a layout that has a
 * parent, although its region order names only A.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A layout with a parent keeps every local region in its model, also those that its region order
 * leaves out.
 */
class ModelFactoryTest {

	@Test
	void regionsMissingFromTheRegionOrderAreKept() {
		// An empty layout that the overridden getParent returns, so the factory treats the layout
		// as one with a parent.
		PageLayout parent = new PageLayout(null, null, null, null, null, null, null, null);
		PageLayout layout = new PageLayout("parent", null, null, null, null, null,
				List.of(region("A"), region("B"), region("C")), new ArrayList<>(List.of("A"))) {
			@Override
			public PageLayout getParent() {
				return parent;
			}
		};

		List<String> names = new ArrayList<>();
		// The model's regions are read in list order, so the expected names also require B and C
		// to follow A.
		for (RegionModel region : (List<RegionModel>) new ModelFactory().createModel(layout).get(PageLayoutProperties.REGIONS))
			names.add((String) region.get(RegionProperties.NAME));
		assertEquals(List.of("A", "B", "C"), names);
	}

	private static Region region(String name) {
		return new Region(name, RegionAnchor.getDefaultInstance(), RegionAnchor.getDefaultInstance(),
				RegionAnchor.getDefaultInstance(), RegionAnchor.getDefaultInstance());
	}
}
