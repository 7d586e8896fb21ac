/*
 * Validates the GOCA content of a graphics object by parsing it and passing font and character set
 * usage to a FOCA usage validation helper. validate builds that helper, lets it start from the
 * character set in the graphics data descriptor when one is present, and then feeds the GOCA bytes
 * of every graphics data field into one incremental parser. Each field is also parsed alone with a
 * handler that does nothing, so a command that crosses a field boundary produces a warning. Read
 * errors are logged on the node they came from instead of ending validation.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.goca.AbstractGOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAParser;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPObjectUsageIterator;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Identifies all resource references from a GOCA object throughout the data of all related data objects.
 *
 */
public class ValidateGOCA
{
    /** We use this when we need to parse GOCA just to validate potential content. */
    private static final GOCAHandler DUMMY_HANDLER = new AbstractGOCAHandler()
    {
    };

    /**
     * Filled in by the validation framework through the annotations; shared by the helpers created
     * in validate.
     */
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPPaintContextFactory mPaintContextFactory;

    @InjectAFPHelper
    private AFPObjectUsageIterator mUsageIterator;

    /**
     * Execute validation.
     *
     * @param graphicsNode MO:DCA node for the graphic object
     * @throws IOException
     */
    @AFPValidation
    public void validate(@WithAFPNodes(13871291)
    final AFPObjectNode graphicsNode) throws IOException
    {
        // Collects the FOCA usages of the graphics object
        final FOCAUsageMappingCollector collector = new FOCAUsageMappingCollectorForGOCA(this.mUsageIterator,
            this.mContext, this.mPaintContextFactory);

        // The helper is created before the descriptor is parsed, because
        // parseGraphicsDataDescriptor writes the starting font into this same helper that the data
        // parser later reports to.
        final FOCAUsageValidationHelper helper = new FOCAUsageValidationHelper(this.mContext, graphicsNode, collector);

        // A missing descriptor is not an error here: the data is then parsed with the helper in
        // its initial state.
        final AFPLeafNode gdd = findGraphicsDataDescriptor(graphicsNode);
        if (gdd != null)
        {
            parseGraphicsDataDescriptor(gdd, helper);
        }
        validateGraphicsData(graphicsNode, helper);
    }

    private AFPLeafNode findGraphicsDataDescriptor(final AFPObjectNode graphicsNode) throws IOException
    {
        final AFPObjectNode objectEnvGroup = AFPValidationUtils.firstChild(graphicsNode, 13871303,
            AFPObjectNode.class);
        // With no such child group there is nowhere to look for the descriptor, so null is
        // returned and validate skips it.
        if (objectEnvGroup == null)
        {
            return null;
        }
        return AFPValidationUtils.firstChild(objectEnvGroup, 13870779, AFPLeafNode.class);
    }

    /**
     * Only parsed in order to detect starting font and character set.
     *
     * @param gdd graphics data descriptor
     * @param helper FOCA usage validation helper
     * @throws IOException
     */
    private void parseGraphicsDataDescriptor(final AFPLeafNode gdd, final FOCAUsageValidationHelper helper)
        throws IOException
    {
        // A failure here is logged on the descriptor node and not rethrown, so the graphics data
        // is still validated afterwards.
        try
        {
            final GraphicsDataDescriptor parser = new GraphicsDataDescriptor(gdd.accessor());
            if (parser.mCurrentDefaults.mCharacterSet != null)
            {
                helper.onSetCodedFont(parser.mCurrentDefaults.mCharacterSet);
                // Called only when a character set was found. Without one, the helper is neither
                // given a font nor asked to save defaults.
                helper.saveDefaults();
            }
        }
        catch (final IOException e)
        {
            this.mContext.logError(gdd, "%s", e.getMessage());
        }
    }

    private void validateGraphicsData(final AFPObjectNode graphicsNode, final FOCAUsageValidationHelper helper)
        throws IOException
    {
        // One shared stream for all fields, so the parser sees the graphics data as one continuous
        // byte sequence.
        final AppendableInputStream appendableStream = new AppendableInputStream();
        final GOCAParser parser = new GOCAParser(appendableStream,
            new FOCAUsageValidationHelperGOCAAdapter(helper));

        try
        {
            final List<AFPLeafNode> gads = AFPValidationUtils.findChildNodes(graphicsNode,
                13889211, AFPLeafNode.class);
            // With no data fields the method returns after the warning and never calls
            // checkFinished.
            if (gads.isEmpty())
            {
                this.mContext.logWarning(graphicsNode, "No graphics data (%s)",
                    AFPValidationUtils.typeAsString(13889211));
                return;
            }
            for (final AFPLeafNode gad: gads)
            {
                final GraphicsData graphicsData = new GraphicsData(gad.accessor());
                appendableStream.append(graphicsData.mGOCAData);

                // Parses as far as the bytes appended so far allow, so a command begun in one
                // field can be finished by the bytes of the next one.
                parser.parseAvailable();
                // Warn if the GOCA commands of this structured field are not complete on their own.
                checkThatCommandsAreComplete(gad, graphicsData);
            }
            // Called once after the last field. An exception from it or from any field goes to the
            // catch below, which logs it on the graphics node and stops processing any remaining
            // fields.
            parser.checkFinished();
        }
        catch (final IOException e)
        {
            this.mContext.logError(graphicsNode, "%s", e.getMessage());
        }
    }

    private void checkThatCommandsAreComplete(final AFPLeafNode gad, final GraphicsData graphicsData) throws IOException
    {
        try
        {
            // Initialize a second parser for each GOCA data fragment of GAD.
            final GOCAParser parser = new GOCAParser(new ByteArrayInputStream(graphicsData.mGOCAData), DUMMY_HANDLER);
            // checkEOF requires that this fragment alone is used up completely. Bytes that stop
            // partway through a command raise AFPDataException, which becomes the warning below
            // instead of an error.
            parser.parseAvailable();
            parser.checkEOF();
        }
        catch (final AFPDataException e)
        {
            this.mContext
                .logWarning(gad, "%s is not valid on its own - a GOCA command is spread over multiple structured fields",
                    AFPValidationUtils.typeAsString(13889211));
        }
    }
}
