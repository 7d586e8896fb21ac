/*
 * A bordered Swing panel stacking, top to bottom, a message label, a time label, a progress bar
 * with a value label beneath it, and a cancel button, with fixed gaps between them. Each child is
 * created lazily by its getter. initialize builds the layout through those getters, so every child
 * exists before applyOptions sets visibility from a ProgressOptions bit set.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel extends JPanel
{

    private static final long serialVersionUID = -2191998187223371337L;

    private JLabel lbText = null;

    private JLabel lbTime = null;

    private JButton btCancel = null;

    private JPanel pnlProgress = null;

    private JProgressBar pbProgress = null;

    private JLabel lbProgress = null;

    public ProgressPanel()
    {
        // A null options value makes applyOptions fall back to OPTIONS_FULL, so every part is
        // visible.
        this(null);
    }

    public ProgressPanel(ProgressOptions options)
    {
        super();
        // initialize must come first: applyOptions reads the fields directly, and they are only
        // filled by the getters that initialize calls.
        initialize();
        applyOptions(options);
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize()
    {
        // Children are centred by their alignmentX of 0.5, and the rigid areas give gaps of 5, 5
        // and 12 pixels.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.add(getlbText(), null);
        this.add(Box.createRigidArea(new Dimension(0, 5)));

        this.add(getlbTime(), null);
        this.add(Box.createRigidArea(new Dimension(0, 5)));

        this.add(getPnlProgress(), null);
        this.add(Box.createRigidArea(new Dimension(0, 12)));

        this.add(getBtCancel(), null);
        // Sets a minimum width of 200 with no minimum height, and an outer black line border with
        // 5 pixels of inner padding.
        this.setMinimumSize(new Dimension(200, 0));
        this.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createLineBorder(Color.BLACK), BorderFactory
                .createEmptyBorder(5, 5, 5, 5)));
    }


    /**
     * Only toggles visibility and never removes components, so the rigid gaps stay when parts are
     * hidden. The wait cursor bit is not read here.
     */
    protected void applyOptions(ProgressOptions options)
    {
        if (options == null)
        {
            // Use full options if no options are supplied.
            options = ProgressOptions.OPTIONS_FULL;
        }
        lbText.setVisible(options.isShowMessage());
        lbTime.setVisible(options.isShowTime());
        pbProgress.setVisible(options.isShowProgressBar());
        lbProgress.setVisible(options.isShowProgressLabel());
        btCancel.setVisible(options.isShowCancelButton());
    }

    /**
     * This method initializes lbText
     * 
     * @return javax.swing.JLabel
     */
    JLabel getlbText()
    {
        if (lbText == null)
        {
            lbText = new JLabel();
            // Placeholder text shown until the owner sets a real message.
            lbText.setText("--Text"); // NON-NLS-1
            lbText.setAlignmentX(0.5F);
        }
        return lbText;
    }

    /**
     * This method initializes lbTime
     * 
     * @return javax.swing.JLabel
     */
    JLabel getlbTime()
    {
        if (lbTime == null)
        {
            lbTime = new JLabel();
            lbTime.setText("--Time"); // NON-NLS-1
            lbTime.setAlignmentX(0.5F);
        }
        return lbTime;
    }

    /**
     * This method initializes btCancel
     * 
     * @return javax.swing.JButton
     */
    JButton getBtCancel()
    {
        if (btCancel == null)
        {
            btCancel = new JButton("--Cancel"); // NON-NLS-1
            btCancel.setAlignmentX(0.5F);
        }
        return btCancel;
    }

    /**
     * This method initializes pnlProgress
     * 
     * @return javax.swing.JPanel
     */
    JPanel getPnlProgress()
    {
        if (pnlProgress == null)
        {
            // A nested box keeps the bar and its value label together with a 1 pixel gap, apart
            // from the outer spacing.
            pnlProgress = new JPanel();
            BoxLayout bl = new BoxLayout(pnlProgress, BoxLayout.Y_AXIS);
            pnlProgress.setLayout(bl);
            pnlProgress.add(getPbProgress(), null);
            pnlProgress.add(Box.createRigidArea(new Dimension(0, 1)));
            pnlProgress.add(getlbProgress(), null);
        }
        return pnlProgress;
    }

    /**
     * This method initializes pbProgress
     * 
     * @return javax.swing.JProgressBar
     */
    JProgressBar getPbProgress()
    {
        if (pbProgress == null)
        {
            // A NullPointerException thrown while painting is caught and dropped, so that paint
            // pass leaves the bar unpainted instead of the exception propagating.
            pbProgress = new JProgressBar()
            {
                @Override
                protected void paintComponent(Graphics g)
                {
                    try
                    {
                        super.paintComponent(g);
                    }
                    catch (NullPointerException e)
                    {
                        // painting failures are ignored
                    }
                }
            };
        }
        return pbProgress;
    }

    /**
     * This method initializes lbProgress
     * 
     * @return javax.swing.JLabel
     */
    JLabel getlbProgress()
    {
        if (lbProgress == null)
        {
            lbProgress = new JLabel();
            // Placeholder in the value/max form that Progress writes.
            lbProgress.setText("--1/1"); // NON-NLS-1
            lbProgress.setAlignmentX(0.5F);
        }
        return lbProgress;
    }

}
