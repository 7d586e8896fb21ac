/*
 * Labels a begin-resource field with its abbreviation, a begin-object hint built from the type
 * description, and the resource name as detail. The object type comes from the resource object
 * type triplet and is formatted as an enum hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link BeginResource} instances
 * 
 */
public class BeginResourceLabelFactory implements SFLabelFactory<BeginResource> {
	@Override
	public StyledString build(LabelBuilder builder, BeginResource parser, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The triplet may be absent. In that case null is handed to sfHint instead of
		// dereferencing the missing triplet, and the rest of the label is still built.
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), true).
			sfBeginObjectHint(SFTypeAdapter.getDescription(parser.mTypeID)).
			sfDetail(parser.mName).
			sfHint(parser.mResourceObjectTypeTriplet == null ? null : new EnumFormatter(
					parser.mResourceObjectTypeTriplet.mObjType).getFormattedValue()).build();
	}
}
