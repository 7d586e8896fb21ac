/*
 * Helpers for reading parts of a DOCX package through Apache POI: parsing a part into a DOM,
 * resolving r:embed and r:link relationship references from the part held in the converter
 * context, copying embedded parts to the output under a prefixed name, and parsing OOXML boolean
 * attribute values.
 */
package de.dorrevia.mtext.tonic.docx.utils;

import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenXMLUtils {
    private OpenXMLUtils() {}

    public static Document parseDOM(final PackagePart packagePart) throws IOException {
        // The part's stream is closed after parsing, also when parsing fails.
        try (final InputStream in = packagePart.getInputStream()) {
            return XMLUtils.parseStream(in);
        }
    }

    public static String extractReferenceEmbeddedOrLinked(final Element elementWithReference, final ConverterDocxToTonic.DocxConverterContext context)
            throws IOException {
        final String embed = elementWithReference.getAttribute("r:embed");
        final String link = elementWithReference.getAttribute("r:link");
        // DOM getAttribute returns an empty string for a missing attribute, so equal emptiness
        // means both are absent or both are present, and either case is rejected.
        if (embed.isEmpty() == link.isEmpty()) { // exactly one must be set
            throw new TonicMigrationException(String.format("Missing reference ('r:link' or 'r:embed') must be set in node %s", elementWithReference));
        }

        // A link is resolved to its relationship target. An embed is resolved and its part copied
        // to the output.
        if (!link.isEmpty()) {
            // The link is looked up by relationship ID in the context's current package part, and
            // only its target URI is returned.
            return context.mPackagePart.getRelationship(link).getTargetURI().toString();
        } else {
            return OpenXMLUtils.extractReferenceByID(embed, context);
        }
    }

    /**
     * Writes the related part's bytes to the output under its resource name once; later calls
     * whose resource name already exists skip the copy and just return the name.
     */
    public static String extractReferenceByID(final String id, final ConverterDocxToTonic.DocxConverterContext context) throws IOException {
        final String resourceName = makeResourceName(id, context);
        final PackagePart packagePart = getRelatedPackagePart(id, context);

        final OutputStreamFactory outputStreamFactory = context.mOutputResources.mOutputStreamFactory;
        if (!outputStreamFactory.alreadyExists(resourceName)) {
            try (final InputStream in = packagePart.getInputStream();
                    final OutputStream out = outputStreamFactory.newOutputStream(resourceName)) {
                IOUtils.copy(in, out);
            }
        }
        return resourceName;
    }

    public static String makeResourceName(final String relationshipID, final ConverterDocxToTonic.DocxConverterContext context) throws IOException {
        final PackagePart packagePart = getRelatedPackagePart(relationshipID, context);
        // The name is the dependency prefix, an underscore and the last segment of the part name,
        // e.g. prefix 'doc' and part '/word/media/image1.png' give 'doc_image1.png'; parts in
        // different folders with the same file name therefore map to one resource name.
        return context.mOutputResources.mDependencyPrefix + "_" + FilenameUtils.getName(packagePart.getPartName().getName());
    }

    public static PackagePart getRelatedPackagePart(final String relationshipId, final ConverterDocxToTonic.DocxConverterContext context)
            throws IOException {
        try {
            final PackageRelationship relationship = context.mPackagePart.getRelationship(relationshipId);
            return context.mPackagePart.getRelatedPart(relationship);
        } catch (final InvalidFormatException exc) {
            throw new IOException(exc);
        }
    }

    /**
     * Matching is case-insensitive and must cover the whole value: '1', 'true' or 'On' give true;
     * '0', 'false', 'yes' or an empty value give false.
     */
    private static final Pattern PATTERN_BOOLEAN_TRUE = Pattern.compile("1|(?:true)|(?:on)", Pattern.CASE_INSENSITIVE);

    public static boolean parseBoolean(final String value) {
        return PATTERN_BOOLEAN_TRUE.matcher(value).matches();
    }
}
