/*
 * Collects Attachment objects in insertion order, either one at a time or built from a map keyed
 * by file name whose values carry the raw bytes. The list itself is returned, so callers share it
 * and may change it.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.format.extensions.attachments.AttachmentsExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class AttachmentsIndex {

        /**
         * List with all attachments.
         */
        List<Attachment> mAttachmentsList;

        public AttachmentsIndex() {
                mAttachmentsList = new ArrayList<Attachment>();
        }

        public void addAttachmentToList(Attachment attach) {
                mAttachmentsList.add(attach);
        }

        /**
         * Each key is split at its last dot: "report.tar.gz" gives name "report.tar" and extension
         * "gz", while "readme" gives extension "". List order follows the map's iteration order.
         */
        public void addAttachmentsToList(Map<String, AttachmentsExtension.AttachmentData> attachments) {
                for (Map.Entry<String, AttachmentsExtension.AttachmentData> entry : attachments.entrySet()) {
                        final String key = entry.getKey();
                        final AttachmentsExtension.AttachmentData value = entry.getValue();
                        String ext = FilenameUtils.getExtension(key);
                        String name = FilenameUtils.getBaseName(key);
                        Attachment attach = new Attachment(name, value.getData(), ext);
                        addAttachmentToList(attach);
                }
        }

        public List<Attachment> getAttachmentsList() {
                return mAttachmentsList;
        }
}
