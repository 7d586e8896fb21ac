/*
 * Renders a FreeMarker template into a writer, loading template files through a caller-supplied
 * URIResolver instead of the file system. process builds a fresh Configuration for each call and
 * asks it for the template. The Configuration's loader calls back into URIResolverTemplateLoader,
 * which resolves the name, falls back to the library Configuration folder when needed, and hands
 * over a SourceWithName. Later, getReader turns that source into a Reader. The template then runs
 * against a hash holding the data model, the document model and the optional HTML tag. During the
 * run, the options are pushed onto the ContextRegistry.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceNotInAnyReferencedProjectsException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.render.html.HTMLBuilder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import freemarker.cache.TemplateLoader;
import freemarker.core.OutputFormat;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateHashModel;
import freemarker.template.Version;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.render.intermediate.IFException;

public class FreemarkerProcessor {

    /**
     * A new Configuration is built for every process call, so templates are resolved and parsed
     * again each time, and each call uses its own resolver and base. Errors are rethrown so they
     * reach process as TemplateException.
     */
    private Configuration createConfig(URIResolver resolver, FolderName base,
            OutputFormat outputFormat) {
        Version version = new Version(2, 3, 26);

        Configuration result = new Configuration(version);

        result.setDefaultEncoding("UTF-8");
        result.setObjectWrapper(new DefaultObjectWrapperBuilder(version)
                .build());
        result.setTemplateExceptionHandler(
                TemplateExceptionHandler.RETHROW_HANDLER);

        result.setTemplateLoader(new URIResolverTemplateLoader(resolver, base));
        result.setObjectWrapper(new TonicObjectWrapper(version));
        result.setOutputFormat(outputFormat);

        return result;
    }

    /**
     * Carries the Source opened during template lookup over to getReader, so the resolver is not
     * called twice for the first read. The name is kept so the source can be resolved again once
     * it has been used.
     */
    private static class SourceWithName {

        private final String mName;
        private Source mSource;

        public SourceWithName(String name, Source source) {
            mName = name;
            mSource = source;
        }

        public Source getSource() {
            return mSource;
        }

        public void setSource(Source source) {
            mSource = source;
        }

        public String getName() {
            return mName;
        }
    }

    private static class URIResolverTemplateLoader implements TemplateLoader {

        private final URIResolver mResolver;
        private final String mBase;

        public URIResolverTemplateLoader(URIResolver resolver, FolderName base) {
            mResolver = resolver;
            mBase = base == null ? null : "mtx://" + base.getProjectName();
        }

        @Override
        public Object findTemplateSource(String name) throws IOException {

            DocumentName template = DocumentName.fromPath(name);
            FolderName folder = template.getFolderName();

            String base = mBase;
            // Names that sit in a subfolder of the project called Configuration are resolved
            // without the project base.
            if (folder != null && folder.isProjectSubfolder()
                    && "Configuration".equals(folder.getProjectName())) {
                base = null;
            }

            boolean relativePath = folder == null || !folder.isAbsolute();

            // Absolute names get a second chance inside openTemplate when the provider reports
            // that the resource is in no referenced project. Relative names get their second
            // chance here, against the library Configuration folder.
            Source source = openTemplate(name, base, !relativePath);
            if (source == null && relativePath) {
                source = openTemplate(name, "\\library\\Configuration", false);
            }

            // Returning null tells FreeMarker that the template does not exist; getTemplate then
            // fails because process asks it not to ignore missing templates.
            if (source == null) {
                return null;
            }

            return new SourceWithName(name, source);
        }

        private Source openTemplate(String name, String base,
                boolean absolutePath) throws IOException {
            try {
                return mResolver.resolve(name, base);

            } catch (TransformerException e) {

                // The provider's failure is wrapped somewhere in the cause chain, so the whole
                // chain is searched to classify it.
                Throwable providerException = findProviderException(e);

                if (providerException instanceof ResourceNotFoundException) {
                    return null;

                } else if (providerException instanceof ResourceNotInAnyReferencedProjectsException) {

                    // For relative names the caller performs the library fallback itself, so it
                    // just receives null here.
                    if (!absolutePath) {
                        return null;
                    }

                    try {
                        return mResolver.resolve(name,
                                "\\library\\Configuration");
                    } catch (TransformerException e1) {
                        if (findProviderException(
                                e1) instanceof ResourceNotFoundException) {
                            return null;
                        }
                    }
                }

                // Any other provider failure, or a failed library lookup that was not a not-found,
                // surfaces as an IOException carrying the first exception.
                throw new IOException(e);
            }
        }

        private Throwable findProviderException(TransformerException e) {
            Throwable cause = e.getCause();
            while (cause != null) {
                if (cause instanceof ProviderException) {
                    return cause;
                }

                cause = cause.getCause();
            }

            return null;
        }

        @Override
        public long getLastModified(Object templateSource) {
            // FreeMarker treats -1 as an unknown modification time.
            return -1;
        }

        @Override
        public Reader getReader(Object templateSource, String encoding)
                throws IOException {

            try {
                SourceWithName template = (SourceWithName) templateSource;

                Source source = template.getSource();
                // The first read consumes the source found during lookup and clears it, because a
                // stream can be read only once. Any later read resolves the name again against
                // mBase.
                if (source == null) {
                    source = mResolver.resolve(template.getName(), mBase);
                } else {
                    template.setSource(null);
                }

                // Only StreamSource can be turned into a Reader; any other kind, or null, is
                // reported with its class name.
                if (!(source instanceof StreamSource ss)) {
                    String sourceClass = source == null ? "null"
                            : source.getClass().getName();
                    throw new IOException(
                            "Unexpected source instance for " + templateSource
                                    + "(" + sourceClass + ")");
                }

                if (ss.getReader() != null) {
                    return ss.getReader();
                }

                // When the source has no reader, its byte stream is decoded with the encoding
                // FreeMarker passes in.
                return new InputStreamReader(ss.getInputStream(), encoding);

            } catch (TransformerException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void closeTemplateSource(Object templateSource)
                throws IOException {
        }
    }

    @SuppressFBWarnings(value = "SECFREEM", justification = "")
    public void process(URIResolver resolver, FolderName base,
            DocumentName templateName, Locale documentLanguage,
            DataCollector data, HTMLBuilder.Tag html, FreemarkerOptions fmOptions, Writer out)
                    throws IOException, IFException {

        Configuration config = createConfig(resolver, base,
                fmOptions.getOutputFormat());

        // Templates see the document model under three names, "Document", "document" and "dom",
        // and see "html" only when a tag is given.
        HashMap<String, Object> templateData = new HashMap<>();

        templateData.put("data", data.getModel());

        TemplateHashModel dom = data.getDocumentModel();
        templateData.put("Document", dom);
        templateData.put("document", dom);
        templateData.put("dom", dom);
        
        if (html != null) {
            templateData.put("html", TagModel.wrap(html));
        }

        // The arguments are: no custom lookup condition, UTF-8, parse as FTL, and do not ignore a
        // missing template.
        Template template = config.getTemplate(templateName.toReference(),
                documentLanguage, null, "UTF-8", true, false);

        // The options are on the registry only while the template runs. The finally block pops
        // them even when processing fails, so a failed render leaves nothing behind.
        ContextRegistry.getInstance().push(FreemarkerOptions.class, fmOptions);
        try {
            template.process(templateData, out);
            
        } catch (TemplateException e) {
            // Template errors become IFException; IOExceptions from loading or writing pass
            // through unchanged.
            throw new IFException(e.getMessage(), e);
            
        } finally {
            ContextRegistry.getInstance().pop(FreemarkerOptions.class);
        }
    }
}
