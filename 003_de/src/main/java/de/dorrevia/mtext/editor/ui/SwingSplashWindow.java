/*
 * Undecorated frame, centred on screen, that shows a splash image with a red version line and a
 * light-gray status line painted over its lower part. The label's paint records the top of that
 * text strip in mTextTop. setStatus stores new text, brings the window to the front and repaints
 * only that strip. On the event dispatch thread, setStatus and show paint at once instead of
 * waiting for a queued repaint.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class SwingSplashWindow extends JFrame implements SplashWindow {

    private static final long serialVersionUID = 7959963199834899923L;
    private String mVersion;
    private String mStatus;
    private int mTextTop = 0;

    public SwingSplashWindow(java.awt.Image appIcon, Icon splashImage, String appTitle, String versionText, String statusText) {
        setIconImage(appIcon);
        setTitle(appTitle);
        setUndecorated(true);
        // The status baseline sits half a line above the bottom and the version line one line
        // above it. With a height of 300 and lines of 16, the version is drawn at 276, the status
        // at 292 and mTextTop becomes 260.
        JLabel labelSplashImage = new JLabel(splashImage) {
            @Override
            public void paint(Graphics gr) {
                super.paint(gr);
                gr.setColor(Color.RED);
                int left = 18;
                int lineHeight = gr.getFontMetrics().getHeight();
                int top = (int)(getHeight() - lineHeight * 1.5);
                mTextTop = top - lineHeight;
                gr.drawString(mVersion, left, top);
                top = top + lineHeight * 1;
                gr.setColor(Color.LIGHT_GRAY);
                gr.drawString(mStatus, left, top);
            }
        };
        // Preferred size equals the image size, so pack fits the frame to the image.
        labelSplashImage.setPreferredSize(new Dimension(splashImage.getIconWidth(), splashImage.getIconHeight()));
        labelSplashImage.setLayout(null);
        Container pane = getContentPane();
        pane.add(labelSplashImage, BorderLayout.CENTER);
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension labelSize = labelSplashImage.getPreferredSize();
        setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);
        // The texts are set after pack; paint reads them and does not draw them before this point.
        mVersion = versionText;
        mStatus = statusText;
        addWindowListener(createWindowListener());
    }

    /**
     * Each listener method is empty.
     */
    private WindowListener createWindowListener() {
        return new WindowListener() {
            public void windowActivated(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowOpened(WindowEvent e) {
            }
        };
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String value) {
        mStatus = value;
        toFront();
        requestFocus();
        // mTextTop is 0 until the first paint, so before that the whole height is repainted.
        repaint(0, mTextTop, getWidth(), getHeight() - mTextTop);
        // A queued repaint waits until the event thread is free, so on that thread the content is
        // painted at once to show the new status.
        if (EventQueue.isDispatchThread()) {
            JComponent c = (JComponent)getContentPane();
            c.paintImmediately(0, 0, getWidth(), getHeight());
        }
    }

    public void show() {
        super.show();
        if (EventQueue.isDispatchThread()) {
            JComponent c = (JComponent)getContentPane();
            c.paintImmediately(0, 0, getWidth(), getHeight());
        }
    }

}
