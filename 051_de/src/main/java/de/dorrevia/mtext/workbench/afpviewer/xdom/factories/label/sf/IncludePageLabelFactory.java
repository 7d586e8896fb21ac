/*
 * Labels an include-page field with its type abbreviation, the page name as detail, and the page
 * index as a bracketed hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePage;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link IncludePage} instances
 * 
 */
public class IncludePageLabelFactory implements SFLabelFactory<IncludePage> {
	@Override
	public StyledString build(LabelBuilder builder, IncludePage parser, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The hint keeps its surrounding spaces, so index 3 becomes " [3] ". The flag is false, as
		// for the other non-begin fields.
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), false).
			sfDetail(parser.mPageName).sfHint(String.format(" [%d] ", parser.mPageIndex)).build();
	}
}
