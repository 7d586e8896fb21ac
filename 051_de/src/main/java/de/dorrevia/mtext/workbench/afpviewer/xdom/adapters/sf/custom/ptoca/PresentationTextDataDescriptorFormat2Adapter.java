/*
 * Shows a Presentation Text Data Descriptor, format 2, as a property tree. Its embedded PTOCA
 * bytes are parsed on their own with a new CustomPTXHandler, and the commands come first. The X
 * and Y unit bases, units per unit base and extents follow. Unlike the Presentation Text Data
 * adapter, it does not combine sibling fields and does not call checkEOF, so a trailing incomplete
 * command is not flagged.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.PTOCAValueAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class PresentationTextDataDescriptorFormat2Adapter extends AbstractParsedSFAdapter<PresentationTextDataDescriptorFormat2> {
    public PresentationTextDataDescriptorFormat2Adapter(AFPLeafNode leafNode) throws IOException {
        // Parsing happens at construction; an IOException from reading the field reaches the
        // caller.
        super(getParser(leafNode));
    }
    
    private static PresentationTextDataDescriptorFormat2 getParser(AFPLeafNode leafNode) throws IOException {
        return new PresentationTextDataDescriptorFormat2(new StructuredFieldAccessorFactory().build(leafNode));
    }
    
    private List<EntryHandler.Entry> getParsedData() {
        // Only this descriptor's own PTOCA bytes are read, from a fixed array.
        ByteArrayInputStream bais = new ByteArrayInputStream(mParsedSF.mPTOCAData);
        // The charset name is read from preferences on each call, so a changed preference applies
        // the next time properties are built.
        Charset charset = Charset.forName(AFPViewerPlugin.getPreferences().getOutlineCharset());
        CustomPTXHandler ptxHandler = new CustomPTXHandler(charset);
        PTOCAParser ptocaParser = new PTOCAParser(bais, ptxHandler);
        try {
            // One call reads the fixed array; on an error the entries parsed before it are still
            // returned.
            ptocaParser.parseAvailable();
        } catch (IOException e) {
            AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
        }

        return ptxHandler.getData();
    }
    
    @Override
    public void createProperties() {
        addProperty(new PTOCAValueAdapter(getParsedData()));
        // Property keys are the fully qualified field names of the parsed descriptor. Unit bases
        // use EnumFormatter and the numeric values use PrimitiveTypeFormatter.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2.mUnitBaseX",
                        new EnumFormatter(mParsedSF.mUnitBaseX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2.mUnitBaseY",
                        new EnumFormatter(mParsedSF.mUnitBaseY)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2.mUnitsPerUnitBaseX",
                        new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2.mUnitsPerUnitBaseY",
                        new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseY)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2.mExtentX",
                        new PrimitiveTypeFormatter(mParsedSF.mExtentX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2.mExtentY",
                        new PrimitiveTypeFormatter(mParsedSF.mExtentY)));
    }
}
