/*
 * Models the top content element that sits under a RootPart. It adds output settings, held either
 * inline or as a reference, a flag for for-each markers, and a document-language context. The
 * Builder's two output-settings setters keep inline settings and a reference from both being set,
 * but copyFrom, UndeleteImpl and the document's own setters write the fields directly.
 * getOutputSettings prefers the reference. createEmptyDocumentBuilder wires up a fresh Root,
 * RootPart and RootPartInstance, and returns a builder whose parent is that RootPart.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Document extends NonLeafContentElement<RootPart, DocumentChild, Document, DocumentStyle, Document>
    implements DocumentElement<RootPart, DocumentChild>, OutputSettingsHolder
{
    /**
     * Recreates a deleted document through a builder with no parent, then layers the output
     * settings on top of the superclass initialization.
     */
    private static class UndeleteImpl extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<Document, Builder>
    {
        protected UndeleteImpl(Document element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            return Document.builder(null);
        }

        @Override
        protected void initializeBuilder(Document element, Builder builder)
        {
            super.initializeBuilder(element, builder);
            // Inline settings are set before the reference. If both are present, both are kept,
            // the reference being written without the exclusivity check. The objects are handed
            // over rather than cloned, and setOutputSettingsInline reparents them to the
            // recreated document.
            try
            {
                if (element.getOutputSettingsInline() != null)
                {
                    builder.setOutputSettingsInline(element.getOutputSettingsInline());
                }
                if (element.getOutputSettingsRef() != null)
                {
                    builder.getBuiltInstance().mOutputSettingsRef = element.getOutputSettingsRef();
                }
            }
            catch (SerializationException e)
            {
                // inline output settings are set first, so no reference conflicts here
            }
        }
    }

    public static class Builder extends NonLeafContentElement.Builder<Document, Builder, RootPart>
    {
        private Builder(RootPart parent)
        {
            super(parent);
        }

        @Override
        protected Document createInstance()
        {
            Document document = new Document(mParent);
            return document;
        }

        @Override
        protected void initialize(Document builtInstance)
        {
            super.initialize(builtInstance);
        }

        /**
         * Throws SerializationException if a reference is already set on the instance being built,
         * so a later inline call after setOutputSettingsRef fails. Otherwise the settings and each
         * of their targets are reparented, so the targets point at the settings and the settings
         * point at this document. A null argument simply clears the inline settings.
         */
        public Builder setOutputSettingsInline(OutputSettings outputSettings)
            throws SerializationException
        {
            final Document document = getBuiltInstance();
            if (document.mOutputSettingsRef != null)
            {
                throw new SerializationException(
                    DOMMessagesService.Instance.get().outputSettingsInlineSet_Failed());
            }
            if (outputSettings != null)
            {
                outputSettings.setParent(document);
                if (outputSettings.getTargets() != null)
                {
                    for (Target target : outputSettings.getTargets())
                    {
                        target.setParent(outputSettings);
                    }
                }
            }
            document.mOutputSettingsInline = outputSettings;
            return this;
        }

        /**
         * This is the mirror check: it throws if inline settings are already present. Null is
         * accepted and clears the reference.
         */
        public Builder setOutputSettingsRef(OutputSettingsRef outputSettingsRef)
            throws SerializationException
        {
            final Document document = getBuiltInstance();
            if (document.mOutputSettingsInline != null)
            {
                throw new SerializationException(
                    DOMMessagesService.Instance.get().outputSettingsReferenceSet_Failed());
            }
            document.mOutputSettingsRef = outputSettingsRef;
            return this;
        }

        /**
         * Both settings objects are cloned against the new instance and stored directly in the
         * fields, bypassing the exclusivity checks. A source that carries both therefore yields a
         * copy with both.
         */
        @Override
        public Builder copyFrom(Document instanceToCopy)
        {
            super.copyFrom(instanceToCopy);

            final OutputSettings outputSettings = instanceToCopy.getOutputSettingsInline();
            if (outputSettings != null)
            {
                getBuiltInstance().mOutputSettingsInline =
                    outputSettings.cloneOutputSettings(getBuiltInstance());
            }

            final OutputSettingsRef outputSettingsRef = instanceToCopy.getOutputSettingsRef();
            if (outputSettingsRef != null)
            {
                getBuiltInstance().mOutputSettingsRef = outputSettingsRef.cloneOutputSettingsRef(getBuiltInstance());
            }

            return this;
        }
    }

    /**
     * Starts as false and changes only through the protected setter below.
     */
    private boolean mContainsForEachMarker = false;

    private OutputSettings mOutputSettingsInline;

    private OutputSettingsRef mOutputSettingsRef;

    /**
     * This constructor creates a document as a child of a {@link RootPart} element.
     * 
     * @param parent
     *            the parent root part
     */
    protected Document(RootPart parent)
    {
        super(parent);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor visitor, Map userData)
        throws DOMVisitorException
    {
        return visitor.visitDocumentStart(this, userData);
    }

    public FolderName getBase()
    {
        return getRoot().getBase();
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
        throws DOMVisitorException
    {
        return visitor.visitDocumentEnd(this, currentResult);
    }

    @Override
    protected DocumentStyle createEmptyStyle()
    {
        return DocumentStyle.builder().setElement(this).build();
    }

    @Override
    public Class<DocumentStyle> getStyleType()
    {
        return DocumentStyle.class;
    }

    @Override
    public OutputSettings getOutputSettingsInline()
    {
        return mOutputSettingsInline;
    }

    /**
     * The reference takes precedence, so when both are present the inline settings are shadowed.
     * Without a reference, the inline settings are returned, which may be null.
     */
    @Override
    public OutputSettings getOutputSettings()
    {
        if (mOutputSettingsRef != null)
        {
            return mOutputSettingsRef.getOutputSettings();
        }
        return mOutputSettingsInline;
    }

    @Override
    public Builder getBuilder(RootPart parent)
    {
        return builder(parent);
    }

    public static Builder builder(RootPart parent)
    {
        return new Builder(parent);
    }

    /**
     * Builds a minimal tree. A Root is created first. A RootPart with a single modification right
     * grants EDIT, INPUT and ANNOTATE to "_EVERYONE_". A RootPartInstance is built with part index
     * 0, and its return value is not kept. The returned builder has not been built yet.
     */
    public static Builder createEmptyDocumentBuilder()
    {
        Root root = Root.builder().build();
        ModificationRights rights = new ModificationRights(
            Collections.singletonList(new ModificationRight("_EVERYONE_",
                List.of(PartOperation.EDIT, PartOperation.INPUT, PartOperation.ANNOTATE), null)),
            null);
        RootPart rootPart = RootPart.builder(root)
            .setModificationRights(rights)
            .build();
        RootPartInstance.builder(root)
            .setPartIndex(0)
            .build();

        return builder(rootPart);
    }

    /**
     * Shortcut that builds the builder above at once.
     */
    public static Document createEmptyDocument()
    {
        Document document = createEmptyDocumentBuilder().build();
        return document;
    }

    public boolean containsForEachMarker()
    {
        return mContainsForEachMarker;
    }

    protected void containsForEachMarker(boolean containsForEachMarker)
    {
        mContainsForEachMarker = containsForEachMarker;
    }

    /**
     * {@inheritDoc}
     * <p>
     * In addition to the super class, adds the {@link LanguageContext} for the {@link Metadata#DOCUMENT_LANGUAGE}
     * value of the {@link Metadata} element, if the {@link TranslationLanguageContext} is not set.
     */
    @Override
    public ContextSource.Entry[] getContexts()
    {
        // Inherited entries are copied first so the language entry, if any, is appended last.
        ContextSource.Entry[] entries = super.getContexts();

        List<ContextSource.Entry<?>> result = new ArrayList<>();
        for (ContextSource.Entry entry : entries)
        {
            result.add(entry);
        }
        Root root = getRoot();
        // The document language is added only when a root exists, no translation language context
        // is active, and the metadata holds a language. Otherwise the result equals the inherited
        // entries.
        if (root != null && ! TranslationLanguageContext.isSet())
        {
            Language documentLanguage = root.getMetadata(Metadata.DOCUMENT_LANGUAGE, null);
            if (documentLanguage != null)
            {
                result.add(new ContextSource.Entry(LanguageContext.class, new LanguageContext(documentLanguage)));
            }
        }
        return result.toArray(new ContextSource.Entry[result.size()]);
    }

    @Override
    public Undelete<Document> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    /**
     * Unlike the Builder setter, this does no check against an existing reference. It reparents
     * only the settings object, not its targets.
     */
    @Override
    public void setOutputSettingsInline(OutputSettings outputSettings)
    {
        mOutputSettingsInline = outputSettings;
        if (mOutputSettingsInline != null)
        {
            mOutputSettingsInline.setParent(this);
        }
    }

    @Override
    public void deleteOutputSettingsInline()
    {
        setOutputSettingsInline(null);
    }

    /**
     * Only wraps this document's tree position and the settings into an operation. Nothing changes
     * until the caller applies it.
     */
    @Override
    public Operation deleteOutputSettingsInline(OutputSettings toDelete)
    {
        return new DeleteOutputSettingsOperation(new TreePosition(this), toDelete);
    }

    /**
     * Like the delete variant, this returns an operation and leaves the current settings
     * untouched.
     */
    @Override
    public Operation insertOutputSettingsInline(OutputSettings outputSettings)
    {
        return new InsertOutputSettingsOperation(new TreePosition(this), outputSettings);
    }

    @Override
    public OutputSettingsRef getOutputSettingsRef()
    {
        return mOutputSettingsRef;
    }

    /**
     * No check against inline settings. Setting a reference here makes getOutputSettings return
     * the referenced settings from then on.
     */
    @Override
    public void setOutputSettingsRef(OutputSettingsRef outputSettingsRef)
    {
        mOutputSettingsRef = outputSettingsRef;
    }

    @Override
    public void deleteOutputSettingsRef()
    {
        setOutputSettingsRef(null);
    }

    /**
     * Returns a delete operation positioned at this document. The reference field itself is left
     * as is here.
     */
    @Override
    public Operation deleteOutputSettingsRef(OutputSettingsRef toDelete)
    {
        return new DeleteOutputSettingsRefOperation(new TreePosition(this), toDelete);
    }

    @Override
    public Operation insertOutputSettingsRef(OutputSettingsRef outputSettingsRef)
    {
        // Returns an insert operation for the reference without setting the field.
        return new InsertOutputSettingsRefOperation(new TreePosition(this), outputSettingsRef);
    }

    @Override
    protected Builder createCopyBuilder(RootPart parent)
    {
        return builder(parent);
    }
}
