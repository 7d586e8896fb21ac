/*
 * Draws each list entry as a left-aligned panel holding one label with the system icon of the
 * attachment's temporary file and its name plus extension. The same label and panel are reused for
 * every cell and only restyled on each call, so the returned component reflects just the cell most
 * recently asked for.
 */
package de.dorrevia.mtext.mfdviewer;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

public class AttachmentListCellRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = -8158157933707265235L;
        private JLabel mLabel;
        private JPanel mPanel;

        public AttachmentListCellRenderer() {
                super();
                mLabel = new JLabel();
                mPanel = new JPanel();
                mPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                mPanel.setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object object,
                        int index, boolean isSelected, boolean cellHasFocus) {
                // Every list element is assumed to be an Attachment; any other type throws
                // ClassCastException.
                final Attachment attachment = (Attachment) object;
                Icon fileIcon = FileSystemView.getFileSystemView().getSystemIcon(
                                attachment.getFile());
                mLabel.setIcon(fileIcon);
                mLabel.setText(attachment.getName());
                mLabel.setToolTipText(attachment.getName());
                // An empty extension adds no dot, so name "notes" with ext "" shows "notes" and
                // with ext "txt" shows "notes.txt".
                if (!"".equals(attachment.getExt())) {
                        mLabel.setText(mLabel.getText() + "." + attachment.getExt());
                        mLabel.setToolTipText(mLabel.getToolTipText() + "."
                                        + attachment.getExt());
                }
                // Colours are set on the panel, which is opaque, so the selection highlight is
                // painted behind the label.
                if (isSelected) {
                        mPanel.setBackground(list.getSelectionBackground());
                        mPanel.setForeground(list.getSelectionForeground());
                } else {
                        mPanel.setBackground(list.getBackground());
                        mPanel.setForeground(list.getForeground());
                }
                // Adding a component that already has this panel as parent keeps a single copy, so
                // repeated calls do not pile up labels.
                mPanel.add(mLabel);
                return mPanel;
        }
}
