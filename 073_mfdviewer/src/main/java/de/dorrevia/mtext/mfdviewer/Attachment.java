// Written from its callers (AttachmentsIndex, AttachmentsJPanel, AttachmentJDialog, AttachmentListCellRenderer).
package de.dorrevia.mtext.mfdviewer;

import java.io.File;

/**
 * One attachment of the MFD: its name without extension, its extension and its bytes, plus the
 * temporary file the attachments panel writes it to.
 */
public class Attachment {
        private final String mName;
        private final byte[] mData;
        private final String mExt;
        private File mFile;

        public Attachment(String name, byte[] data, String ext) {
                mName = name;
                mData = data;
                mExt = ext;
        }

        public String getName() {
                return mName;
        }

        public byte[] getData() {
                return mData;
        }

        public String getExt() {
                return mExt;
        }

        public File getFile() {
                return mFile;
        }

        public void setFile(File file) {
                mFile = file;
        }
}
