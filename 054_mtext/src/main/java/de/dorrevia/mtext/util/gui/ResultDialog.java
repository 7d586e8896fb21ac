package de.dorrevia.mtext.util.gui;

import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.util.misc.SwingUtil;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * <p>Klasse, welche Dialoge ueber das Ergebnis einer Operation
 * anzeigt.</p>
 */
public class ResultDialog extends JDialog {

    /**
     * <p>Resource-Bundle mit der angepassten GUI-Beschriftung
     * zur Anzeige von Informationen.</p>
     */
    static ResourceBundle res = ResourceBundle.getBundle("de.dorrevia.mtext.util.gui.ResultDialogRes");

    /**
     * <p>Dialog-Titel.</p>
     */
    protected String mTitle = null;

    /**
     * <p>Ergebnis, welches im Dialog angezeigt werden soll.</p>
     */
    protected String mResult = null;

    /**
     * <p>Zusaetzliche Details, welche im Dialog angezeigt
     * werden sollen.</p>
     */
    protected String mDetail = null;

    /**
     * <p>Dialog-Breite, sofern mit Details.</p>
     */
    public static final int DIALOG_WIDTH_DETAIL = 400;

    /**
     * <p>Dialog-Hoehe, sofern mit Details.</p>
     */
    public static final int DIALOG_HEIGHT_DETAIL = 250;

    /**
     * <p>Dialog-Breite.</p>
     */
    public static final int DIALOG_WIDTH_SMALL = 400;

    /**
     * <p>Dialog-Hoehe.</p>
     */
    public static final int DIALOG_HEIGHT_SMALL = 150;

    /**
     * These components exist before any constructor body runs, so init() and jbInit() only
     * configure and place them.
     */
    JLabel lbIcon = new JLabel();
    JTextArea lbResult = new JTextArea();
    JTextArea taDetail = new JTextArea();
    JScrollPane spDetail = new JScrollPane(taDetail);
    JPanel pnlText = new JPanel();
    JPanel pnlButtons = new JPanel();
    CloseButtonAction actionOk = new CloseButtonAction();
    ShowDetailButtonAction actionDetailShow = new ShowDetailButtonAction();
    HideDetailButtonAction actionDetailHide = new HideDetailButtonAction();
    JButton btClose = new JButton();
    JButton btDetail = new JButton();

    /**
     * <p>Konstruktor.</p>
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Details.
     */
    public ResultDialog(String aTitle, String aResult, String aDetail) {
        // No parent window is passed here; the dialog is still modal because jbInit() calls
        // setModal(true).
        init(aTitle, aResult, aDetail);
    }

    /**
     * <p>Konstruktor.</p>
     * @param aFrame Dialog-Eltern-Dialog.
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Details.
     */
    public ResultDialog(Dialog aFrame, String aTitle, String aResult, String aDetail) {
        super(aFrame, aTitle, true);
        init(aTitle, aResult, aDetail);
    }

    /**
     * <p>Konstruktor.</p>
     * @param aFrame Dialog-Eltern-Frame.
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Details.
     */
    public ResultDialog(JFrame aFrame, String aTitle, String aResult, String aDetail) {
        super(aFrame, aTitle, true);
        init(aTitle, aResult, aDetail);
    }

