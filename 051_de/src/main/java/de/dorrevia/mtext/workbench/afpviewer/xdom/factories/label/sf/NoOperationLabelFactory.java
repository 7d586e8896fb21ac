/*
 * Labels a no-operation field that carries data with its abbreviation and its payload. The payload
 * is decoded in the outline charset set in the plugin preferences and then passed through NOP's
 * sanitizing step. Every other case, including a decoding failure, yields only the abbreviation.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.factories.label.sf;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.sf.parsed.NoOperation;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.NOP;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.SFLabelFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.lables.LabelBuilder;
import de.dorrevia.mtext.workbench.afpviewer.xdom.providers.PageNumberResolver;

import java.io.IOException;
import java.nio.charset.Charset;

import org.eclipse.jface.viewers.StyledString;

/**
 * Factory to build labels for {@link NoOperation} instances
 *
 */
public class NoOperationLabelFactory implements SFLabelFactory<NoOperation> {
    @Override
    public StyledString build(LabelBuilder builder, NoOperation parser, AFPNode afpNode,
            PageNumberResolver pageNumberResolver) {
        // A null parser or an empty payload skips decoding. The fallback below uses a fixed type
        // ID rather than parser.mTypeID because parser may be null there.
        if ( parser != null && parser.mData.length > 0) {
            try {
                // The charset name is read on every call, so a changed preference applies to the
                // next label built. Charset.forName signals bad or unknown names with
                // IllegalArgumentException subclasses, which the catch below handles.
                String outlineCharset = AFPViewerPlugin.getPreferences().getOutlineCharset();
                String santedValue = NOP.sanateString( NOP.decodeByteArray(parser.mData, Charset.forName(outlineCharset)));
                return builder.sfAbbrev( SFTypeAdapter.getAbbrev(parser.mTypeID), 
                        false).sfDetail(santedValue).build();
            } catch ( IOException | IllegalArgumentException e ) {
                // A decoding failure or an unknown outline charset is logged and the label falls
                // through to the bare abbreviation below.
                AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
            }
        } 
        // fall back to the plain no-operation abbreviation
        return builder.sfAbbrev( SFTypeAdapter.getAbbrev(13889262), 
                false).build();
    }
}
