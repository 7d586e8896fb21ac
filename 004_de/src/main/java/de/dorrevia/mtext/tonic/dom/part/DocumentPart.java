/*
 * Models a document part: a Part that accepts DocumentChild children, holds output settings either
 * inline or through a reference, and carries a logical-document flag. The Builder fills a fresh
 * instance and refuses to set both settings forms; setElement copies another part by cloning its
 * settings. Undoable edits are returned as Operation objects addressed by the part's TreePosition
 * rather than applied directly. A static block registers the class under the "document_part"
 * representation key.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.OutputSettingsRef;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelectorChild;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Map;

public class DocumentPart extends Part<DocumentElement, DocumentChild, DocumentPart>
        implements DocumentElement<DocumentElement, DocumentChild>, DocumentChild<DocumentElement, DocumentChild>,
            OutputSettingsHolder, DocumentPartSelectorChild<DocumentElement, DocumentChild> {
    /**
     * createBuilder passes no parent; the parent given to the constructor goes to the base class.
     */
    private static class UndeleteImpl extends Part.PartUndeleteImpl<DocumentPart, DocumentPart.Builder> {
        protected UndeleteImpl(DocumentPart element, Element parent) {
            super(element, parent);
        }

        @Override
        protected DocumentPart.Builder createBuilder() {
            return DocumentPart.builder(null);
        }
    }

    public static class Builder extends Part.Builder<DocumentPart, DocumentPart.Builder, DocumentElement> {

        private Builder(DocumentElement parent) {
            super(parent);
        }

        @Override
        protected DocumentPart createInstance() {
            return new DocumentPart((DocumentElement) mParent);
        }

        /**
         * Throws if a reference is already set, so the builder never combines both forms.
         * Otherwise the settings are reparented to the part, and each target to the settings; null
         * clears the inline settings.
         */
        public Builder setOutputSettingsInline(OutputSettings outputSettings) throws SerializationException {
            DocumentPart docPart = getBuiltInstance();
            if(docPart.mOutputSettingsRef != null) {
                throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsInlineSet_Failed());
            }
            if (outputSettings != null) {
                outputSettings.setParent(docPart);
                if (outputSettings.getTargets() != null) {
                    for (Target target : outputSettings.getTargets()) {
                        target.setParent(outputSettings);
                    }
                }
            }
            docPart.mOutputSettingsInline = outputSettings;

            return this;
        }

        /**
         * The mirror check: fails when inline settings are already present.
         */
        public Builder setOutputSettingsRef(OutputSettingsRef outputSettingsRef) throws SerializationException {
            DocumentPart docPart = getBuiltInstance();
            if(docPart.mOutputSettingsInline != null) {
                throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsReferenceSet_Failed());
            }
            docPart.mOutputSettingsRef = outputSettingsRef;

            return this;
        }

        /**
         * Null leaves the flag unchanged, which is false on a new part.
         */
        public void setLogicalDocument(Boolean value) {
            if (value != null) {
                DocumentPart docPart = getBuiltInstance();
                docPart.mLogicalDocument = value;
            }
        }

        /**
         * Clones settings bound to the new part instead of sharing the source's objects, copies
         * the flag, then lets the base class copy the rest. Fields are written directly, so the
         * exclusivity checks above do not run here.
         */
        @Override
        public Builder setElement(DocumentPart element) {
            OutputSettings outputSettings = element.getOutputSettingsInline();
            if (outputSettings != null) {
                getBuiltInstance().mOutputSettingsInline = outputSettings.cloneOutputSettings(getBuiltInstance());
            }

            OutputSettingsRef outputSettingsRef = element.getOutputSettingsRef();
            if(outputSettingsRef != null) {
                getBuiltInstance().mOutputSettingsRef = outputSettingsRef.cloneOutputSettingsRef(getBuiltInstance());
            }
            getBuiltInstance().mLogicalDocument = element.mLogicalDocument;

            return super.setElement(element);
        }
    }

    /**
     * The Builder refuses to set both of these; the element setters below do not check.
     */
    private OutputSettingsRef mOutputSettingsRef;
    private OutputSettings mOutputSettingsInline;
    private boolean mLogicalDocument;

    protected DocumentPart(DocumentElement parent) {
        super(parent);
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        return visitor.visitDocumentPartStart(this, userData);
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult) throws DOMVisitorException {
        return visitor.visitDocumentPartEnd(this, currentResult);
    }

    public static DocumentPart.Builder builder(DocumentElement parent) {
        return new DocumentPart.Builder(parent);
    }

    @Override
    public OutputSettings getOutputSettingsInline() {
        return mOutputSettingsInline;
    }

    @Override
    public OutputSettingsRef getOutputSettingsRef() {
        return mOutputSettingsRef;
    }

    @Override
    public OutputSettings getOutputSettings() { return mOutputSettingsRef != null ? mOutputSettingsRef.getOutputSettings(): mOutputSettingsInline; }

    @Override
    public void deleteOutputSettingsInline() {
        setOutputSettingsInline(null);
    }

    @Override
    public void deleteOutputSettingsRef() {
        setOutputSettingsRef(null);
    }

    @Override
    public void setOutputSettingsInline(OutputSettings outputSettings) {
        // Unlike the Builder version, targets are not reparented and an existing reference raises
        // no error.
        mOutputSettingsInline = outputSettings;
        if(mOutputSettingsInline != null) {
            mOutputSettingsInline.setParent(this);
        }
    }

    @Override
    public void setOutputSettingsRef(OutputSettingsRef outputSettingsRef) {
        mOutputSettingsRef = outputSettingsRef;
    }

    @Override
    public Operation deleteOutputSettingsInline(OutputSettings toDelete) {
        // Only builds an operation for this position; the part is not changed by this call.
        return new DeleteOutputSettingsOperation(new TreePosition(this), toDelete);
    }

    @Override
    public Operation deleteOutputSettingsRef(OutputSettingsRef toDelete) {
        return new DeleteOutputSettingsRefOperation(new TreePosition(this), toDelete);
    }

    @Override
    public Operation insertOutputSettingsInline(OutputSettings outputSettings) {
        return new InsertOutputSettingsOperation(new TreePosition(this), outputSettings);
    }

    @Override
    public Operation insertOutputSettingsRef(OutputSettingsRef outputSettingsRef) {
        return new InsertOutputSettingsRefOperation(new TreePosition(this), outputSettingsRef);
    }

    /**
     * Captures the current and new value plus a setter instead of changing the flag now. The
     * setter writes mLogicalDocument on whichever DocumentPart it is given.
     */
    public Operation setLogicalDocument(boolean value) {
        AbstractElement.SetPropertyOperation<DocumentPart, Boolean> result =
                new AbstractElement.SetPropertyOperation<DocumentPart, Boolean>(new TreePosition(this), mLogicalDocument, value,
                        new AbstractElement.PropertySetter<DocumentPart, Boolean>() {
                            @Override
                            public void setProperty(DocumentPart element, Boolean propertyValue) {
                                element.mLogicalDocument = propertyValue;
                            }

                            @Override
                            public String getPropertyName() {
                                return "DocumentPart.LogicalDocument";
                            }
                        });
        result.setInstantiate(true);
        return result;
    }

    @Override
    public Undelete<DocumentPart> createUndelete() {
        return new DocumentPart.UndeleteImpl(this, getParent());
    }

    @Override
    public AbstractPartInstance.Builder<? extends AbstractPartInstance, ? extends AbstractPartInstance.Builder> getInstanceBuilder(AbstractPartInstanceParent parent) {
        // Matches isValidInstanceType: this part builds and accepts DocumentPartInstance.
        return DocumentPartInstance.builder(parent);
    }

    @Override
    public DocumentPart.Builder getBuilder(DocumentElement parent) {
        return builder(parent);
    }

    @Override
    public boolean isValidInstanceType(AbstractPartInstance<?> instance) {
        return instance instanceof DocumentPartInstance;
    }

    @Override
    protected DocumentPart.Builder createCopyBuilder(DocumentElement parent) {
        return DocumentPart.builder(parent);
    }

    @Override
    public boolean canAcceptChild(Element child) {
        // Any DocumentChild is accepted; other children are left to the base class.
        if (child instanceof DocumentChild) {
            return true;
        } else {
            return super.canAcceptChild(child);
        }
    }

    public boolean isLogicalDocument() {
        return mLogicalDocument;
    }

    /**
     * Static initialisers run in textual order, so declaring the key before the static block makes
     * it initialised when registration runs.
     */
    public static final Resource.RepresentationKey<DocumentPart> DOCUMENT_PART = new Resource.RepresentationKey<DocumentPart>("document_part");

    static {
        registerRepresentationFactory(DocumentPart.class, DOCUMENT_PART);
    }
}
