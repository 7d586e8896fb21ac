/*
 * Turns template text into the initial content of a new file. executeTemplate evaluates the text
 * against an empty document, with a context type that offers the global template variables, path
 * and project variables for the target file, and a variable that inlines a stored template. The
 * result is rewritten line by line with the system line separator and returned as a UTF-8 stream.
 * When evaluation fails, the unevaluated pattern goes through the same line rewriting instead, so
 * the caller always gets a stream.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.editor.MTextTemplateVariableResolver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateVariableResolver;
import org.eclipse.jface.text.templates.persistence.TemplatePersistenceData;

public abstract class TemplateExecutionNewFileWizard extends SimpleNewFileWizard {
    /**
     * The template is a throwaway with placeholder name, description and context id. It is
     * evaluated in an empty document at offset 0 with length 0, so the selection-based variables
     * have no selected text to draw from.
     */
    protected InputStream executeTemplate(String templateContent, IFile file) {
        Document result = new Document();
        Template template = new Template("dummy", "dummy", "dummy", templateContent, true);
        DocumentTemplateContext context = new DocumentTemplateContext(createTemplateContext(file, true), result, 0, 0);
        TemplateBuffer resultBuffer;
        try {
            resultBuffer = context.evaluate(template);
            return readTemplateFromString(resultBuffer.getString());
        }
        catch (BadLocationException e) {
            CommonPlugin.logError(getClass(), e.getMessage());
            // A BadLocationException is only logged. The raw pattern becomes the content, with its
            // variables left unresolved.
            return readTemplateFromString(template.getPattern());
        }
        catch (TemplateException e) {
            // A TemplateException shows an error dialog and is logged before falling back to the
            // raw pattern, so the file is still created.
            String errorMessage = Messages.format("TemplateExecutionNewFileWizard_TemplateEvaluationError", e.getLocalizedMessage());
            CommonPlugin.errorMessage(getClass(), Messages.getString("TemplateExecutionNewFileWizard_TemplateEvaluationErrorTitle"), errorMessage);
            CommonPlugin.logError(getClass(), e.getMessage());
            return readTemplateFromString(template.getPattern());
        }
    }

    /**
     * The same context type serves top-level and nested evaluation. addTemplates decides whether
     * the include variable is registered.
     */
    private static TemplateContextType createTemplateContext(IFile editedFile, boolean addTemplates) {
        TemplateContextType contextType = new TemplateContextType();
        contextType.addResolver(new GlobalTemplateVariables.Cursor());
        contextType.addResolver(new GlobalTemplateVariables.Date());
        contextType.addResolver(new GlobalTemplateVariables.Dollar());
        contextType.addResolver(new GlobalTemplateVariables.LineSelection());
        contextType.addResolver(new GlobalTemplateVariables.Time());
        contextType.addResolver(new GlobalTemplateVariables.User());
        contextType.addResolver(new GlobalTemplateVariables.WordSelection());
        contextType.addResolver(new GlobalTemplateVariables.Year());

        if (editedFile != null) {
            // Path and project variables are only available when a target file is known. With a
            // null file, the template cannot resolve them.
            contextType.addResolver(new MTextTemplateVariableResolver.Path(editedFile));
            contextType.addResolver(new MTextTemplateVariableResolver.Project(editedFile));
        }
        if (addTemplates) {
            // Nested evaluations in TemplateLoaderResolver are built without this resolver, so an
            // included template cannot include itself again.
            contextType.addResolver(new TemplateLoaderResolver("template_modeldsc", "de.dorrevia.mtext.workbench.common.modeldsc2", editedFile));
        }
        return contextType;
    }

    /**
     * Simple variable resolver which loads the content of another template which can be included into another template
     */
    private static class TemplateLoaderResolver extends TemplateVariableResolver {
        /** Template id */
        private final String mTemplateId;
        /**
         * The target file is handed to the nested context so that an included template can resolve
         * path and project variables for the same file.
         */
        private final IFile mFile;

        /**
         * Constructor
         * 
         * @param variableName Variable name
         * @param templateId Template id
         * @param file File to be edited
         */
        public TemplateLoaderResolver(String variableName, String templateId, IFile file) {
            // The variable name doubles as the resolver's description.
            super(variableName, variableName);
            mTemplateId = templateId;
            mFile = file;
        }

        @Override
        protected String resolve(TemplateContext context) {
            // The included template is looked up by id in the plugin's template store. An unknown
            // id resolves to an empty string.
            TemplatePersistenceData templateData = CommonPlugin.getInstance().getTemplateStore().getTemplateData(mTemplateId);

            if (templateData != null) {
                Template template = templateData.getTemplate();

                Document tmpDocument = new Document();
                DocumentTemplateContext documentContext;

                documentContext = new DocumentTemplateContext(createTemplateContext(mFile, false), tmpDocument, 0, 0);

                try {
                    TemplateBuffer resultBuffer = documentContext.evaluate(template);
                    String result = resultBuffer.getString();

                    // At most one trailing line break is removed, so the included text does not
                    // add an extra line. For "abc\r\n", the first check sets sub to 1 and the
                    // second sets it to 2, giving "abc". For "abc\n\n", sub is 1, giving "abc\n".
                    int sub = 0;
                    if (result.endsWith("\n") || result.endsWith("\r")) {
                        sub = 1;
                    }
                    if (result.endsWith("\r\n") || result.endsWith("\n\r")) {
                        sub = 2;
                    }

                    if (sub > 0) {
                        result = result.substring(0, result.length() - sub);
                    }
                    return result;
                }
                catch (BadLocationException e) {
                    // Evaluation errors in an included template are swallowed. The variable then
                    // expands to nothing.
                    return "";
                }
                catch (TemplateException e) {
                    return "";
                }
            }
            return "";
        }
    }

    /**
     * readLine splits on "\n", "\r" or "\r\n", and each line is followed by the system separator,
     * including the last one. For example, "a\r\nb" becomes "a", separator, "b", separator. Empty
     * input yields an empty stream.
     */
    private InputStream readTemplateFromString(String value) {
        String lineSeparator = Constants.getSystemLineSeparator();
        BufferedReader reader = new BufferedReader(new StringReader(value));

        StringBuilder content = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
                content.append(lineSeparator);
            }
            reader.close();
            return new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
        }
        catch (IOException e) {}

        // Only reached if reading throws an IOException. The caller then gets an empty stream.
        return new ByteArrayInputStream("".getBytes());
    }
}
