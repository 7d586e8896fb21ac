/*
 * Builds the outline label for a begin-named-page-group field from its abbreviation, a
 * begin-object hint, the group name as detail, and a page hint. The page hint comes from the page
 * nodes found under the node, each mapped to a number by the page resolver. A group with no such
 * nodes gets no label.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractBeginStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.ContextFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link BeginNamedPageGroup} instances
 *
 */
public class BeginNamedPageGroupLabelFactory implements SFLabelFactory<BeginNamedPageGroup> {
    @Override
    public StyledString build(LabelBuilder builder, BeginNamedPageGroup parser, AFPNode afpNode,
            PageNumberResolver pageNumberResolver) {
        String abbrev = SFTypeAdapter.getAbbrev(parser.mTypeID);
        // pages contained in the named page group
        List nodes = ContextFactory.NodeFinder.getAllNodesWithID(afpNode, 13871279); 
        builder.sfAbbrev(abbrev, true);
        builder.sfBeginObjectHint(SFTypeAdapter.getDescription(parser.mTypeID));
        builder.sfDetail(((AbstractBeginStructuredField) parser).mName);
        // The builder is already filled at this point, yet with no page nodes nothing is built and
        // null is returned.
        if ( !nodes.isEmpty() ) {
            if ( nodes.size() == 1 ) {
                Integer firstPage = pageNumberResolver.getNodePageNumber((AFPNode) nodes.get(0));
                builder.sfHint(AbstractParsedSFAdapter.formatPageNumber(firstPage));
            } else {
                // Only the first and last nodes in finder order set the range; the nodes in
                // between are not resolved.
                Integer firstPage = pageNumberResolver.getNodePageNumber((AFPNode) nodes.get(0));
                Integer lastPage = pageNumberResolver.getNodePageNumber((AFPNode) nodes.get(nodes.size() - 1));
                // Resolved numbers are shifted by one for display, so resolved 4 and 9 give the
                // localized "pages" word followed by "5..10".
                builder.sfHint(String.format("%s %d..%d", Messages.getXDomCustomString("pages"), firstPage + 1, lastPage + 1));
            }
            return builder.build();
        }
        return null;
    }
}
