/*
 * An Image that also carries an attachment section style. Its builder sets the attachment type
 * string and creates AttachmentImage instances, so the style setter can cast the built instance.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;

public class AttachmentImage extends Image {

    /**
     * Package-private and written only by the builder's setter; it stays null until
     * setAttachmentSectionStyle is called.
     */
    AttachmentSectionStyle mAttachmentSectionStyle;

    protected AttachmentImage(ContainerElement parent) {
        super(parent);
    }

    static public Builder builder(final ContainerElement parent) {
        final Builder builder = new Builder(parent);
        // Setting the type here means every image built through this builder carries the
        // attachment type.
        builder.setType("de.dorrevia.mtext.tonic.attachment");
        return builder;
    }

    static public class Builder extends Image.Builder {
        protected Builder(final ContainerElement parent) {
            super(parent);
        }

        @Override
        protected Image createInstance() {
            // Overridden so the built instance is an AttachmentImage; setAttachmentSectionStyle
            // casts to it.
            return new AttachmentImage(mParent);
        }

        public Builder setAttachmentSectionStyle(final AttachmentSectionStyle attachmentSectionStyle) {
            ((AttachmentImage)getBuiltInstance()).mAttachmentSectionStyle = attachmentSectionStyle;
            return this;
        }

    }

    public AttachmentSectionStyle getAttachmentSectionStyle() {
        return mAttachmentSectionStyle;
    }

}
