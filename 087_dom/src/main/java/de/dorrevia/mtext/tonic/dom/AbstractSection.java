/*
 * Base for sections placed under a document element that may carry output settings in one of two
 * forms: inline settings owned by the section, or a reference to settings held elsewhere. The
 * builder treats the two forms as exclusive and throws a SerializationException when a second form
 * is set. The live setters assign without that check, and getOutputSettings prefers the reference
 * when both are present. Changes to a live section go through insert and delete operations
 * positioned at the section's tree position. An undelete helper restores both forms onto a rebuilt
 * section.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.DeleteOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsOperation;
import de.dorrevia.mtext.tonic.dom.oms.InsertOutputSettingsRefOperation;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettings;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base class for sections.
 *
 */
public abstract class AbstractSection<C extends Element, E extends ContentElement,
        S extends Style<E>>
        extends NonLeafContentElement<DocumentElement, C, E, S, Document>
        implements DocumentChild<DocumentElement, C>, SectionElement<DocumentElement, C>,
                ContainerParent<DocumentElement, C>, ContainerParentContentElement, OutputSettingsHolder {

    /**
     * When set, getOutputSettings resolves through this reference and ignores any inline settings.
     */
    private OutputSettingsRef mOutputSettingsRef;

    /**
     * The setters make this section the parent of the inline settings.
     */
    private OutputSettings mOutputSettingsInline;

    protected AbstractSection(DocumentElement parent) {
        super(parent);
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Builder
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * Abstract base class for all section builders.
     *
     * @param <T>  the section type created by this builder
     * @param <B> the specific builder type
     */
    public static abstract class Builder<T extends AbstractSection, B extends Builder>
            extends NonLeafContentElement.Builder<T, B, DocumentElement> {

        protected Builder(DocumentElement parent) {
            super(parent);
        }

        /**
         * This fails if a reference is already set, so each builder may set at most one form;
         * passing null clears the inline settings and leaves the reference alone.
         */
        public Builder setOutputSettingsInline(OutputSettings outputSettings)
                throws SerializationException {
            AbstractSection section = (AbstractSection) getBuiltInstance();
            if (section.mOutputSettingsRef != null) {
                throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsInlineSet_Failed());
            }

            if (outputSettings != null) {
                // Parent links are set both on the settings and on each of its targets, so a
                // target reaches the section through its settings.
                outputSettings.setParent(section);

                if (outputSettings.getTargets() != null) {
                    for (Target target : outputSettings.getTargets()) {
                        target.setParent(outputSettings);
                    }
                }
            }

            section.mOutputSettingsInline = outputSettings;
            return this;
        }

        /**
         * This is the same check in the other direction; unlike the inline setter, it sets no
         * parent on the reference.
         */
        public Builder setOutputSettingsRef(OutputSettingsRef outputSettingsRef) throws SerializationException {
            AbstractSection section = (AbstractSection) getBuiltInstance();
            if (section.mOutputSettingsInline != null) {
                throw new SerializationException(DOMMessagesService.Instance.get().outputSettingsReferenceSet_Failed());
            }

            section.mOutputSettingsRef = outputSettingsRef;
            return this;
        }

        @Override
        public B copyFrom(T originalElement) {
            super.copyFrom(originalElement);

            // Each form is passed through its clone method with the new section as the argument
            // and is assigned to the field directly, which skips the builder's exclusivity checks.
            OutputSettings outputSettings = originalElement.getOutputSettingsInline();
            if (outputSettings != null) {
                ((AbstractSection) getBuiltInstance()).mOutputSettingsInline = outputSettings.cloneOutputSettings((Element) getBuiltInstance());
            }

            OutputSettingsRef outputSettingsRef = originalElement.getOutputSettingsRef();
            if (outputSettingsRef != null) {
                ((AbstractSection) getBuiltInstance()).mOutputSettingsRef = outputSettingsRef.cloneOutputSettingsRef((Element) getBuiltInstance());
            }

            return (B) this;
        }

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
    public OutputSettings getOutputSettings() {
        if (mOutputSettingsRef != null) {
            return mOutputSettingsRef.getOutputSettings();
        } else {
            return mOutputSettingsInline;
        }
    }

    @Override
    public void deleteOutputSettingsInline() {
        // Only the inline field is cleared; a reference, if any, stays.
        setOutputSettingsInline(null);
    }

    @Override
    public void deleteOutputSettingsRef() {
        setOutputSettingsRef(null);
    }

    @Override
    public void setOutputSettingsInline(OutputSettings outputSettings) {
        // There is no exclusivity check here, unlike the builder; a non-null value gets this
        // section as its parent, but its targets are not touched.
        mOutputSettingsInline = outputSettings;

        if (mOutputSettingsInline != null) {
            mOutputSettingsInline.setParent(this);
        }
    }

    @Override
    public void setOutputSettingsRef(OutputSettingsRef outputSettingsRef) {
        mOutputSettingsRef = outputSettingsRef;
    }

    /**
     * Creates an operation that deletes a specified set of inline output settings.
     *
     * @param toDelete inline output settings to delete
     * @return Operation that may be applied to the DOM
     */
    @Override
    public Operation deleteOutputSettingsInline(OutputSettings toDelete) {
        // The section is unchanged until the returned operation is applied.
        return new DeleteOutputSettingsOperation(new TreePosition(this), toDelete);
    }

    /**
     * Creates an operation that deletes a specified set of output settings reference.
     *
     * @param toDelete set of output settings reference to delete
     * @return Operation that may be applied to the DOM
     */
    @Override
    public Operation deleteOutputSettingsRef(OutputSettingsRef toDelete) {
        return new DeleteOutputSettingsRefOperation(new TreePosition(this), toDelete);
    }

    @Override
    public Operation insertOutputSettingsInline(OutputSettings toInsert) {
        return new InsertOutputSettingsOperation(new TreePosition(this), toInsert);
    }

    @Override
    public Operation insertOutputSettingsRef(OutputSettingsRef toInsert) {
        return new InsertOutputSettingsRefOperation(new TreePosition(this), toInsert);
    }

    protected static abstract class AbstractSectionUndeleteImpl<T extends AbstractSection,
            B extends AbstractSection.Builder>
            extends NonLeafContentElement.NonLeafContentElementUndeleteImpl<T, B> {

        protected AbstractSectionUndeleteImpl(T element, Element parent) {
            super(element, parent);
        }

        @Override
        protected void initializeBuilder(T element, B builder) {
            // Superclass state is initialized first, then the output settings.
            super.initializeBuilder(element, builder);
            try {
                // Inline settings go through the builder method, which sets parents and throws if
                // a reference is already present. The reference is then set through the live
                // setter on the built instance, which skips that check.
                if (element.getOutputSettingsInline() != null) {
                    builder.setOutputSettingsInline(element.getOutputSettingsInline());
                }
                if (element.getOutputSettingsRef() != null) {
                    ((AbstractSection) builder.getBuiltInstance()).setOutputSettingsRef(element.getOutputSettingsRef());
                }
            } catch (SerializationException e) {
            }
        }
    }

    @Override
    protected boolean isInstantiateOnInsert() {
        // A section is also instantiated on insert when it resolves any output settings, whether
        // by reference or inline.
        return super.isInstantiateOnInsert() || getOutputSettings() != null;
    }

}
