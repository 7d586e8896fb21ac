package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import freemarker.core.HTMLOutputFormat;
import freemarker.core.MarkupOutputFormat;
import freemarker.core.OutputFormat;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * Some util methods to extract global context settings.
 */
public class FreemarkerContextUtil {
    private FreemarkerContextUtil() {
    }

    /**
     * Retrieve the output format to use.
     * 
     * @return the output format to use.
     */
    public static OutputFormat getOutputFormat() {
        FreemarkerOptions context = ContextRegistry.getInstance().get(FreemarkerOptions.class);
        // With no options registered, the format is HTML and pretty print is on.
        return context == null ? HTMLOutputFormat.INSTANCE : context.getOutputFormat();
    }

    /**
     * Query if the output format should be formatting.
     * 
     * @return if true the output format should be formatting.
     */
    public static boolean isPrettyPrint() {
        FreemarkerOptions context = ContextRegistry.getInstance().get(FreemarkerOptions.class);
        return context == null ? true : context.isPrettyPrint();
    }

    /**
     * Create a template output from the given markup.
     */
    public static TemplateModel fromMarkup(String markup) throws TemplateModelException {
        FreemarkerOptions context = ContextRegistry.getInstance().get(FreemarkerOptions.class);
        // Only markup formats get a markup value, which FreeMarker inserts without escaping it
        // again. For all other formats the markup becomes a plain string.
        if (context != null && context.getOutputFormat() instanceof MarkupOutputFormat) {
            return ((MarkupOutputFormat<?>) context.getOutputFormat()).fromMarkup(markup);
        }
        return new SimpleScalar(markup);
    }
}
