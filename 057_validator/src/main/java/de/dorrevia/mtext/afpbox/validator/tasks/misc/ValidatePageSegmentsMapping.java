/*
 * Checks page segments for an environment group whose parent has one of the two allowed types.
 * Names included by the parent's IPS children and names mapped by the token names of the
 * environment group's children are collected into sets. Mapped names with no include are logged as
 * warnings on the parent, while included names that are not mapped are not reported here. Each
 * mapped name is then looked up as an embedded resource through the resource group helper. Every
 * segment found is scanned for font references in its graphics and presentation-text objects, and
 * each reference is logged as an error.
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

/**
 * Checks that each mapped page segment (MPS) is included (IPS).
 * Mapped page segments embedded in a resource group are checked not to reference any fonts.
 */
public class ValidatePageSegmentsMapping {

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    /**
     * Resolves mapped names to page segment resources embedded in a resource group; names it
     * returns null for are skipped by validate.
     */
    @InjectAFPHelper
    private AFPResourceGroupHelper mResourceGroupHelper;


    @AFPValidation
    public void validate(@WithAFPNodes(value = 13871305, parent = {13871279, 13871327} ) AFPObjectNode environmentGroup) throws IOException {
        final AFPObjectNode page = environmentGroup.getParent();

        final Set<String> includedPageSegments = collectIncludedSegments(page);
        final Set<String> mappedPageSegments = collectMappedSegments(environmentGroup);

        // find mapped but not included page segments
        final Set<String> mappedButNotIncluded = new LinkedHashSet<>(mappedPageSegments);
        mappedButNotIncluded.removeAll(includedPageSegments);
        for (String segment : mappedButNotIncluded) {
            mContext.logWarning(page, "Page segment '%s' is mapped but not included", segment);
        }

        // The loop runs over all mapped names, included or not, so a segment that is mapped but
        // never included is still checked for fonts.
        for (final String mappedPageSegmentName : mappedPageSegments) {
            AFPObjectNode pageSegmentNode = mResourceGroupHelper.getEmbeddedResource(mappedPageSegmentName, 13871199);
            if (pageSegmentNode != null) {
                validateHardPageSegment(pageSegmentNode);
            }
        }
    }

    private Set<String> collectIncludedSegments(AFPObjectNode page) {
        return AFPValidationUtils.findChildNodes(page, 13872991, AFPLeafNode.class).stream()
                .map(Exceptions.uncheckedFunction(node -> new IncludePageSegment(node.accessor())))
                .map(i -> i.mPageSegmentName)
                .collect(Collectors.toSet());
    }

    private Set<String> collectMappedSegments(AFPObjectNode environmentGroup) {
        // Mapped names come from the token names of every repeating group, not from FQN triplets;
        // duplicates across groups and nodes collapse in the set.
        return AFPValidationUtils.findChildNodes(environmentGroup, 13873503, AFPLeafNode.class).stream()
                .map(Exceptions.uncheckedFunction(node -> SFTripletUtil.readAndParse(node.accessor())))
                .flatMap(info -> info.mRepeatingGroups.stream())
                .flatMap(group -> group.mTokenNames.stream())
                .collect(Collectors.toSet());
    }

    private void validateHardPageSegment(AFPObjectNode pageSegmentNode) throws IOException {
        // The messages show the resource node's own name, not the mapped name used to find it.
        final String pageSegmentName = pageSegmentNode.getName();

        // check GOCA objects
        final List<AFPObjectNode> graphicsObjects = AFPValidationUtils.findChildNodes(pageSegmentNode, 13871291, AFPObjectNode.class);
        for (AFPObjectNode graphicsObject : graphicsObjects) {
            validateHardPageSegmentGOCA(graphicsObject, pageSegmentName);
        }

        // check PTOCA objects
        final List<AFPObjectNode> presentationTextObjects = AFPValidationUtils.findChildNodes(pageSegmentNode, 13871259, AFPObjectNode.class);
        for (AFPObjectNode presentationTextObject : presentationTextObjects) {
            validateHardPageSegmentPTOCA(presentationTextObject, pageSegmentName);
        }
    }

    private void validateHardPageSegmentGOCA(AFPObjectNode graphicsObject, String pageSegmentName) throws IOException {

        // Only the first environment-group child is searched for a GDD; without one, the
        // descriptor check is skipped but the graphics data below is still parsed.
        final AFPObjectNode objectEnvironmentGroup = AFPValidationUtils.firstChild(graphicsObject, 13871303, AFPObjectNode.class);

        if (objectEnvironmentGroup != null) {
            AFPLeafNode graphicsDataDescriptorNode = AFPValidationUtils.firstChild(objectEnvironmentGroup, 13870779, AFPLeafNode.class);
            // check fonts
            GraphicsDataDescriptor graphicsDataDescriptor = graphicsDataDescriptorNode == null ? null : new GraphicsDataDescriptor(graphicsDataDescriptorNode.accessor());
            // A GDD whose current defaults carry a character set counts as a font reference and
            // logs one error.
            if (graphicsDataDescriptor != null && graphicsDataDescriptor.mCurrentDefaults.mCharacterSet != null) {
                mContext.logError(graphicsObject, "Hard page segment '%s' must not reference fonts", pageSegmentName);
            }
        }

        // check character set
        AppendableInputStream appendableInputStream = new AppendableInputStream();
        // The handler overrides only setCharacterSet, so everything else parsed is ignored. Each
        // setCharacterSet callback logs its own error, so a GDD default plus two such callbacks
        // gives three errors for one graphics object.
        GOCAParser parser = new GOCAParser(appendableInputStream, new AbstractGOCAHandler() {
            @Override
            public void setCharacterSet(Integer localID) throws IOException {
                mContext.logError(graphicsObject, "Hard page segment '%s' must not reference fonts", pageSegmentName);
            }
        });

        List<AFPLeafNode> graphicsDataNodes = AFPValidationUtils.findChildNodes(graphicsObject, 13889211, AFPLeafNode.class);
        // All data fields of the graphics object are appended in document order before any
        // parsing, so the parser reads them as one continuous stream.
        for (AFPLeafNode graphicsDataNode : graphicsDataNodes) {
            GraphicsData graphicsData = new GraphicsData(graphicsDataNode.accessor());
            appendableInputStream.append(graphicsData.mGOCAData);
        }

        // checkEOF is called only after parseAvailable has consumed everything appended.
        parser.parseAvailable();
        parser.checkEOF();
    }

    private void validateHardPageSegmentPTOCA(AFPObjectNode presentationTextObject, String pageSegmentName) throws IOException {
        AppendableInputStream appendableInputStream = new AppendableInputStream();
        // Same scheme as the GOCA check: only setCodedFontLocal is overridden, and each call of it
        // logs one error against the presentation-text object.
        PTOCAParser parser = new PTOCAParser(appendableInputStream, new AbstractPTOCAHandler() {
            @Override
            public void setCodedFontLocal(Integer lid) throws IOException {
                mContext.logError(presentationTextObject, "Hard page segment '%s' must not reference fonts", pageSegmentName);
            }
        });
        // Text data fields are joined in document order before parsing, and checkEOF again follows
        // parseAvailable.
        List<AFPLeafNode> presentationTextDataNodes = AFPValidationUtils.findChildNodes(presentationTextObject, 13889179, AFPLeafNode.class);
        for (AFPLeafNode presentationTextDataNode : presentationTextDataNodes) {
            PresentationTextData presentationTextData = new PresentationTextData(presentationTextDataNode.accessor());
            appendableInputStream.append(presentationTextData.mPTOCAData);
        }
        parser.parseAvailable();
        parser.checkEOF();
    }
}
