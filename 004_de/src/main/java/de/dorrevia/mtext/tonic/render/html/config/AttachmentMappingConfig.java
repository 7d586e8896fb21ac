package de.dorrevia.mtext.tonic.render.html.config;

import java.util.regex.Pattern;

/**
 * Configuration of a mapping for attachments.
 * Attachment names are matched using the pattern.
 * The attachment is mapped to the link and handling is done depending on the handling type.
 */
public class AttachmentMappingConfig {

    /**
     * Matched against attachment names. No constructor argument is checked, so nulls are stored as
     * given.
     */
    private final Pattern mFrom;
    private final String mLink;
    private final AttachmentHandling mHandling;

    public AttachmentMappingConfig(Pattern from, String link, AttachmentHandling handling) {
        mFrom = from;
        mLink = link;
        mHandling = handling;
    }

    public Pattern getFrom() {
        return mFrom;
    }

    public String getLink() {
        return mLink;
    }

    public AttachmentHandling getHandling() {
        return mHandling;
    }
}
