/*
 * Describes a property whose value is a resource-bundle string. The sheet shows its default text
 * through an InternationalLabel and edits it with a ResourceBundleStringPropertyCellEditor. Both
 * constructors end up storing an IDocumentNameProvider, so the editor asks for the document name
 * when it is used.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

public class ResourceBundleStringPropertyDescriptor extends DefaultPropertyDescriptor {

    private final IResourceBundleStringEditorHelper mTranslationKeyProvider;
    private final IDocumentNameProvider mDocumentNameProvider;

    public ResourceBundleStringPropertyDescriptor(final Object id, final String displayName, final DocumentName documentName,
            final IResourceBundleStringEditorHelper translationKeyProvider, final boolean isDefault)
    {
        // Wraps the fixed DocumentName in a provider that always returns it and gives no document
        // syntax, so both constructors share one path.
        this(id, displayName, new IDocumentNameProvider()
        {

            @Override
            public DocumentName getDocumentName()
            {
                return documentName;
            }

            @Override
            public MTextDocumentSyntax getDocument()
            {
                return null;
            }
        }, translationKeyProvider, isDefault);
    }

    public ResourceBundleStringPropertyDescriptor(final Object id, final String displayName,
            final IDocumentNameProvider documentNameProvider, final IResourceBundleStringEditorHelper translationKeyProvider,
            final boolean isDefault)
    {
        super(id, displayName, isDefault);
        mDocumentNameProvider = documentNameProvider;
        mTranslationKeyProvider = translationKeyProvider;

        setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                // Each value is parsed from its toString() form, and only the default value of the
                // resulting label is shown.
                InternationalLabel label = new InternationalLabel(element.toString());
                return label.getDefaultValue();
            }
        });
    }

    @Override
    public CellEditor createPropertyEditor(final Composite parent)
    {
        // Builds a new cell editor on each call and passes it the provider, so getModelName
        // resolves the document name when the dialog opens; no validator is set.
        return new ResourceBundleStringPropertyCellEditor(parent, mDocumentNameProvider, mTranslationKeyProvider);
    }

}
