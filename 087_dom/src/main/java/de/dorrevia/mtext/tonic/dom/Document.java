/*
 * Forms the top content element of a document tree under a RootPart and carries the document's
 * output settings, either inline or as a reference. getOutputSettings prefers the reference and
 * falls back to the inline settings. While building, the Builder refuses to set one kind once the
 * other is present, and copyFrom clones both kinds against the new instance. The insert and delete
 * methods that take an argument only create operations positioned at this element, while the
 * no-argument deletes clear a field directly. getContexts adds a language context from the root's
 * document language metadata.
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

/**
 * <p>Implementation class for document DOM elements.
 *
 *
 */
public class Document extends NonLeafContentElement<RootPart, DocumentChild, Document, DocumentStyle, Document>
    implements DocumentElement<RootPart, DocumentChild>, OutputSettingsHolder
{
    /**
     * true if this document now contains a foreach marker
     */
    private boolean mContainsForEachMarker = false;
    /**
     * Inline output settings.
     * Used for getter when no output settings reference is available.
     */
    private OutputSettings mOutputSettingsInline;
    /**
     * Output settings reference.
     * Used for getter when output settings reference is available.
     */
    private OutputSettingsRef mOutputSettingsRef;

    protected Document(RootPart root)
    {
        super(root);
    }

    @Override
    public DOMVisitorResult doStartVisit(DOMVisitor initialResult, Map userData) throws DOMVisitorException
    {
        return initialResult.visitDocumentStart(this, userData);
    }

    /**
     * The base folder comes from the root, not from the document itself.
     */
    public FolderName getBase()
    {
        return getRoot().getBase();
    }

    @Override
    public DOMVisitorResult doEndVisit(DOMVisitor visitor, DOMVisitorResult nextResult) throws DOMVisitorException
    {
        return visitor.visitDocumentEnd(this, nextResult);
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

    @Override
    public OutputSettings getOutputSettings()
    {
        // The reference wins whenever it is set, even if inline settings are also present, which
        // the public setters do not prevent.
        if (mOutputSettingsRef != null)
        {
            return mOutputSettingsRef.getOutputSettings();
        }
        return mOutputSettingsInline;
    }

    @Override
    public Builder getBuilder(RootPart parent)
    {
        return new Builder(parent);
    }

    public static Builder builder(RootPart parent)
    {
        return new Builder(parent);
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
        protected void initialize(Document d)
        {
            super.initialize(d);
        }

        public Builder setOutputSettingsInline(OutputSettings settings) throws SerializationException
        {
            Document d = getBuiltInstance();
            // Rejects inline settings once a reference is set on the instance being built.
            if (d.mOutputSettingsRef != null)
            {
                throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsInlineSet_Failed());
            }
            if (settings != null)
            {
                // The settings are parented to the document and each target to the settings; a
                // null target list is skipped.
                settings.setParent(d);
                if (settings.getTargets() != null)
                {
                    for (Target t : settings.getTargets())
                    {
                        t.setParent(settings);
                    }
                }
            }
            // A null value is accepted and clears the inline settings.
            d.mOutputSettingsInline = settings;
            return this;
        }

        public Builder setOutputSettingsRef(OutputSettingsRef ref) throws SerializationException
        {
            Document d = getBuiltInstance();
            // The reverse check: a reference is refused once inline settings exist on the instance
            // being built.
            if (d.mOutputSettingsInline != null)
            {
                throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsReferenceSet_Failed());
            }
            d.mOutputSettingsRef = ref;
            return this;
        }

        @Override
        public Builder copyFrom(Document elementToCopy)
        {
            super.copyFrom(elementToCopy);

            // Each kind is cloned with the new instance passed as its owner, instead of assigning
            // the copied document's object.
            OutputSettings settings = elementToCopy.getOutputSettingsInline();
            if (settings != null)
            {
                getBuiltInstance().mOutputSettingsInline = settings.cloneOutputSettings((Element)getBuiltInstance());
            }
            OutputSettingsRef ref = elementToCopy.getOutputSettingsRef();
            if (ref != null)
            {
                getBuiltInstance().mOutputSettingsRef =
                    ref.cloneOutputSettingsRef((Element)getBuiltInstance());
            }

            return this;
        }
    }

    @Override
    public void setOutputSettingsInline(OutputSettings inSets)
    {
        // There is no check against an existing reference here, and only the settings object gets
        // this document as parent, not its targets.
        this.mOutputSettingsInline = inSets;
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

    @Override
    public Operation deleteOutputSettingsInline(OutputSettings toDelete)
    {
        // Only builds an operation at this element's tree position; no field of this document
        // changes here.
        DeleteOutputSettingsOperation ret =
            new DeleteOutputSettingsOperation(new TreePosition(this), toDelete);
        return ret;
    }

    @Override
    public Operation insertOutputSettingsInline(OutputSettings settings)
    {
        InsertOutputSettingsOperation ret =
            new InsertOutputSettingsOperation(new TreePosition(this), settings);
        return ret;
    }

    @Override
    public OutputSettingsRef getOutputSettingsRef()
    {
        return mOutputSettingsRef;
    }

    @Override
    public void setOutputSettingsRef(OutputSettingsRef ref)
    {
        // Stores the reference without checking for inline settings.
        this.mOutputSettingsRef = ref;
    }

    @Override
    public void deleteOutputSettingsRef()
    {
        setOutputSettingsRef(null);
    }

    @Override
    public Operation deleteOutputSettingsRef(OutputSettingsRef toDelete)
    {
        DeleteOutputSettingsRefOperation ret =
            new DeleteOutputSettingsRefOperation(new TreePosition(this), toDelete);
        return ret;
    }

    @Override
    public Operation insertOutputSettingsRef(OutputSettingsRef ref)
    {
        InsertOutputSettingsRefOperation ret =
            new InsertOutputSettingsRefOperation(new TreePosition(this), ref);
        return ret;
    }

    @Override
    public Undelete<Document> createUndelete()
    {
        return new UndeleteImpl(this, getParent());
    }

    private static class UndeleteImpl
            extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<Document, Builder>
    {

        protected UndeleteImpl(Document element, Element parent)
        {
            super(element, parent);
        }

        @Override
        protected Builder createBuilder()
        {
            // The builder starts with a null RootPart; initializeBuilder then fills it from the
            // deleted element.
            return Document.builder(null);
        }

        @Override
        protected void initializeBuilder(Document element, Builder builder)
        {
            super.initializeBuilder(element, builder);
            // The reference is stored without the builder's exclusivity check, so both kinds
            // are restored.
            try
            {
                if (element.getOutputSettingsInline() != null)
                {
                    // Going through the builder parents the settings and their targets to the
                    // rebuilt document again.
                    builder.setOutputSettingsInline(element.getOutputSettingsInline());
                }
                if (element.getOutputSettingsRef() != null)
                {
                    builder.getBuiltInstance().setOutputSettingsRef(element.getOutputSettingsRef());
                }
            }
            catch (SerializationException e)
            {
                // ignored: keep the output settings set so far
            }
        }

    }

    /**
     * creates an empty document: a root with a root part containing default
     * modification rights allowing edit, input and annotate for everyone
     * and a root part instance with partIndex==0 and empty
     * @return the document builder
     */
    public static Builder createEmptyDocumentBuilder()
    {
        // build one instance of an empty mtext document.
        Root root = Root.builder().build();

        // Builds a single right for _EVERYONE_ that grants EDIT, INPUT and ANNOTATE; the remaining
        // constructor arguments are passed as null.
        ModificationRights rights =
            new ModificationRights(Collections.singletonList(new ModificationRight("_EVERYONE_",
                List.of(PartOperation.EDIT, PartOperation.INPUT, PartOperation.ANNOTATE),
                null)), null );

        RootPart rootPart = RootPart.builder(root).setModificationRights(rights).build();

        // add part instance
        RootPartInstance.builder(root).setPartIndex(0).build();

        // The document is not built yet, so a caller can apply further builder settings before
        // build().
        Builder builder = Document.builder(rootPart);

        return builder;
    }

    public static Document createEmptyDocument()
    {
        Builder builder = createEmptyDocumentBuilder();
        // Builds the document from the empty root part prepared by createEmptyDocumentBuilder.
        Document document = builder.build();

        return document;
    }

    @Override
    protected Document.Builder createCopyBuilder(RootPart parent)
    {
        return Document.builder(parent);
    }

    public boolean containsForEachMarker()
    {
        return this.mContainsForEachMarker;
    }

    protected void containsForEachMarker(boolean newValue)
    {
        mContainsForEachMarker = newValue;
    }

    /**
     * add document language context
     *
     * @return the contexts including the document language context
     */
    @Override
    public ContextSource.Entry[] getContexts()
    {
        // The parent entries are copied first, so the document language entry, if added, comes
        // last in the array.
        ContextSource.Entry[] superEntries = super.getContexts();
        List<ContextSource.Entry<?>> contextList = new ArrayList<>();
        for (ContextSource.Entry entry : superEntries)
        {
            contextList.add(entry);
        }

        Root root = getRoot();
        if (root != null)
        {
            // set document language context unless a translation language is set
            if (!TranslationLanguageContext.isSet())
            {
                // add document language context
                Language documentLanguage = root.getMetadata(Metadata.DOCUMENT_LANGUAGE, null);
                // If the root has no DOCUMENT_LANGUAGE metadata (the default null), no language
                // entry is added.
                if (documentLanguage != null)
                {
                    contextList.add(new ContextSource.Entry(LanguageContext.class, new LanguageContext(documentLanguage)));
                }
            }
        }

        return contextList.toArray(new ContextSource.Entry[contextList.size()]);
    }

}
