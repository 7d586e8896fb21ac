/*
 * Labels an include-page-segment field with its type abbreviation and the page segment name as
 * detail, adding no hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link IncludePageSegment} instances
 * 
 */
public class IncludePageSegmentLabelFactory implements SFLabelFactory<IncludePageSegment> {
	@Override
	public StyledString build(LabelBuilder builder, IncludePageSegment parser, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The flag is false, as for the other non-begin fields. The segment name is the only
		// parsed value shown.
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), false).
			sfDetail(parser.mPageSegmentName).build();
	}
}
