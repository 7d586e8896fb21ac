/*
 * Labels a tag-logical-element field with its type abbreviation and a detail pairing the
 * attribute's qualified name with its value.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.TagLogicalElement;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link TagLogicalElement} instances
 * 
 */
public class TagLogicalElementLabelFactory implements SFLabelFactory<TagLogicalElement> {
	@Override
	public StyledString build(LabelBuilder builder, TagLogicalElement parser, AFPNode afpNode, PageNumberResolver pageNumbers) {
		// The detail has the form name => "value", with each side passed through LabelBuilder.trim
		// using " ..." as the marker. For example, name Account and value 42 give Account => "42".
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), false).
			sfDetail(String.format("%s => \"%s\"", LabelBuilder.trim(parser.mAttributeNameFQNTriplet.mValue.getName(), " ..."),
					LabelBuilder.trim(parser.mAttributeValueTriplet.mAttributeValue, " ..."))).build();
	} 
}