    /**
     * <p>Code, welcher fuer die Initalisierung der Instanz(en) benoetigt
     * wird.</p>
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Details.
     */
    private void init(String aTitle, String aResult, String aDetail) {
        mTitle = aTitle;
        mResult = aResult;
        mDetail = aDetail;

        // A failure while building the dialog is only printed, so construction still completes and
        // the dialog may be partly set up.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void jbInit() throws Exception {
        SwingFormLayout formLayout = new SwingFormLayout(this.getContentPane());

        // A null cursor makes the dialog use its parent's cursor.
        setCursor(null);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(true);
        setResizable(false);
        setLocale(Locale.getDefault());
        setSize(new Dimension(DIALOG_WIDTH_SMALL, DIALOG_HEIGHT_SMALL));
        SwingUtil.setLocationRelativeTo(this, null);

        // A null title falls back to the bundle's windowMain_Title entry; an empty string is shown
        // as given.
        if (mTitle == null) {
            setTitle(res.getString(ResultDialogRes.windowMain_Title));
        } else {
            setTitle(mTitle);
        }

        lbResult.setBackground(getContentPane().getBackground());
        lbResult.setLineWrap(true);
        lbResult.setWrapStyleWord(true);
        lbResult.setFont(getContentPane().getFont());
        lbResult.setText(mResult);
        lbResult.setEditable(false);

        // The key is "labelResult_Icon". Its value, for example "resources/info.gif", is a
        // relative name, so getResource looks for it next to the bundle class, e.g.
        // de/dorrevia/mtext/util/gui/resources/info.gif. If the image is missing, the dialog has no
        // icon and no error.
        String iconPath = res.getString(ResultDialogRes.labelResult + "_Icon");

        if (iconPath != null) {
            URL url = res.getClass().getResource(iconPath);

            if (url != null) {
                lbIcon.setIcon(new ImageIcon(url));
            }
        }

        // Each action is set up from its base key, e.g. "actionOkButton". The bundle holds its
        // _Icon, _Label and _ShortDescription entries under that base.
        SwingUtil.setupAction(actionOk, ResultDialogRes.class, res, ResultDialogRes.actionOkButton_Name);
        SwingUtil.setupAction(actionDetailShow, ResultDialogRes.class, res, ResultDialogRes.actionDetailButtonShow_Name);
        SwingUtil.setupAction(actionDetailHide, ResultDialogRes.class, res, ResultDialogRes.actionDetailButtonHide_Name);

        btClose.setAction(actionOk);
        btDetail.setAction(actionDetailShow);

        // This must come after btDetail has its action, because the preferred size depends on the
        // button text. Both buttons then get the size of the "show" label.
        btClose.setPreferredSize(btDetail.getPreferredSize());

        taDetail.setEditable(false);
        // The dialog always opens in the small layout with the details hidden.
        spDetail.setVisible(false);

        // Only null disables the details button; an empty string still enables it and shows an
        // empty area.
        if (mDetail != null) {
            taDetail.setText(mDetail);
        } else {
            actionDetailShow.setEnabled(false);
        }

        getContentPane().add(lbIcon);
        getContentPane().add(lbResult);
        getContentPane().add(spDetail);
        getContentPane().add(btClose);
        getContentPane().add(btDetail);

        formLayout.constrain(lbIcon, 0, 1, null, 10);
        formLayout.constrain(lbIcon, 1, 1, null, 10);

        // lbResult and spDetail get the same constraints on sides 0, 1 and 3, so they fill the
        // same area. The show/hide actions keep exactly one of them visible.
        formLayout.constrain(lbResult, 0, 1, null, 10);
        formLayout.constrain(lbResult, 1, 2, lbIcon, 20);
        formLayout.constrain(lbResult, 3, 1, null, 20);

        formLayout.constrain(spDetail, 0, 1, null, 10);
        formLayout.constrain(spDetail, 1, 2, lbIcon, 10);
        formLayout.constrain(spDetail, 3, 1, null, 10);
        formLayout.constrain(spDetail, 2, 2, btDetail, 10);

        formLayout.constrain(btClose, 2, 1, null, 10);
        formLayout.constrain(btClose, 3, 1, null, 10);

        formLayout.constrain(btDetail, 2, 2, btClose, 0);
        formLayout.constrain(btDetail, 3, 1, null, 10);
    }

    /**
     * Close only hides the dialog, which lets a blocked show() return. DISPOSE_ON_CLOSE applies
     * only when the window itself is closed.
     */
    class CloseButtonAction extends AbstractAction {
        CloseButtonAction() {
            super(ResultDialogRes.actionOkButton_Name);
        }

        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    }

    /**
     * The width stays at 400, because DIALOG_WIDTH_SMALL and DIALOG_WIDTH_DETAIL are both 400;
     * only the height grows from 150 to 250. Swapping the button's action makes the same button
     * toggle back. The layout is run explicitly so the changed visibility takes effect at once.
     */
    class ShowDetailButtonAction extends AbstractAction {
        ShowDetailButtonAction() {
            super(ResultDialogRes.actionDetailButtonShow_Name);
        }

        public void actionPerformed(ActionEvent e) {
            setSize(new Dimension(DIALOG_WIDTH_SMALL, DIALOG_HEIGHT_DETAIL));
            lbResult.setVisible(false);
            spDetail.setVisible(true);
            btDetail.setAction(actionDetailHide);

            // Dialogparameter anpassen
            getLayout().layoutContainer(ResultDialog.this);
        }
    }

    /**
     * This reverses ShowDetailButtonAction: height goes back to 150, the result text shows again,
     * and the button returns to the show action.
     */
    class HideDetailButtonAction extends AbstractAction {
        HideDetailButtonAction() {
            super(ResultDialogRes.actionDetailButtonHide_Name);
        }

        public void actionPerformed(ActionEvent e) {
            setSize(new Dimension(DIALOG_WIDTH_SMALL, DIALOG_HEIGHT_SMALL));
            lbResult.setVisible(true);
            spDetail.setVisible(false);
            btDetail.setAction(actionDetailShow);

            // Dialogparameter anpassen
            getLayout().layoutContainer(ResultDialog.this);
        }
    }

    /**
     * <p>Oeffnet einen Ergebnisdialog.</p>
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Zusaetzliche Details zum Ergebnis.
     */
    public static void showResultDialog(String aTitle, String aResult, String aDetail) {
        // The dialog is modal, so this call blocks until the dialog is hidden or closed.
        ResultDialog dialog = new ResultDialog(aTitle, aResult, aDetail);
        dialog.show();
    }

    /**
     * <p>Oeffnet einen Ergebnisdialog.</p>
     * @param aParent Eltern-Dialog.
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Zusaetzliche Details zum Ergebnis.
     */
    public static void showResultDialog(Dialog aParent, String aTitle, String aResult, String aDetail) {
        ResultDialog dialog = new ResultDialog(aParent, aTitle, aResult, aDetail);
        dialog.show();
    }

    /**
     * <p>Oeffnet einen Ergebnisdialog.</p>
     * @param aParent Eltern-Frame.
     * @param aTitle Dialog-Titel.
     * @param aResult Darzustellendes Ergebnis.
     * @param aDetail Zusaetzliche Details zum Ergebnis.
     */
    public static void showResultDialog(JFrame aParent, String aTitle, String aResult, String aDetail) {
        ResultDialog dialog = new ResultDialog(aParent, aTitle, aResult, aDetail);
        dialog.show();
    }

}
