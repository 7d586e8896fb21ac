/*
 * Shows an Image Data Descriptor structured field. It lists the unit base, the two resolutions and
 * the two sizes, then parses the field's embedded IOCA bytes into a command list. Both the
 * descriptor and the IOCA data come from the same parsed field, mParsedSF. The IOCA part is parsed
 * with a fresh CustomIOCAHandler each time createProperties runs.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.EntryIOCAHandler;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

public class ImageDataDescriptorAdapter extends AbstractParsedSFAdapter<ImageDataDescriptor>
{
    /**
     * The field is parsed before the superclass is built, so a read failure escapes the
     * constructor as IOException.
     */
    public ImageDataDescriptorAdapter(AFPLeafNode leafNode) throws IOException
    {
        super(getParser(leafNode));
    }

    /**
     * Parses all of mIOCAData in one pass. On an IOException the error is logged and the entries
     * collected before the failure are still returned, so a damaged stream shows a shortened list
     * rather than none.
     */
    private List<EntryIOCAHandler.EntryIOCA> getParsedData()
    {
        final ByteArrayInputStream bais = new ByteArrayInputStream(mParsedSF.mIOCAData);
        final CustomIOCAHandler iocaHandler = new CustomIOCAHandler();
        final IOCAParser iocaParser = new IOCAParser(bais, iocaHandler);
        try {
            iocaParser.parseAvailable();
        }
        catch (IOException e) {
            AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
        }
        return iocaHandler.getData();
    }

    /**
     * Static because it runs inside the super(...) argument, before any instance field exists.
     */
    private static ImageDataDescriptor getParser(AFPLeafNode leafNode) throws IOException
    {
        return new ImageDataDescriptor(new StructuredFieldAccessorFactory().build(leafNode));
    }

    /**
     * Properties are added in a fixed order: the five descriptor values first, then the IOCA
     * command node last.
     */
    @Override
    public void createProperties()
    {
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor.mUnitBase", new EnumFormatter(mParsedSF.mUnitBase)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor.mResolutionX", new PrimitiveTypeFormatter(mParsedSF.mResolutionX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor.mResolutionY", new PrimitiveTypeFormatter(mParsedSF.mResolutionY)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor.mSizeX", new PrimitiveTypeFormatter(mParsedSF.mSizeX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor.mSizeY", new PrimitiveTypeFormatter(mParsedSF.mSizeY)));
        addProperty(new IOCAValueAdapter(getParsedData()));
    }
}
