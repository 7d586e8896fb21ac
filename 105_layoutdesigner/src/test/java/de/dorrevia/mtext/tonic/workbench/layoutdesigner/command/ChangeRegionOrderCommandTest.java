/*
 * Checks that redo restores the order that execute produced. Three regions are added to a page,
 * two of them are moved down by one command, and the command then runs execute, undo and redo in
 * the order the command stack calls them.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.ChangeRegionOrderCommand.ChangeOrderType;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutProperties;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Moving regions in the region order table, undone and redone as the command stack does.
 */
class ChangeRegionOrderCommandTest {

	@Test
	void redoAfterUndoMovesTwoRegionsDownAgain() {
		PageLayoutModel page = new PageLayoutModel();
		RegionModel a = region(page, "A");
		RegionModel b = region(page, "B");
		region(page, "C");
		// The command gets the page's ordered regions and the selected A and B. Moving both down
		// past C turns A, B, C into C, A, B.
		ChangeRegionOrderCommand command = new ChangeRegionOrderCommand(page.getOrderedRegions(),
				new ArrayList<RegionModel>(List.of(a, b)), ChangeOrderType.DOWN, p -> page, () -> PageType.DEFAULT);

		command.execute();
		command.undo();
		command.redo();

		assertEquals(List.of("C", "A", "B"), page.get(PageLayoutProperties.REGIONORDER));
	}

	private static RegionModel region(PageLayoutModel page, String name) {
		RegionModel region = new RegionModel();
		region.set(RegionProperties.NAME, name);
		page.add(PageLayoutProperties.REGIONS, region);
		return region;
	}
}
