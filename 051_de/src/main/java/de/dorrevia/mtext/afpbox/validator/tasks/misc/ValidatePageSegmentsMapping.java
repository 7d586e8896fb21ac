/*
 * For one active environment group on a page, compares the page segment names mapped in the group
 * with those included on its parent page, then checks every mapped segment that exists as an
 * embedded resource for font references. Included names come from the page's include leaves, and
 * mapped names come from the token names in the triplets of the group's mapping leaves. For each
 * resolved segment, its graphics objects and presentation text objects are checked in turn. Their
 * data is fed into GOCA and PTOCA parsers whose handlers log an error when a character set or
 * coded font is set. The injected context and resource group helper are the only shared state.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.goca.AbstractGOCAHandler;
import de.dorrevia.mtext.afpbox.goca.GOCAParser;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.ptoca.AbstractPTOCAHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPResourceGroupHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.Exceptions;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ValidatePageSegmentsMapping {
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPResourceGroupHelper mResourceGroupHelper;

    @AFPValidation
    public void validate(@WithAFPNodes(value = 13871305,
            parent = {13871279, 13871327}) AFPObjectNode activeEnvGroup)
            throws IOException {
        // Every page segment that is mapped but not included on the page gets a warning

        AFPObjectNode page = activeEnvGroup.getParent();

        // Included segments are searched under the parent node, not the environment group. The
        // group's own mapping leaves are what the mapped set is read from.
        Set<String> includedPageSegments = collectIncludedSegments(page);
        Set<String> mappedPageSegments = collectMappedSegments(activeEnvGroup);

        // The mapped set is copied so that removeAll leaves mappedPageSegments whole for the loop
        // below. For example, mapped {A, B} and included {B} leave {A}, so exactly one warning is
        // logged, for A.
        Set<String> mappedButNotIncluded = new LinkedHashSet<>(mappedPageSegments);
        mappedButNotIncluded.removeAll(includedPageSegments);
        for (String segment : mappedButNotIncluded) {
            mContext.logWarning(page, "Page segment '%s' is mapped but not included", segment);
        }

        // Every mapped name is looked up, including names not included on the page. A name that
        // resolves to no embedded resource of the requested type is skipped without a message.
        for (String mappedPageSegmentName : mappedPageSegments) {
            AFPObjectNode pageSegmentNode =
                    mResourceGroupHelper.getEmbeddedResource(mappedPageSegmentName, 13871199);
            if (pageSegmentNode != null) {
                validateHardPageSegment(pageSegmentNode);
            }
        }
    }

    /**
     * Parses each matching leaf child into an IncludePageSegment and keeps only its name, so a
     * segment included twice appears once. The parse runs inside Exceptions.uncheckedFunction
     * because a stream lambda cannot throw a checked exception.
     */
    private Set<String> collectIncludedSegments(AFPObjectNode page) {
        return AFPValidationUtils.findChildNodes(page,
                        13872991,
                        AFPLeafNode.class)
                .stream()
                .map(Exceptions.uncheckedFunction(includeLeaf -> new IncludePageSegment(includeLeaf.accessor()).mPageSegmentName))
                .collect(Collectors.toSet());
    }

    /**
     * Each mapping leaf's triplets are parsed, and the token names of all repeating groups are
     * flattened into one set. A leaf with no repeating groups adds nothing, and names repeated
     * across leaves collapse into one entry.
     */
    private Set<String> collectMappedSegments(AFPObjectNode activeEnvGroup) {
        return AFPValidationUtils.findChildNodes(activeEnvGroup,
                        13873503,
                        AFPLeafNode.class)
                .stream()
                .map(Exceptions.uncheckedFunction(mappingLeaf -> SFTripletUtil.readAndParse(mappingLeaf.accessor())))
                .flatMap(parsedTripletInfo -> parsedTripletInfo.mRepeatingGroups.stream())
                .flatMap(repeatingGroup -> repeatingGroup.mTokenNames.stream())
                .collect(Collectors.toSet());
    }

    /**
     * The segment node's name is used in every message, while errors are attached to the
     * individual graphics or text object that holds the font reference.
     */
    private void validateHardPageSegment(AFPObjectNode pageSegmentNode) throws IOException {
        String pageSegmentName = pageSegmentNode.getName();

        // Graphics Data: The Data Descriptor must not reference (Default) Font objects
        List<AFPObjectNode> graphicsObjects =
                AFPValidationUtils.findChildNodes(pageSegmentNode, 13871291, AFPObjectNode.class);
        for (AFPObjectNode graphicsObject : graphicsObjects) {
            validateHardPageSegmentGOCA(graphicsObject, pageSegmentName);
        }

        // Presentation Text Data: The Control Sequences must not reference (Default) Font objects
        List<AFPObjectNode> presentationTextObjects =
                AFPValidationUtils.findChildNodes(pageSegmentNode, 13871259, AFPObjectNode.class);
        for (AFPObjectNode presentationTextObject : presentationTextObjects) {
            validateHardPageSegmentPTOCA(presentationTextObject, pageSegmentName);
        }
    }

    /**
     * Runs two independent checks that log the same message: the default character set in the
     * descriptor, and SetCharacterSet orders in the drawing data. One object can therefore receive
     * several errors.
     */
    private void validateHardPageSegmentGOCA(AFPObjectNode graphicsObject, String pageSegmentName) throws IOException {
        // Check the default character set in the GDD of the ObjectEnvironmentGroup

        AFPObjectNode objectEnvironmentGroup = AFPValidationUtils.firstChild(graphicsObject,
                13871303,
                AFPObjectNode.class);

        // The environment group is optional. Without it, only the drawing data is checked.
        if (objectEnvironmentGroup != null) {
            AFPLeafNode graphicsDataDescriptorNode = AFPValidationUtils.firstChild(objectEnvironmentGroup,
                    13870779,
                    AFPLeafNode.class);

            GraphicsDataDescriptor graphicsDataDescriptor = new GraphicsDataDescriptor(graphicsDataDescriptorNode.accessor());
            if (graphicsDataDescriptor.mCurrentDefaults.mCharacterSet != null) {
                mContext.logError(graphicsObject, "Hard page segment '%s' must not reference fonts", pageSegmentName);
            }
        }

        // Now check the GOCA data of all graphics data structured fields for SetCharacterSet
        AppendableInputStream appendableInputStream = new AppendableInputStream();
        // The parser reads from the stream before any data has been appended. All graphics data
        // fields are appended first, in child order, so that orders split across field boundaries
        // are parsed as one continuous sequence.
        GOCAParser parser = new GOCAParser(appendableInputStream, new AbstractGOCAHandler() {
            @Override
            public void setCharacterSet(Integer localID) throws IOException {
                // Only this callback is overridden. Each SetCharacterSet order met during parsing
                // logs its own error.
                mContext.logError(graphicsObject, "Hard page segment '%s' must not reference fonts", pageSegmentName);
            }
        });
        List<AFPLeafNode> graphicsDataNodes = AFPValidationUtils.findChildNodes(graphicsObject, 13889211, AFPLeafNode.class);
        for (AFPLeafNode graphicsDataNode : graphicsDataNodes) {
            GraphicsData graphicsData = new GraphicsData(graphicsDataNode.accessor());
            appendableInputStream.append(graphicsData.mGOCAData);
        }
        // Parsing starts only after every field has been appended, then checkEOF runs on the
        // remaining input.
        parser.parseAvailable();
        parser.checkEOF();
    }

    /**
     * Follows the same append-then-parse pattern as the GOCA check, but over presentation text
     * data. Each local coded font selection logs an error.
     */
    private void validateHardPageSegmentPTOCA(AFPObjectNode presentationTextObject, String pageSegmentName) throws IOException {
        AppendableInputStream appendableInputStream = new AppendableInputStream();
        PTOCAParser parser = new PTOCAParser(appendableInputStream, new AbstractPTOCAHandler() {
            @Override
            public void setCodedFontLocal(Integer lid) throws IOException {
                mContext.logError(presentationTextObject, "Hard page segment '%s' must not reference fonts", pageSegmentName);
            }
        });
        List<AFPLeafNode> presentationTextDataNodes = AFPValidationUtils.findChildNodes(presentationTextObject,
                13889179,
                AFPLeafNode.class);
        for (AFPLeafNode presentationTextDataNode : presentationTextDataNodes) {
            PresentationTextData presentationTextData = new PresentationTextData(presentationTextDataNode.accessor());
            appendableInputStream.append(presentationTextData.mPTOCAData);
        }
        parser.parseAvailable();
        parser.checkEOF();
    }
}
