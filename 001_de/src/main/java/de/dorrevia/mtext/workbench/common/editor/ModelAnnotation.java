/*
 * Provides the hover text for a workspace model file: getText looks up the file's description
 * through one shared ModelDescriptionLookup, then resolves that text against the resource bundle
 * found at the file's MText path for the JVM default locale. Any lookup failure or missing
 * description yields null.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.ModelDescriptionLookup;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.io.IOException;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A model annotation instance that shows the localized description of a model file.
 */
public class ModelAnnotation extends MTextSourceEditorBaseAnnotation
{

    /** The workspace file the annotation is relevant for */
    private IFile mModelFile;

    /**
     * Static, so every annotation instance shares one lookup object.
     */
    private static ModelDescriptionLookup lookup = new ModelDescriptionLookup();

    /**
     * Creates a new instance.
     *
     * @param modelFile The workspace file the annotation is relevant for
     */
    public ModelAnnotation(IFile modelFile)
    {
        mModelFile = modelFile;
    }

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.workbench.common.editor.MTextSourceEditorBaseAnnotation#getText()
     */
    public String getText()
    {
        ModelDescriptionLookup.LookupResult description;
        try
        {
            description = lookup.findDescription(mModelFile);
        }
        catch (IOException e)
        {
            // Read and workspace errors are treated the same as having no description.
            return null;
        }
        catch (CoreException e)
        {
            return null;
        }
        String result = null;
        if (null != description)
        {
            if (null != description.getDescription())
            {
                // The raw text is wrapped as a label so the bundle resolver can localize it.
                InternationalLabel dscInt = new InternationalLabel(description.getDescription()
                        .getText());
                String path = PathUtil.toMTextPath(mModelFile.getFullPath(), true);
                // The bundle is read again on each call; nothing here caches it.
                LocalizedStringResolver lsr = LocalizedStringResolver.readResourceBundle(
                        CommonPlugin.getWorkbenchResourceProvider(), path, Locale.getDefault());
                result = lsr.resolve(dscInt);
            }
        }
        return result;
    }
}
