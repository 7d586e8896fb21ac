/*
 * Holds an AttachmentHandling setting together with a link string. Both values are set once in the
 * constructor, read through getters and never changed, and neither is checked for null.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.render.html.config.AttachmentHandling;

public class AttachmentMapping {
    private final AttachmentHandling mAttachmentHandling;
    private final String mLink;

    public AttachmentMapping(AttachmentHandling attachmentHandling, String link) {
        mAttachmentHandling = attachmentHandling;
        mLink = link;
    }

    public AttachmentHandling getAttachmentHandling() {
        return mAttachmentHandling;
    }

    public String getLink() {
        return mLink;
    }
}
