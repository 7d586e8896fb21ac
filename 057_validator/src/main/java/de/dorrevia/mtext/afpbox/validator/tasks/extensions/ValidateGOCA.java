/*
 * Validates one graphics object: it looks for a descriptor leaf under the object's first
 * environment child and passes the descriptor's default character set to a FOCA usage helper. It
 * then streams every graphics data child through one GOCA parser, whose adapter reports to that
 * same helper. The descriptor is handled first, so the helper's saved defaults are in place before
 * any graphics command is parsed. Each data field is also re-parsed on its own to warn when a
 * command crosses a field boundary, and parse failures are logged on the context.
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

public class ValidateGOCA {
    /**
     * Anonymous subclass that keeps every AbstractGOCAHandler callback unchanged; the standalone
     * re-parse in checkThatCommandsAreComplete uses it so that run never reaches the shared usage
     * helper.
     */
    private static final GOCAHandler DUMMY_HANDLER = new AbstractGOCAHandler() {};
    
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPPaintContextFactory mPaintContextFactory;

    @InjectAFPHelper
    private AFPObjectUsageIterator mUsageIterator;
    
    /**
     * The order is fixed: collector, then helper, then descriptor, then data. The helper must
     * exist before both parsing steps, and the descriptor must come before the data so its font
     * defaults apply to the commands.
     */
    @AFPValidation
    public void validate(
            @WithAFPNodes(13871291) AFPObjectNode graphicsNode) throws IOException {
        // collect materials
        FOCAUsageMappingCollector collector = 
                new FOCAUsageMappingCollectorForGOCA(mUsageIterator, mContext, mPaintContextFactory);
        
        // initialize required data
        final FOCAUsageValidationHelper helper = new FOCAUsageValidationHelper(
                mContext, graphicsNode, collector);
        
        // search GDD and evaluate
        AFPLeafNode gdd = findGraphicsDataDescriptor(graphicsNode);
        // The descriptor is optional; without it the helper keeps the state its constructor gave
        // it.
        if (gdd != null) {
            parseGraphicsDataDescriptor(gdd, helper);
        }
        
        // parse and process GOCA
        validateGraphicsData(graphicsNode, helper);
    }

    /**
     * Returns null when either level is absent, and only the first matching child at each level is
     * considered.
     */
    private AFPLeafNode findGraphicsDataDescriptor(AFPObjectNode graphicsNode) throws IOException {
        AFPObjectNode objectEnvGroup = AFPValidationUtils.firstChild(graphicsNode, 
                13871303,
                AFPObjectNode.class);
        if (objectEnvGroup == null) {
            return null;
        }
        
        return AFPValidationUtils.firstChild(objectEnvGroup, 
                13870779,
                AFPLeafNode.class);
    }
    
    private void parseGraphicsDataDescriptor(
            AFPLeafNode gdd, FOCAUsageValidationHelper helper) throws IOException {
        try {
            GraphicsDataDescriptor graphicsDataDescriptor = new GraphicsDataDescriptor(gdd.accessor());
            
            // Only a non-null character set changes the helper, which records the font and then
            // saves its defaults, in that order.
            if (graphicsDataDescriptor.mCurrentDefaults.mCharacterSet != null) {
                helper.onSetCodedFont(graphicsDataDescriptor.mCurrentDefaults.mCharacterSet);
                helper.saveDefaults();
            }
        } catch (IOException e) {
            // An undecodable descriptor is reported on its own node, and graphics data validation
            // still runs afterwards.
            mContext.logError(gdd, "%s", e.getMessage());
        }
    }

    private void validateGraphicsData(
            AFPObjectNode graphicsNode, FOCAUsageValidationHelper helper) throws IOException {
        // One appendable stream and one parser span all data fields. A command whose bytes
        // continue in the next field is completed once that chunk is appended, because
        // parseAvailable consumes only what has arrived so far.
        AppendableInputStream appendableInputStream = new AppendableInputStream();
        GOCAParser parser = new GOCAParser(
                appendableInputStream, 
                new FOCAUsageValidationHelperGOCAAdapter(helper));
 
        try {
            List<AFPLeafNode> gads = AFPValidationUtils.findChildNodes(graphicsNode, 
                    13889211, 
                    AFPLeafNode.class);
            // Missing data is only a warning, and checkFinished is skipped because nothing was
            // parsed.
            if (gads.isEmpty()) {
                mContext.logWarning(
                        graphicsNode, 
                        "No graphics data (%s)", 
                        AFPValidationUtils.typeAsString(13889211));
            } else {
                for (AFPLeafNode gad : gads) {
                    GraphicsData graphicsData = new GraphicsData(gad.accessor());
     
                    appendableInputStream.append(graphicsData.mGOCAData);
                    parser.parseAvailable();
                    checkThatCommandsAreComplete(gad, graphicsData);
                }
                // After the last chunk, the parser must report anything still left open.
                parser.checkFinished();
            }
        } catch (IOException e) {
            // The first failure stops processing of all remaining fields and logs one error on the
            // object node.
            mContext.logError(graphicsNode, "%s", e.getMessage());
        }
    }
    
    /**
     * Parses one field's bytes alone in a fresh parser. Only AFPDataException becomes a warning,
     * because the combined stream may still be valid; other IOExceptions reach the caller's catch.
     */
    private void checkThatCommandsAreComplete(
            AFPLeafNode gad, GraphicsData graphicsData) throws IOException {
        try {
            GOCAParser parser = new GOCAParser(new ByteArrayInputStream(graphicsData.mGOCAData), DUMMY_HANDLER);
            parser.parseAvailable();
            parser.checkEOF();
        } catch (AFPDataException e) {
            mContext.logWarning(
                    gad, 
                    "%s is not valid on its own - a GOCA command is spread over multiple structured fields", 
                    AFPValidationUtils.typeAsString(13889211));
        }
    }
}
