/*
 * Shows a document's attachments in a modeless dialog and removes their temporary copies when it
 * closes. The constructor first builds an AttachmentsJPanel from the NavigationBuilder's
 * attachment list, which writes each attachment to a temporary file. initDialog then records those
 * files and installs a closing listener. On close, that listener clears the recorded files from
 * their attachments and deletes them.
 */
package de.dorrevia.mtext.mfdviewer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class AttachmentJDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private JPanel mAttachmentListPanel;

        public AttachmentJDialog(Frame owner, String title, boolean modal,
                        NavigationBuilder navigationBuilder) {
                super(owner, title, modal);
                // The panel must exist before initDialog runs, because initDialog adds it and
                // collects the files it has just written. In the reverse order a null component
                // would be added and no files recorded.
                initAttachmentsPanel(navigationBuilder.getAttachmentIndex()
                                .getAttachmentsList());
                initDialog(owner, navigationBuilder);
        }

        private void initAttachmentsPanel(List<Attachment> attachmentsList) {
                mAttachmentListPanel = new AttachmentsJPanel(this, attachmentsList);
        }

        private void initDialog(Frame owner, final NavigationBuilder navigationBuilder) {
                this.add(mAttachmentListPanel, BorderLayout.CENTER);
                this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                this.setResizable(false);
                // Makes the dialog modeless whatever value was passed as modal to the constructor.
                this.setModal(false);
                // The temporary files this dialog's panel has just written.
                final List<File> ownFiles = new ArrayList<File>();
                for (Attachment attachment : navigationBuilder.getAttachmentIndex()
                                .getAttachmentsList()) {
                        ownFiles.add(attachment.getFile());
                }
                // The panel's Close button dispatches WINDOW_CLOSING, so this listener runs for
                // that button as well as for the title-bar close, before DISPOSE_ON_CLOSE disposes
                // the dialog.
                this.addWindowListener(new WindowAdapter() {

                        @Override
                        public void windowClosing(WindowEvent e) {
                                // remove the temporary attachment files
                                for (Attachment attachment : navigationBuilder
                                                .getAttachmentIndex().getAttachmentsList()) {
                                        // Each dialog writes its own temporary copies, so only
                                        // this dialog's copies are deleted here and not kept for
                                        // a later dialog.
                                        File file = attachment.getFile();
                                        if (file != null && ownFiles.contains(file)) {
                                                attachment.setFile(null);
                                        }
                                }
                                // Files are deleted only after their attachments are cleared; a
                                // null entry, recorded when an attachment had no file, is skipped.
                                for (File file : ownFiles) {
                                        if (file != null) {
                                                file.delete();
                                        }
                                }
                        }
                });

                this.pack();
                this.setLocationRelativeTo(owner);
        }
}
