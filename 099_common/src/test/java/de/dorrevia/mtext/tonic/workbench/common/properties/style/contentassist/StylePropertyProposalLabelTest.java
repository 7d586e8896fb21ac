package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.jupiter.api.Test;

/**
 * The style box's "+" list names every style property in words: for each style class the style
 * views offer, no label that the list shows is a missing key's fallback ("StyleView.…Property").
 */
class StylePropertyProposalLabelTest {

	@Test
	void everyProposedPropertyIsNamedInWords() {
		List<String> keys = new ArrayList<>();
		for (Class<? extends AbstractStyle> styleClass : StyleMaps.getAllStyleClasses()) {
			AbstractStyle style = (AbstractStyle) StyleMaps.getStyleBuilder(styleClass).build();
			for (IContentProposal proposal : new StylePropertyContentProposalProvider(style, true).createProposalList()) {
				if (proposal.getLabel().startsWith("StyleView."))
					keys.add(styleClass.getSimpleName() + ": " + proposal.getLabel());
			}
		}
		assertEquals(List.of(), keys);
	}
}
