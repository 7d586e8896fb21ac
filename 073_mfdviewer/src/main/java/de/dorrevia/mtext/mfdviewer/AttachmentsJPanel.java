/*
 * Lists a set of attachments, lets the user open one with the desktop's default application or
 * copy it to a chosen file, and asks the owning dialog to close. Building the panel writes every
 * attachment's bytes to its own temporary file and stores that file on the attachment. Opening and
 * saving then work only from that temporary file, never from the bytes. Double click, Open and
 * Save all fetch the attachment from the list model, after checking that the clicked or selected
 * index lies inside the model.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressFBWarnings("SECPTI")
public class AttachmentsJPanel extends JPanel {

        private static final long serialVersionUID = 6339713204804551213L;

        /**
         * Holds the attachments in the order of the list passed to the constructor; the JList
         * displays this model.
         */
        private DefaultListModel<Attachment> mListModel = new DefaultListModel<Attachment>();

        private JScrollPane mJScrollPane;

        /**
         * Serves as parent of the save chooser and as target of the closing event sent by the
         * Close button.
         */
        private AttachmentJDialog mAttachmentJDialog;
        private JList<Attachment> mJlist;

        public AttachmentsJPanel(AttachmentJDialog attachmentJDialog,
                        List<Attachment> attachmentsList) {
                super();
                mAttachmentJDialog = attachmentJDialog;
                // Created before createAttachmentsPanel, which registers listeners on it and fills
                // it.
                mJlist = new JList<Attachment>();
                createAttachmentsPanel(attachmentsList);
        }

        private void createAttachmentsPanel(List<Attachment> attachmentsList) {

                // Fixed at 300 by 250 pixels in every size hint, with the 260 by 200 scroll pane
                // and the button row laid out inside by the panel's default FlowLayout.
                this.setMinimumSize(new Dimension(300, 250));
                this.setMaximumSize(new Dimension(300, 250));
                this.setPreferredSize(new Dimension(300, 250));

                mJScrollPane = new JScrollPane();
                mJScrollPane.setPreferredSize(new Dimension(260, 200));

                // write each attachment to a temporary file
                for (Attachment attachment : attachmentsList) {
                        BufferedOutputStream writer = null;
                        File file = null;
                        try {
                                // File.createTempFile needs a prefix of at least three characters,
                                // and the "___" after the name meets that even for an empty name.
                                // Name "invoice" with ext "pdf" gives a file such as
                                // invoice___12345.pdf in the system temporary directory; an empty
                                // extension gives the suffix ".".
                                file = File.createTempFile(attachment.getName() + "___", "."
                                                + attachment.getExt());
                                writer = new BufferedOutputStream(new FileOutputStream(
                                                file));
                                writer.write(attachment.getData());
                                writer.flush();

                                // Reached only after the bytes are written and flushed. If writing
                                // throws, the attachment keeps whatever file it had, and it is
                                // still listed below.
                                attachment.setFile(file);
                        } catch (final IOException e) {
                                Debug.reportException(
                                                "Error in creating temporary attachment file.", e,
                                                4);
                        } finally {
                                // Closing in finally releases the file handle whether writing
                                // succeeded or not; a close error is reported and the loop goes
                                // on.
                                try {
                                        if (writer != null)
                                                writer.close();
                                } catch (final IOException e) {
                                        Debug.reportException(
                                                        "Error in creating temporary attachment file.",
                                                        e, 4);
                                }
                        }

                        // Added even when its temporary file could not be created, so the list
                        // shows every attachment passed in.
                        mListModel.addElement(attachment);
                }
                mJlist.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                                // Only a double click opens a file; a single click just selects
                                // the row.
                                if (e.getClickCount() == 2) {
                                        // locationToIndex gives -1 for an empty list, which the
                                        // range check below rejects.
                                        int index = mJlist.locationToIndex(e.getPoint());
                                        if ((index > -1)
                                                        && (index < mJlist.getModel().getSize())) {
                                                Attachment selectedAttachment = mJlist
                                                                .getModel().getElementAt(index);
                                                openFileWithDefaultApplication(selectedAttachment);
                                        }
                                }
                        }
                });
                mJlist.setModel(mListModel);
                mJlist.setCellRenderer(new AttachmentListCellRenderer());
                // Each row is 30 pixels high regardless of the height the renderer would prefer.
                mJlist.setFixedCellHeight(30);
                // With single selection, getSelectedIndex names the one row that the Open and Save
                // buttons act on.
                mJlist.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
                mJScrollPane.setViewportView(mJlist);
                this.add(mJScrollPane);
                JPanel buttonPanel = new JPanel();
                final JButton openButton = new JButton("Open");
                openButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                                // getSelectedIndex is -1 when nothing is selected, and the button
                                // then does nothing.
                                if ((mJlist.getSelectedIndex() > -1)
                                                && (mJlist.getSelectedIndex() < mJlist.getModel()
                                                                .getSize())) {
                                        openFileWithDefaultApplication(mJlist.getModel()
                                                        .getElementAt(mJlist.getSelectedIndex()));
                                }
                        }
                });
                buttonPanel.add(openButton);
                final JButton saveAsButton = new JButton("Save");
                saveAsButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                                if ((mJlist.getSelectedIndex() > -1)
                                                && (mJlist.getSelectedIndex() < mJlist.getModel()
                                                                .getSize())) {
                                        Attachment selectedAttachment;
                                        selectedAttachment = mJlist.getModel().getElementAt(
                                                        mJlist.getSelectedIndex());
                                        saveSelectedFile(selectedAttachment);
                                }
                        }
                });
                buttonPanel.add(saveAsButton);
                final JButton exitButton = new JButton("Close");
                exitButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                                // Sends WINDOW_CLOSING rather than disposing directly, so the
                                // dialog's closing listener deletes the temporary files and
                                // DISPOSE_ON_CLOSE then disposes it.
                                mAttachmentJDialog.dispatchEvent(new WindowEvent(
                                                mAttachmentJDialog,
                                                WindowEvent.WINDOW_CLOSING));
                        }
                });
                buttonPanel.add(exitButton);
                this.add(buttonPanel);
        }

        /**
         * Opens the attachment's temporary file in the application the operating system associates
         * with it; the temporary file carries the attachment's extension. Returns without action
         * when there is no temporary file, and an IOException from the desktop call is reported,
         * not thrown.
         */
        protected void openFileWithDefaultApplication(
                        Attachment selectedAttachment) {
                try {
                        if (selectedAttachment.getFile() == null)
                                return;
                        Desktop.getDesktop().open(
                                        selectedAttachment.getFile());
                } catch (final IOException e1) {
                        Debug.reportException(
                                        "Error in opening attachment file.", e1,
                                        4);
                }
        }

        /**
         * Lets the user pick a target, proposing the attachment's name with its extension, then
         * copies the temporary file's bytes there. Cancelling the chooser, or having no temporary
         * file, copies nothing.
         */
        public void saveSelectedFile(final Attachment selectedAttachment) {
                final JFileChooser saveFileChooser = new JFileChooser() {
                        private static final long serialVersionUID = -5137398583071066278L;

                        @Override
                        public void approveSelection() {
                                File f = getSelectedFile();
                                if (f.exists() && (getDialogType() == SAVE_DIALOG)) {
                                        int result = JOptionPane
                                                        .showConfirmDialog(
                                                                        this,
                                                                        "The file already exists, overwrite it?",
                                                                        "Existing file",
                                                                        JOptionPane.YES_NO_CANCEL_OPTION);
                                        // Yes accepts the file. No, or closing the prompt, returns
                                        // to the chooser so another name can be picked. Cancel
                                        // closes the chooser as if it were cancelled.
                                        switch (result) {
                                        case JOptionPane.YES_OPTION:
                                                super.approveSelection();
                                                return;
                                        case JOptionPane.NO_OPTION:
                                                return;
                                        case JOptionPane.CLOSED_OPTION:
                                                return;
                                        case JOptionPane.CANCEL_OPTION:
                                                cancelSelection();
                                                return;
                                        }
                                }
                                super.approveSelection();
                        }
                };
                saveFileChooser.setDialogTitle("Save a File");
                // Same naming rule as the list: name "notes" with ext "txt" proposes notes.txt,
                // and with ext "" just notes.
                if (!"".equals(selectedAttachment.getExt())) {
                        saveFileChooser.setSelectedFile(new File(selectedAttachment
                                        .getName()
                                        + "." + selectedAttachment.getExt()));
                } else {
                        saveFileChooser.setSelectedFile(new File(selectedAttachment
                                        .getName()));
                }
                int result = saveFileChooser.showSaveDialog(mAttachmentJDialog);
                if (result == JFileChooser.APPROVE_OPTION) {
                        final File saveFileChooserFile = saveFileChooser
                                        .getSelectedFile();
                        final File fileToSave = selectedAttachment.getFile();
                        // The copy reads from the temporary file, so an attachment whose file was
                        // never written or has been cleared cannot be saved.
                        if (fileToSave == null)
                                return;
                        final File targetFile = new File(saveFileChooserFile.getPath());

                        FileChannel inChannel = null;
                        FileChannel outChannel = null;

                        FileInputStream fileInputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                                fileInputStream = new FileInputStream(fileToSave);
                                fileOutputStream = new FileOutputStream(targetFile);

                                inChannel = fileInputStream.getChannel();
                                outChannel = fileOutputStream.getChannel();

                                // Requests a transfer of the input's whole size from position 0
                                // straight between the two channels.
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                        } catch (final IOException ex) {
                                Debug.reportException(
                                                "Error saving selected attachment file.", ex,
                                                4);
                        } finally {
                                // Streams and channels are closed in separate try blocks, so a
                                // failure closing the streams does not skip closing the channels.
                                try {
                                        if (fileInputStream != null)
                                                fileInputStream.close();
                                        if (fileOutputStream != null)
                                                fileOutputStream.close();
                                } catch (final IOException e) {
                                        Debug.reportException("Error closing fileStream.", e,
                                                        4);
                                }
                                try {
                                        if (inChannel != null)
                                                inChannel.close();
                                        if (outChannel != null)
                                                outChannel.close();
                                } catch (final IOException ex) {
                                        Debug.reportException("Error closing FileChanel.", ex,
                                                        4);
                                }
                        }
                }
        }

}
