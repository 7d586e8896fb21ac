/*
 * Holds one centred label for showing a message in a chosen colour. The panel starts hidden, so
 * callers must make it visible after setting the text.
 */
package de.dorrevia.mtext.mfdviewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExceptionJPanel extends JPanel  {

        JLabel mLabelException;
        private static final long serialVersionUID = 1L;

        public ExceptionJPanel(Dimension preferredSize) {
                super();

                this.setDoubleBuffered(true);
                this.setPreferredSize(preferredSize);
                this.setLayout(new GridBagLayout());
                mLabelException = new JLabel("");
                this.add(mLabelException);
                this.setVisible(false);
        }

        /**
         * Changes only the text and colour; visibility stays as it was.
         */
        public void setPanelExceptionLabel(String text, Color color) {
            mLabelException.setText(text);
            mLabelException.setForeground(color);;
        }
}
