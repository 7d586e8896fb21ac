/*
 * Labels a font descriptor field with its type abbreviation and the typeface description as
 * detail, adding no hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link FontDescriptor} instances
 * 
 */
public class FontDescriptorLabelFactory implements SFLabelFactory<FontDescriptor> {
	@Override
	public StyledString build(LabelBuilder builder, FontDescriptor parser, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The flag is false, as for the other non-begin fields. Only the typeface description is
		// taken from the parsed descriptor.
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), false).
			sfDetail(parser.mTypefaceDescription).build();
	}
}
