/*
 * Builds the "table" page of a cell-borders dialog as a Swing panel. The left column holds header
 * and footer row controls, and the right column holds three keep-together checkboxes above widow
 * and orphan spinners. Every control has a listener that writes its value straight into the shared
 * CellSettings from getCellBackgroundSettings. setCellBackgroundSettings goes the other way and
 * loads a settings object into the controls through update(). Each constructor must run initialize
 * before initDialog, because initDialog dereferences the components that initialize creates
 * lazily.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Has no apply step: edits take effect in the CellSettings object as they happen, and a caller
 * reads that same object back through getCellBackgroundSettings.
 */
public class SwingCellTablePanel extends JPanel implements DialogResources.BordersDialogStrings {

    private JPanel mTablePanel;
    private JPanel mTableHeaderPanel;
    private JCheckBox mTableHeaderCheckbox;
    private JSpinner mTableHeaderSpinEdit;
    private JLabel mTableHeaderLabel;
    private JCheckBox mTableFooterCheckbox;
    private JSpinner mTableFooterSpinEdit;
    private JLabel mTableFooterLabel;

    private SwingLocalizator mLocalizator;

    /**
     * The settings object that every listener writes into; it stays null until
     * setCellBackgroundSettings is called or a listener first asks for it.
     */
    private CellSettings mCellSettings;

    /**
     * One NumberFormatter-based factory shared by the widow and orphan spinners; it must exist
     * before those spinners are built.
     */
    private DefaultFormatterFactory mIntFormatterFactory;

    private JPanel mPanelBindLines;

    private JCheckBox checkBindWithNext;
    private JCheckBox checkBindWithPrev;
    private JCheckBox checkBindLines;
    private JCheckBox mHeaderOnFirstPageCheckbox;
    private JCheckBox mFooterOnLastPageCheckbox;

    /**
     * Created on first call to getPanelOrphan, which also creates both labels and both spinners
     * below.
     */
    private JPanel panelOrphan = null;

    private EnhancedJSpinner spinWidow = null;

    private EnhancedJSpinner spinOrphan = null;

    private JLabel labelWidow = null;

    private JLabel labelOrphan = null;

    /**
     * Kept as a field so that initDialog can add constraints after the label texts have been
     * localized.
     */
    private SwingFormLayout panelOrphanLayout;

    /**
     * All four constructors pass their arguments to JPanel, then build and localize in the same
     * order.
     */
    public SwingCellTablePanel() {
        super();
        initialize();
        initDialog();
    }

