/*
 * Labels a code page control field with its type abbreviation and the default graphic character
 * GID as the only detail, adding no hint.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link CodePageControl} instances
 * 
 */
public class CodePageControlLabelFactory implements SFLabelFactory<CodePageControl> {
	@Override
	public StyledString build(LabelBuilder builder, CodePageControl parser, AFPNode afpNode, PageNumberResolver pageNumberResolver) {
		// The abbreviation flag is false here, where the begin-field factories pass true. The
		// label therefore carries just the abbreviation and the GID.
		return builder.sfAbbrev(SFTypeAdapter.getAbbrev(parser.mTypeID), false).
			sfDetail(parser.mDefaultGraphicCharacterGID).build();
	}
}
