package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.workbench.migration.convert.content.NonResolvingModelContentConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.content.ResolvingDocumentDefaultsConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.content.ResolvingTemplateContentConverter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

/**
 * Converter service of classic models and templates to the tonic format.
 * <p>
 * Templates are converted together with the {@link #DOCUMENTS_DEFAULTS_PATTERN} model
 * of their project, if present.
 */
public class Converter
{
    /**
     * Used as the file name of the defaults model inside the template's project.
     * isClassicDocumentDefaults compares it case-insensitively.
     */
    public static final String DOCUMENTS_DEFAULTS_PATTERN = "#DOCUMENT_DEFAULTS.mtxm";
    
    private static final Log LOG = LogFactory.getLog(Converter.class);
    
    private Converter()
    {
    }
    
    /**
     * Convert the template file passed to this converter and the #DOCUMENT_DEFAULTS model of
     * its project, if present.
     *
     * @param context     conversion context
     * @param template    template file wrapped in a {@link MPath} object
     * @param resourceProcessor conversion processor resource
     */
    public static void convertTemplate(final Context context,
        final MPath template,
        ResourceProcessor resourceProcessor) throws Exception
    {
        // Both are required up front, so a missing processor or entry point fails here and not
        // halfway through conversion.
        Objects.requireNonNull(resourceProcessor);
        Objects.requireNonNull(context.getOriginalEntryPoint());
        MPath absolute = template.toFSAbsolutePath(context.getWorkspaceRoot());
        // Checked only when assertions are enabled with -ea. Otherwise a missing file is not
        // caught here.
        assert (Files.exists(absolute.toPath()));
        
        // Logging first keeps the context in the log even when conversion throws.
        logContext(context, template);
        
        // The template is converted first, then the defaults model of its project.
        resourceProcessor.convertIfPresent(
            template,
            new ResolvingTemplateContentConverter(context, resourceProcessor, template),
            null,
            ".template"
        );
        
        // The defaults model is looked up in the template's own project, not in the entry point's.
        resourceProcessor.convertIfPresent(
            template.getProject().resolveFile(DOCUMENTS_DEFAULTS_PATTERN, ResourceType.MODEL),
            new ResolvingDocumentDefaultsConverter(context, resourceProcessor),
            "Default",
            ".styleCollection"
        );
    }
    
    /**
     * Convert the template file passed to this converter using a new {@link ResourceProcessor}.
     *
     * @param context     conversion context
     * @param template    template file wrapped in a {@link MPath} object
     */
    public static void convertTemplate(final Context context,
        final MPath template) throws Exception
    {
        // A new processor for each call, so no processor state is shared between calls.
        convertTemplate(context, template, new ResourceProcessor(context));
    }
    
    /**
     * Convert the MText 6 #DOCUMENT_DEFAULTS model text passed as input stream.
     *
     * @param context     conversion context
     * @param is stream containing the model text
     */
    public static StyleCollection convertDocumentDefaults(final Context context,
        final InputStream is) throws Exception
    {
        // Null is passed for the processor, so nothing referenced by the model is resolved.
        NonResolvingModelContentConverter documentDefaultsConverter = new NonResolvingModelContentConverter(context, null);
        // Only the style collection of the converted part is kept. The content is dropped.
        return documentDefaultsConverter.run(is, null).getStyle();
    }
    
    /**
     * Convert the MText 6 model text passed as input stream.
     *
     * @param context     conversion context
     * @param is stream containing the model text
     */
    public static ContainerPart convertMText6Model(final Context context,
        final InputStream is) throws Exception
    {
        NonResolvingModelContentConverter contentConverter = new NonResolvingModelContentConverter(context, null);
        ContainerPart contentPart = contentConverter.run(is, null);
        return contentPart;
    }
    
    /**
     * Convert the MText 6 model text passed as input stream to a template document, which is the
     * root object of the tonic DOM model.
     *
     * @param context conversion context
     * @param is stream containing the model text
     */
    public static Root convertMText6ModelToTemplate(final Context context,
        final InputStream is) throws Exception
    {
        NonResolvingModelContentConverter contentConverter = new NonResolvingModelContentConverter(context, null);
        // run fills this container in place. The result comes from the container's root, not from
        // run's return value.
        Container documentContainer = ResolvingTemplateContentConverter.getDocumentContainer();
        contentConverter.run(is, documentContainer);
        return documentContainer.getRoot();
    }
    
    /**
     * Log the given context set for the converter.
     * @param context conversion context
     * @param template converted template path
     */
    static void logContext(Context context, MPath template)
    {
        
        LOG.debug(String.format("%n%s%n%s%n%s",
            "---------------------------------------------------------------------------------------------------",
            context.toString(),
            "---------------------------------------------------------------------------------------------------"
        ));
        
        LOG.debug(String.format("%n%s%n" +
                "Conversion inputs [%n" +
                "     Entry point path in workspace:  \"%s\"%n" +
                "     Entry point absolute path:      \"%s\"%n" +
                "     Project name:                   \"%s\"]%n" +
                "%s",
            "---------------------------------------------------------------------------------------------------",
            template,
            template.toFSAbsolutePath(context.getWorkspaceRoot()),
            template.getProjectName(),
            "---------------------------------------------------------------------------------------------------"
        ));
    }
    
    /**
     * Log the preview of file from the given path at the DEBUG level.
     *
     * @param absoluteFilePath absolute path to the file to log
     * @param log log to write the preview to
     * @throws IOException any IO exception while reading file
     */
    static void logFilePreview(final MPath absoluteFilePath, final Log log) throws IOException
    {
        StringBuilder preview = new StringBuilder();
        int n = 0;
        // Files.readAllLines reads the whole file as UTF-8. Invalid bytes throw
        // MalformedInputException, an IOException.
        for (String line : Files.readAllLines(absoluteFilePath.toPath()))
        {
            // Numbering starts at 0 and is padded to two digits. The first line reads "      0:
            // text", and from line 100 on the width grows.
            preview
                .append("     ")
                .append(String.format("%2d", n++))
                .append(":  ")
                .append(line)
                .append(System.lineSeparator());
        }
    
        log.debug(String.format("%n%s%n%n" +
                "File %s preview:%n" +
                "%s%n" +
                "%s",
            "---------------------------------------------------------------------------------------------------",
            absoluteFilePath.getResourceName(),
            preview,
            "---------------------------------------------------------------------------------------------------"
        ));
    }
    
    /**
     * Check if given file is a classic model file.
     * @param filename file name
     * @return true if file is classic model
     */
    public static boolean isClassicModel(String filename)
    {
        // Case-sensitive, unlike isClassicDocumentDefaults. "#document_defaults.MTXM" counts as
        // the defaults model but not as a classic model.
        return filename.endsWith(".mtxm");
    }
    
    /**
     * Check if given document is the #DOCUMENT_DEFAULTS model
     * @param filename document name
     * @return true if document is the #DOCUMENT_DEFAULTS model
     */
    public static boolean isClassicDocumentDefaults(String filename)
    {
        // Matches the whole name only. A path with folders in front never matches.
        return filename.equalsIgnoreCase(DOCUMENTS_DEFAULTS_PATTERN);
    }
    
    
    /**
     * Check if given file is a classic template file.
     * @param filename file name
     * @return true if file is classic template
     */
    public static boolean isClassicTemplate(String filename)
    {
        // Case-sensitive suffix check. "A.MTXT" is not a template.
        return filename.endsWith(".mtxt");
    }
}