    public SwingCellTablePanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
        initialize();
        initDialog();
    }

    public SwingCellTablePanel(LayoutManager layout) {
        super(layout);
        initialize();
        initDialog();
    }

    public SwingCellTablePanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
        initialize();
        initDialog();
    }

    /**
     * Replaces any layout given to a constructor with a BorderLayout and fixes the panel at 598 by
     * 370 pixels.
     */
    private void initialize() {
        setLayout(new BorderLayout());
        setSize(new Dimension(598, 370));
        setPreferredSize(new Dimension(598, 370));
        // Must come before getPnlTabel, which reaches getSpinWidow and getSpinOrphan, and both of
        // them pass this factory to SwingUtil.setupNumberSpinner.
        DefaultFormatter fmt = new NumberFormatter();
        mIntFormatterFactory = new DefaultFormatterFactory(fmt);
        add(getPnlTabel(), BorderLayout.NORTH);
    }

    /**
     * Lazily builds the top area as a one-row, two-column grid: the header/footer block on the
     * left and a two-row column on the right with the bind panel above the orphan panel.
     */
    private JPanel getPnlTabel() {
        if (mTablePanel == null) {
            mTablePanel = new JPanel();
            mTablePanel.setLayout(new GridLayout(1, 2));
            JPanel tableHeaderPanel = getTableHeaderPanel();
            mTablePanel.add(tableHeaderPanel);

            JPanel rightPanel = new JPanel();
            rightPanel.setLayout(new GridLayout(2, 1));
            SwingFormLayout layout = new SwingFormLayout(rightPanel);
            mTablePanel.add(rightPanel);
            JPanel bindPanel = getPanelBindLines();
            JPanel orphanPanel = getPanelOrphan();
            rightPanel.add(bindPanel);
            rightPanel.add(orphanPanel);
            // position both panels within the right-hand form layout
            layout.constrain(bindPanel, 1, 1, null, 3);
            layout.constrain(bindPanel, 3, 1, null, 3);
            layout.constrain(orphanPanel, 1, 1, null, 3);
            layout.constrain(orphanPanel, 3, 1, null, 3);
            layout.constrain(orphanPanel, 0, 2, bindPanel, 3);
        }
        return mTablePanel;
    }

    /**
     * Stacks four rows vertically: the header checkbox, an indented block with the header row
     * spinner, its label and the first-page checkbox, then the same three rows again for the
     * footer.
     */
    private JPanel getTableHeaderPanel() {
        if (mTableHeaderPanel == null) {
            mTableHeaderPanel = new JPanel();
            mTableHeaderPanel.setLayout(new BoxLayout(mTableHeaderPanel, BoxLayout.Y_AXIS));

            JPanel inner = new JPanel();
            inner.setLayout(new BorderLayout());
            JCheckBox tableHeaderCheckbox = getTableHeaderCheckbox();
            inner.add(tableHeaderCheckbox, BorderLayout.WEST);
            mTableHeaderPanel.add(inner);

            inner = new JPanel();
            // The left inset of 25 pixels indents the spinner block under its checkbox, and it is
            // repeated for the footer block.
            inner.setBorder(new EmptyBorder(0, 25, 0, 0));
            inner.setLayout(new GridLayout(2, 1));
            inner.setAlignmentY(0.0f);
            Box inner2 = Box.createHorizontalBox();
            JSpinner tableHeaderSpinEdit = getTableHeaderSpinEdit();
            inner2.add(tableHeaderSpinEdit);
            JLabel tableHeaderLabel = getTableHeaderLabel();
            tableHeaderLabel.setBorder(new EmptyBorder(0, 6, 0, 0));
            inner2.add(tableHeaderLabel);
            Box inner3 = Box.createHorizontalBox();
            JCheckBox headerOnFirstPage = getHeaderOnFirstPageCheckbox();
            headerOnFirstPage.setBorder(new EmptyBorder(5, 0, 5, 0));
            inner3.add(headerOnFirstPage);
            inner.add(inner2);
            inner.add(inner3);
            mTableHeaderPanel.add(inner);

            inner = new JPanel();
            inner.setLayout(new BorderLayout());
            JCheckBox tableFooterCheckbox = getTableFooterCheckbox();
            inner.add(tableFooterCheckbox, BorderLayout.WEST);
            mTableHeaderPanel.add(inner);

            inner = new JPanel();
            inner.setBorder(new EmptyBorder(0, 25, 0, 0));
            inner.setLayout(new GridLayout(2, 1));
            inner2 = Box.createHorizontalBox();
            JSpinner tableFooterSpinEdit = getTableFooterSpinEdit();
            inner2.add(tableFooterSpinEdit);
            JLabel tableFooterLabel = getTableFooterLabel();
            tableFooterLabel.setBorder(new EmptyBorder(0, 6, 0, 0));
            inner2.add(tableFooterLabel);
            inner3 = Box.createHorizontalBox();
            JCheckBox footerOnLastPage = getFooterOnLastPageCheckbox();
            footerOnLastPage.setBorder(new EmptyBorder(5, 0, 5, 0));
            inner3.add(footerOnLastPage);
            inner.add(inner2);
            inner.add(inner3);
            mTableHeaderPanel.add(inner);

            // Both row spinners get integer-formatted models that start at 1 and step by 1 between
            // 1 and 5000. Their values are Doubles, which is why setHeaderRowsSettings and
            // setFooterRowsSettings cast to Double.
            mTableHeaderSpinEdit.setModel(new EnhancedSpinnerNumberModel(NumberFormat.getIntegerInstance(), 1.0, 1.0, 5000.0, 1.0));
            mTableFooterSpinEdit.setModel(new EnhancedSpinnerNumberModel(NumberFormat.getIntegerInstance(), 1.0, 1.0, 5000.0, 1.0));

            // Toggling the checkbox or changing the spinner both route through
            // setHeaderRowsSettings, so the enabled state and the stored row count are recomputed
            // together.
            mTableHeaderCheckbox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setHeaderRowsSettings();
                }
            });
            mTableHeaderSpinEdit.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setHeaderRowsSettings();
                }
            });

            // Writes the flag directly, without consulting whether a header is enabled at all.
            mHeaderOnFirstPageCheckbox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent arg0) {
                    getCellBackgroundSettings().setHeaderOnFirstPage(mHeaderOnFirstPageCheckbox.isSelected());
                }
            });

            mTableFooterCheckbox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    setFooterRowsSettings();
                }
            });
            mTableFooterSpinEdit.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setFooterRowsSettings();
                }
            });

            mFooterOnLastPageCheckbox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    getCellBackgroundSettings().setFooterOnLastPage(mFooterOnLastPageCheckbox.isSelected());
                }
            });

            // Matches the unchecked default: a new JCheckBox is already unselected, so no item
            // event fires here, and the dependent spinner and page checkbox are disabled by hand.
            mTableHeaderCheckbox.setSelected(false);
            mTableHeaderSpinEdit.setEnabled(false);
            mHeaderOnFirstPageCheckbox.setEnabled(false);
            mTableFooterCheckbox.setSelected(false);
            mTableFooterSpinEdit.setEnabled(false);
            mFooterOnLastPageCheckbox.setEnabled(false);
        }
        return mTableHeaderPanel;
    }

    /**
     * Replaces the placeholder texts with localized ones from the DialogResources bundle and adds
     * titled borders to the three group panels.
     */
    private void initDialog() {
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());

        // The header and footer labels share the same "rows" resource key.
        mLocalizator.setupButtonText("CellBordersDialogUSE_TABLE_HEADER_CAPTION", mTableHeaderCheckbox);
        mLocalizator.setupLabel("CellBordersDialogROWS_CAPTION", mTableHeaderLabel);
        mLocalizator.setupButtonText("CellBordersDialogUSE_TABLE_FOOTER_CAPTION", mTableFooterCheckbox);
        mLocalizator.setupLabel("CellBordersDialogROWS_CAPTION", mTableFooterLabel);

        mLocalizator.setupButtonText("CellBordersDialogHEADER_ON_FIRST_PAGE_CAPTION", mHeaderOnFirstPageCheckbox);
        mLocalizator.setupButtonText("CellBordersDialogFOOTER_ON_LAST_PAGE_CAPTION", mFooterOnLastPageCheckbox);

        mLocalizator.setupButtonText("CellBordersDialogBIND_WITH_NEXT_CAPTION", checkBindWithNext);
        mLocalizator.setupButtonText("CellBordersDialogBIND_WITH_PREV_CAPTION", checkBindWithPrev);
        mLocalizator.setupButtonText("CellBordersDialogBIND_LINES_CAPTION", checkBindLines);

        mPanelBindLines.setBorder(new TitledBorderWithMnemonics(mPanelBindLines,
                mLocalizator.getString("CellBordersDialogPROTECTION_CAPTION")));

        panelOrphan.setBorder(new TitledBorderWithMnemonics(panelOrphan,
                mLocalizator.getString("CellBordersDialogTABLE_ORPHAN_CAPTION")));

        mLocalizator.setupLabel("CellBordersDialogORPHANS_CAPTION", labelOrphan);
        mLocalizator.setupLabel("CellBordersDialogWIDOWS_CAPTION", labelWidow);

        mTableHeaderPanel.setBorder(new TitledBorderWithMnemonics(mTableHeaderPanel,
                mLocalizator.getString("CellBordersDialogTABLE_HEADER_TITLE")));

        // Runs after setupLabel so the width comparison uses the localized texts. Both spinners
        // are then constrained against the same, wider label, so they line up in one column.
        Component widestLabel = SwingUtil.widestComponent(new Component[] { labelWidow, labelOrphan });
        panelOrphanLayout.constrain(spinWidow, 1, 2, widestLabel, 10);
        panelOrphanLayout.constrain(spinOrphan, 1, 2, widestLabel, 10);
    }

    /**
     * A single-column grid with as many rows as checkboxes, here three.
     */
    private JPanel getPanelBindLines() {
        if (mPanelBindLines == null) {
            mPanelBindLines = new JPanel();
            mPanelBindLines.setLayout(new GridLayout(0, 1));
            mPanelBindLines.add(getCheckBindWithNext());
            mPanelBindLines.add(getCheckBindWithPrev());
            mPanelBindLines.add(getCheckBindLines());
        }
        return mPanelBindLines;
    }

    /**
     * Builds the widow/orphan group under a SwingFormLayout. Each spinner is positioned relative
     * to its own label, and the orphan row relative to the widow row, with a preferred size of 100
     * by 150.
     */
    private JPanel getPanelOrphan() {
        if (panelOrphan == null) {
            // The labels have to exist before getSpinWidow and getSpinOrphan run, since those call
            // setLabelFor on them.
            labelWidow = new JLabel();
            labelWidow.setText("-- Widow");
            labelOrphan = new JLabel();
            labelOrphan.setText("-- Orphan");
            panelOrphan = new JPanel();
            panelOrphanLayout = new SwingFormLayout(panelOrphan);
            panelOrphan.setLayout(panelOrphanLayout);
            panelOrphan.add(labelWidow);
            panelOrphan.add(getSpinWidow());
            panelOrphan.add(labelOrphan);
            panelOrphan.add(getSpinOrphan());
            panelOrphanLayout.constrain(labelWidow, 1, 1, null, 3);
            panelOrphanLayout.constrain(labelWidow, 0, 1, null, 3);
            panelOrphanLayout.constrain(spinWidow, 1, 2, labelWidow, 3);
            panelOrphanLayout.constrain(spinWidow, 0, 1, null, 3);
            panelOrphanLayout.constrain(spinWidow, 3, 1, null, 3);
            panelOrphanLayout.constrain(labelOrphan, 1, 1, null, 3);
            panelOrphanLayout.constrain(labelOrphan, 0, 2, labelWidow, 10);
            panelOrphanLayout.constrain(spinOrphan, 1, 2, labelOrphan, 3);
            panelOrphanLayout.constrain(spinOrphan, 0, 2, spinWidow, 3);
            panelOrphanLayout.constrain(spinOrphan, 3, 1, null, 3);
            panelOrphan.setPreferredSize(new Dimension(100, 150));
        }
        return panelOrphan;
    }

    /**
     * Lazily creates the widow spinner through SwingUtil.setupNumberSpinner with the shared
     * integer formatter factory, and links it to its label for keyboard access.
     */
    private EnhancedJSpinner getSpinWidow() {
        if (spinWidow == null) {
            spinWidow = new EnhancedJSpinner();
            SwingUtil.setupNumberSpinner(spinWidow, 0.0, 0, 100, mIntFormatterFactory);
            labelWidow.setLabelFor(spinWidow);
            spinWidow.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setWidowsSettings();
                }
            });
        }
        return spinWidow;
    }

    /**
     * While the spinner reports itself indeterminate, nothing is written, so the stored widow
     * count keeps its previous value.
     */
    protected void setWidowsSettings() {
        if (!spinWidow.isIndeterminate()) {
            getCellBackgroundSettings().setWidows(SwingUtil.getSpinnerValue(spinWidow));
        }
    }

    /**
     * Same rule as setWidowsSettings, applied to the orphan count.
     */
    protected void setOrphansSettings() {
        if (!spinOrphan.isIndeterminate()) {
            getCellBackgroundSettings().setOrphans(SwingUtil.getSpinnerValue(spinOrphan));
        }
    }

    private EnhancedJSpinner getSpinOrphan() {
        if (spinOrphan == null) {
            spinOrphan = new EnhancedJSpinner();
            SwingUtil.setupNumberSpinner(spinOrphan, 0.0, 0, 100, mIntFormatterFactory);
            labelOrphan.setLabelFor(spinOrphan);
            spinOrphan.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setOrphansSettings();
                }
            });
        }
        return spinOrphan;
    }

    private JCheckBox getCheckBindWithNext() {
        if (checkBindWithNext == null) {
            checkBindWithNext = new JCheckBox();
            checkBindWithNext.setText("-- Bind with following paragraph/table");
            // A ChangeListener on a button fires on every model change, such as press or rollover,
            // not just on selection. The setter therefore runs often, but each run only re-reads
            // isSelected and stores the same value.
            checkBindWithNext.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setBindWithNextSettings();
                }
            });
        }
        return checkBindWithNext;
    }

    /**
     * Reads the checkbox through its getter, which creates it first if needed, and stores the
     * selection.
     */
    protected void setBindWithNextSettings() {
        boolean bindWithNext = getCheckBindWithNext().isSelected();
        getCellBackgroundSettings().setBindWithNext(bindWithNext);
    }

    private JCheckBox getCheckBindWithPrev() {
        if (checkBindWithPrev == null) {
            checkBindWithPrev = new JCheckBox();
            checkBindWithPrev.setText("-- Bind with previous paragraph/table");
            checkBindWithPrev.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setBindWithPrevSettings();
                }
            });
        }
        return checkBindWithPrev;
    }

    protected void setBindWithPrevSettings() {
        boolean bindWithPrev = getCheckBindWithPrev().isSelected();
        getCellBackgroundSettings().setBindWithPrev(bindWithPrev);
    }

    /**
     * Creates the "do not split table" checkbox, wired like the two bind checkboxes above.
     */
    private JCheckBox getCheckBindLines() {
        if (checkBindLines == null) {
            checkBindLines = new JCheckBox();
            checkBindLines.setText("-- Do not split table");
            checkBindLines.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setBindLinesSettings();
                }
            });
        }
        return checkBindLines;
    }

    protected void setBindLinesSettings() {
        boolean bindLines = getCheckBindLines().isSelected();
        getCellBackgroundSettings().setBindLines(bindLines);
    }

    /**
     * Pushes mCellSettings into the controls; with null settings nothing changes. Setting the
     * controls fires their listeners, which write back into the same mCellSettings object.
     */
    private void update() {
        if (mCellSettings != null) {
            // The count must be read into a local first. Selecting the header checkbox in the else
            // branch fires setHeaderRowsSettings, which stores the spinner's old value, for
            // example 1, before the spinner is set to the real count of, say, 3. The later
            // setValue fires again and stores 3.
            int headerRows = mCellSettings.getHeaderRows();
            if (headerRows < 1) {
                getTableHeaderCheckbox().setSelected(false);
                // A count of 0 or less means no header; the spinner shows 1 because that is its
                // model minimum. The first-page checkbox is left untouched in this branch.
                getTableHeaderSpinEdit().setValue(new Double(1));
            } else {
                getHeaderOnFirstPageCheckbox().setSelected(mCellSettings.isHeaderOnFirstPage());
                getTableHeaderCheckbox().setSelected(true);
                getTableHeaderSpinEdit().setValue(new Double(headerRows));
            }

            // Same ordering reason as for headerRows: the footer checkbox listener stores the
            // spinner's old value until the setValue below writes the captured count.
            int footerRows = mCellSettings.getFooterRows();
            if (footerRows < 1) {
                getTableFooterCheckbox().setSelected(false);
                getTableFooterSpinEdit().setValue(new Double(1));
            } else {
                getFooterOnLastPageCheckbox().setSelected(mCellSettings.isFooterOnLastPage());
                getTableFooterCheckbox().setSelected(true);
                getTableFooterSpinEdit().setValue(new Double(footerRows));
            }

            getCheckBindWithNext().setSelected(mCellSettings.isBindWithNext());
            getCheckBindWithPrev().setSelected(mCellSettings.isBindWithPrev());
            getCheckBindLines().setSelected(mCellSettings.isBindLines());

            // Each spinner value is set directly and then again through SwingUtil.setSpinnerValue
            // with 0 as the last argument. Each set can fire the widow and orphan listeners.
            getSpinOrphan().setValue(mCellSettings.getOrphans());
            getSpinWidow().setValue(mCellSettings.getWidows());

            Integer widows = mCellSettings.getWidows();
            SwingUtil.setSpinnerValue(spinWidow, widows, 0);

            Integer orphans = mCellSettings.getOrphans();
            SwingUtil.setSpinnerValue(spinOrphan, orphans, 0);
        }
    }

    /**
     * Stores the given object as the one all listeners write into, then loads it into the
     * controls; the caller keeps sharing it with this panel.
     */
    public void setCellBackgroundSettings(CellSettings settings) {
        mCellSettings = settings;
        update();
    }

    /**
     * Lazily creates a default CellSettings. Edits made before setCellBackgroundSettings go into
     * that fresh object, which is dropped once a caller supplies its own.
     */
    public CellSettings getCellBackgroundSettings() {
        if (mCellSettings == null) {
            mCellSettings = new CellSettings();
        }
        return mCellSettings;
    }

    /**
     * With the box checked, enables the spinner and first-page checkbox and stores the spinner
     * value. With it unchecked, disables both and stores 0 header rows, which update reads back as
     * no header.
     */
    private void setHeaderRowsSettings() {
        if (mTableHeaderCheckbox.isSelected()) {
            mHeaderOnFirstPageCheckbox.setEnabled(true);
            mTableHeaderSpinEdit.setEnabled(true);
            Object o = mTableHeaderSpinEdit.getValue();
            if (o != null) {
                // The Double from the spinner model is truncated, so 3.0 becomes 3. A null value
                // leaves the stored count unchanged.
                int rowCount = ((Double) o).intValue();
                getCellBackgroundSettings().setHeaderRows(rowCount);
            }
        } else {
            mHeaderOnFirstPageCheckbox.setEnabled(false);
            mTableHeaderSpinEdit.setEnabled(false);
            getCellBackgroundSettings().setHeaderRows(0);
        }
    }

    /**
     * Mirror of setHeaderRowsSettings for the footer spinner, the last-page checkbox and the
     * footer row count.
     */
    private void setFooterRowsSettings() {
        if (mTableFooterCheckbox.isSelected()) {
            mTableFooterSpinEdit.setEnabled(true);
            mFooterOnLastPageCheckbox.setEnabled(true);
            Object o = mTableFooterSpinEdit.getValue();
            if (o != null) {
                int rowCount = ((Double) o).intValue();
                getCellBackgroundSettings().setFooterRows(rowCount);
            }
        } else {
            mFooterOnLastPageCheckbox.setEnabled(false);
            mTableFooterSpinEdit.setEnabled(false);
            getCellBackgroundSettings().setFooterRows(0);
        }
    }

    /**
     * Created with empty text; initDialog fills in the localized caption.
     */
    private JCheckBox getHeaderOnFirstPageCheckbox() {
        if (mHeaderOnFirstPageCheckbox == null) {
            mHeaderOnFirstPageCheckbox = new JCheckBox("");
        }
        return mHeaderOnFirstPageCheckbox;
    }

    private JCheckBox getFooterOnLastPageCheckbox() {
        if (mFooterOnLastPageCheckbox == null) {
            mFooterOnLastPageCheckbox = new JCheckBox("");
        }
        return mFooterOnLastPageCheckbox;
    }

    private JCheckBox getTableHeaderCheckbox() {
        if (mTableHeaderCheckbox == null) {
            mTableHeaderCheckbox = new JCheckBox("");
        }
        return mTableHeaderCheckbox;
    }

    /**
     * Starts with the default spinner model, which getTableHeaderPanel replaces with the 1 to 5000
     * integer model.
     */
    private JSpinner getTableHeaderSpinEdit() {
        if (mTableHeaderSpinEdit == null) {
            mTableHeaderSpinEdit = new EnhancedJSpinner();
        }
        return mTableHeaderSpinEdit;
    }

    /**
     * The "-- rows" placeholder is replaced in initDialog by the shared rows caption.
     */
    private JLabel getTableHeaderLabel() {
        if (mTableHeaderLabel == null) {
            mTableHeaderLabel = new JLabel();
            mTableHeaderLabel.setText("-- rows");
        }
        return mTableHeaderLabel;
    }

    private JCheckBox getTableFooterCheckbox() {
        if (mTableFooterCheckbox == null) {
            mTableFooterCheckbox = new JCheckBox("");
        }
        return mTableFooterCheckbox;
    }

    private JSpinner getTableFooterSpinEdit() {
        if (mTableFooterSpinEdit == null) {
            mTableFooterSpinEdit = new EnhancedJSpinner();
        }
        return mTableFooterSpinEdit;
    }

    /**
     * Same placeholder and localization as the header label.
     */
    private JLabel getTableFooterLabel() {
        if (mTableFooterLabel == null) {
            mTableFooterLabel = new JLabel();
            mTableFooterLabel.setText("-- rows");
        }
        return mTableFooterLabel;
    }
}
