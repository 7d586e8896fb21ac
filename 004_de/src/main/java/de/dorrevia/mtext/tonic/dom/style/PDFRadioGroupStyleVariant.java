/*
 * Defines a style variant for PDF radio groups that holds two shape settings, the shape and the
 * interactive shape, stored under PDFRadioGroupProperties keys. New variants come from the nested
 * Builder, reached through builder(parent) or the shared FACTORY, and every builder needs the
 * parent PDFRadioGroupStyle. Each builder setter writes under the same key that the matching
 * getter here reads back.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;

public class PDFRadioGroupStyleVariant extends AbstractStyleVariant<PDFRadioGroup, PDFRadioGroupStyle> implements PDFRadioGroupPropertyGroup {
    /**
     * Lets code that holds only the generic AbstractStyleVariant.BuilderFactory still make
     * builders for this variant type.
     */
    public static class BuilderFactory
            extends AbstractStyleVariant.BuilderFactory<PDFRadioGroupStyleVariant, Builder, PDFRadioGroup, PDFRadioGroupStyle> {
        @Override
        public PDFRadioGroupStyleVariant.Builder builder(PDFRadioGroupStyle parent) {
            return new PDFRadioGroupStyleVariant.Builder(parent);
        }
    }

    public static class Builder
            extends AbstractStyleVariant.Builder<PDFRadioGroupStyleVariant, Builder, PDFRadioGroup, PDFRadioGroupStyle> {
        Builder(PDFRadioGroupStyle parent) {
            super(parent);
        }

        @Override
        protected PDFRadioGroupStyleVariant createInstance() {
            return new PDFRadioGroupStyleVariant();
        }

        /**
         * Writes under the SHAPE key that getShape reads, and returns this so that calls chain.
         */
        public Builder setShape(RadioButtonShape value) {
            getBuiltInstance().setProperty(PDFRadioGroupProperties.SHAPE, value);
            return this;
        }

        public Builder setInteractiveShape(RadioButtonShape value) {
            getBuiltInstance().setProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE, value);
            return this;
        }
    }

    @Override
    public RadioButtonShape getShape() {
        return getProperty(PDFRadioGroupProperties.SHAPE);
    }

    @Override
    public RadioButtonShape getInteractiveShape() {
        return getProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE);
    }

    /**
     * Overrides the base-class hook. Like Builder.createInstance, it reaches the private
     * constructor.
     */
    @Override
    protected PDFRadioGroupStyleVariant createInstance() {
        return new PDFRadioGroupStyleVariant();
    }

    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so code outside this class must go through Builder, which always takes a parent
     * style.
     */
    private PDFRadioGroupStyleVariant() {
    }

    /**
     * Gives the same result as FACTORY.builder(parent): a fresh Builder on each call.
     */
    public static Builder builder(PDFRadioGroupStyle parent) {
        return new Builder(parent);
    }
}
