/*
 * Checks that editing the shown width of a landscape A4 page keeps the shown height at 210 mm, the
 * short side of A4. This holds because landscape shows width and height transposed.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import org.junit.jupiter.api.Test;

/**
 * The page size row of a landscape page layout shows width and height transposed.
 */
class PageSizePropertySourceTest {

	@Test
	void landscapeWidthEditKeepsShownHeight() {
		PageSizePropertySource source = new PageSizePropertySource(PageSize.A4, true);
		UnitValue width = UnitValue.valueOf(300, UnitValue.Unit.MM);

		source.setPropertyValue(source.ID_WIDTH, width);

		assertEquals(width, source.getPropertyValue(source.ID_WIDTH));
		assertEquals(UnitValue.valueOf(210, UnitValue.Unit.MM), source.getPropertyValue(source.ID_HEIGHT));
	}
}
