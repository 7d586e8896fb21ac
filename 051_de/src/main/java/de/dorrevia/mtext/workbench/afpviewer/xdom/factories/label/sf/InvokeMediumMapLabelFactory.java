/*
 * Labels an invoke-medium-map field with its type abbreviation and the name of the invoked medium
 * map as detail, adding no hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link InvokeMediumMap} instances
 * 
 */
public class InvokeMediumMapLabelFactory implements SFLabelFactory<InvokeMediumMap> {
	@Override
	public StyledString build(LabelBuilder builder, InvokeMediumMap parser, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The flag is false, as for the other non-begin fields. The map name is the only parsed
		// value shown.
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), false).
			sfDetail(parser.mMediumMapName).build();
	}
}
