/*
 * Builds the spacing box of the paragraph and picture dialogs: spinners for the space before and
 * after, a combine-or-overwrite choice for each, and a minimum distance from the page top. The
 * constructor creates and adds every control, then constrains them in a SwingFormLayout; when
 * paragraphDialog is false, the before-spinner row and the page-top row are hidden. Callers run
 * localize next, which installs the titled border, captions and combo items, and then
 * computeConstraints, which lines up the inputs on the widest label. The set/get pairs move values
 * between the controls and the caller, and a null value marks a mixed or unknown state.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.swing.EnhancedJComboBox;
import de.dorrevia.mtext.editor.device.swing.EnhancedJSpinner;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.text.DefaultFormatterFactory;

class SwingParagraphGapsPanel extends JPanel implements IParagraphGapsPanel {

  private JLabel labelGapBefore = null;

  private EnhancedJSpinner spinGapBefore = null;

  private JLabel labelGapAfter = null;

  private EnhancedJSpinner spinGapAfter = null;

  private JLabel labelGapBeforeResolution = null;

  private EnhancedJComboBox comboGapBeforeResolution = null;

  private EnhancedJComboBox comboGapAfterResolution = null;

  private JLabel labelGapAfterResolution = null;

  private JLabel labelGapMinPageTop = null;

  private EnhancedJSpinner spinGapMinPageTop = null;

  private SwingFormLayout panelGapsLayout = null;

  /**
   * Kept so that updatePreferredSize can choose the height formula that matches the rows still
   * visible.
   */
  private final boolean mParagraphDialog;

  private final DefaultFormatterFactory mUnitFormaterFactory;

  private final SpinnerUnitValueModel.ValidationCallback mValidationCallback;

  /**
   * The lower bound shared by all three spinners, so no gap can be entered below zero.
   */
  private static final UnitValue ZERO_MINUMUM = new UnitValue(0.0, UnitValue.INTERNAL);

  SwingParagraphGapsPanel(
      DefaultFormatterFactory unitFormaterFactory,
      SpinnerUnitValueModel.ValidationCallback validationCallback,
      boolean paragraphDialog) {
    super();
    // The labels must exist before the lazy getters run, because each spinner getter calls
    // setLabelFor on its label.
    labelGapBefore = new JLabel();
    labelGapAfter = new JLabel();
    labelGapAfterResolution = new JLabel();
    labelGapBeforeResolution = new JLabel();
    labelGapMinPageTop = new JLabel();
    mUnitFormaterFactory = unitFormaterFactory;
    mValidationCallback = validationCallback;
    panelGapsLayout = new SwingFormLayout(this);
    mParagraphDialog = paragraphDialog;

    setLayout(panelGapsLayout);

    // first row
    add(labelGapBefore);
    // Each getter creates its control on first call, so all spinner and combo fields are non-null
    // once the constructor returns.
    final Component spinBefore = getSpinGapBefore();
    add(spinBefore);
    add(labelGapBeforeResolution);
    final Component comboGapResolutionBefore = getComboGapBeforeResolution();
    add(comboGapResolutionBefore);

    // second row
    add(labelGapAfter);
    final Component spinAfter = getSpinGapAfter();
    add(spinAfter);
    add(labelGapAfterResolution);
    final Component comboGapResolutionAfter = getComboGapAfterResolution();
    add(comboGapResolutionAfter);

    // third row
    add(labelGapMinPageTop);
    final Component spinMinPageTop = getSpinGapMinPageTop();
    add(spinMinPageTop);

    // With the before spinner shown, its resolution label and combo are constrained against
    // spinBefore. Without it, they are constrained against no component, the same way
    // labelGapBefore is in this branch.
    if (paragraphDialog) {
      // first row
      panelGapsLayout.constrain(labelGapBefore, 1, 1, null, 3);
      panelGapsLayout.constrain(labelGapBefore, 0, 1, null, 3);
      panelGapsLayout.constrain(spinBefore, 0, 1, null, 3);
      panelGapsLayout.constrain(spinBefore, 3, 1, null, 3);
      panelGapsLayout.constrain(
          labelGapBeforeResolution, 1, 1, null, 13);
      panelGapsLayout.constrain(labelGapBeforeResolution, 0, 2, spinBefore, 3);
      panelGapsLayout.constrain(comboGapResolutionBefore, 0, 2, spinBefore, 3);
      panelGapsLayout.constrain(
          comboGapResolutionBefore, 3, 1, null, 3);
    } else {
      // Hidden components are still added to the panel, so the getters and setters keep working on
      // them in both modes.
      labelGapBefore.setVisible(false);
      spinBefore.setVisible(false);
      panelGapsLayout.constrain(
          labelGapBeforeResolution, 1, 1, null, 3);
      panelGapsLayout.constrain(
          labelGapBeforeResolution, 0, 1, null, 3);
      panelGapsLayout.constrain(
          comboGapResolutionBefore, 0, 1, null, 3);
      panelGapsLayout.constrain(
          comboGapResolutionBefore, 3, 1, null, 3);
    }

    // second row
    panelGapsLayout.constrain(labelGapAfter, 0, 2, comboGapResolutionBefore, 3);
    panelGapsLayout.constrain(labelGapAfter, 1, 1, null, 3);
    panelGapsLayout.constrain(spinAfter, 0, 2, comboGapResolutionBefore, 3);
    panelGapsLayout.constrain(spinAfter, 3, 1, null, 3);
    panelGapsLayout.constrain(
        labelGapAfterResolution, 0, 2, spinAfter, 3);
    panelGapsLayout.constrain(labelGapAfterResolution, 1, 1, null, 13);
    panelGapsLayout.constrain(comboGapResolutionAfter, 0, 2, spinAfter, 3);
    panelGapsLayout.constrain(comboGapResolutionAfter, 3, 1, null, 3);

    // third row
    if (paragraphDialog) {
      panelGapsLayout.constrain(labelGapMinPageTop, 0, 2, comboGapResolutionAfter, 3);
      panelGapsLayout.constrain(labelGapMinPageTop, 1, 1, null, 3);
      panelGapsLayout.constrain(spinMinPageTop, 0, 2, comboGapResolutionAfter, 3);
      panelGapsLayout.constrain(spinMinPageTop, 3, 1, null, 3);
    } else {
      // The page-top spinner still holds a value when hidden, so getTopLineDistance returns
      // whatever it was last set to.
      labelGapMinPageTop.setVisible(false);
      spinMinPageTop.setVisible(false);
    }
  }

  /**
   * Computes the height from the controls' real heights plus the titled border's own height, and
   * fixes the width at 100.
   */
  private void updatePreferredSize() {
    // The JPanel constructor can call setFont before this class's field initializers run, so
    // spinGapBefore may still be null here.
    if (spinGapBefore != null) {
      final int spinHeight = spinGapBefore.getPreferredSize().height;
      final int comboHeight = comboGapBeforeResolution.getPreferredSize().height;
      // Expects the border to be the TitledBorderWithMnemonics that localize installs.
      final TitledBorderWithMnemonics border = (TitledBorderWithMnemonics) getBorder();
      final int borderHeight = border.getMinimumSize(this).height + border.getBorderInsets(this).bottom;

      final int height;

      // Example: spinHeight 20, comboHeight 22 and borderHeight 30 give 60 + 44 + 18 + 30 = 152
      // here, and 20 + 44 + 12 + 30 = 106 in the other branch.
      if (mParagraphDialog) {
        height = 3 * spinHeight + 2 * comboHeight + (3 * 6) + borderHeight;
      } else {
        height = spinHeight + 2 * comboHeight + (2 * 6) + borderHeight;
      }
      setPreferredSize(new Dimension(100, height));
    }
  }

  @Override
  public void setFont(Font font) {
    super.setFont(font);
    // recalculate preferred size for the new font
    updatePreferredSize();
  }

  void localize(
    SwingLocalizator mLocalizator, boolean paragraphDialog, Border border) {
      // The same key suffixes are read under one of two prefixes, so both dialogs share this code
      // and differ only in their texts.
      String localizationPrefix = paragraphDialog ? "ParagraphDialog" : "PictureDialog";
      TitledBorderWithMnemonics titledBorder = new TitledBorderWithMnemonics(this, border, mLocalizator.getString(localizationPrefix + "GAP_CAPTION"));
      setBorder(titledBorder);
      mLocalizator.setupLabel(localizationPrefix + "GAP_BEFORE_CAPTION", labelGapBefore);
      // Points the label at the spinner editor's first child, replacing the link to the whole
      // spinner made in getSpinGapBefore.
      labelGapBefore.setLabelFor(spinGapBefore.getEditor().getComponent(0));
      mLocalizator.setupLabel(
          localizationPrefix + "GAP_BEFORE_RESOLUTION_CAPTION",
          labelGapBeforeResolution);
      labelGapBeforeResolution.setLabelFor(comboGapBeforeResolution);
      mLocalizator.setupLabel(localizationPrefix + "GAP_AFTER_CAPTION", labelGapAfter);
      labelGapAfter.setLabelFor(spinGapAfter.getEditor().getComponent(0));
      mLocalizator.setupLabel(
          localizationPrefix + "GAP_AFTER_RESOLUTION_CAPTION",
          labelGapAfterResolution);
      labelGapAfterResolution.setLabelFor(comboGapAfterResolution);
      // The items are added in a fixed order: index 0 is combine and index 1 is overwrite, which
      // setGapComboValue and getGapResolution rely on.
      String combine = mLocalizator.getString(
        localizationPrefix + "GAP_RESOLUTION_COMBINE_NAME");
      comboGapBeforeResolution.addItem(combine);
      comboGapAfterResolution.addItem(combine);
      String overwrite = mLocalizator.getString(
        localizationPrefix + "GAP_RESOLUTION_OVERWRITE_NAME");
      comboGapBeforeResolution.addItem(overwrite);
      comboGapAfterResolution.addItem(overwrite);
      mLocalizator.setupLabel(localizationPrefix + "GAP_MIN_PAGE_TOP",
        labelGapMinPageTop);
      labelGapMinPageTop.setLabelFor(spinGapMinPageTop.getEditor().getComponent(0));
    // Runs last, once the titled border exists, because its height is part of the result.
    updatePreferredSize();
  }

  /**
   * Constrains every input against the widest of the five labels so all of them start in one
   * column. It depends on the label widths, so it only gives the intended result after localize
   * has set the caption texts.
   */
  void computeConstraints() {
    final Component widestLabel = SwingUtil.widestComponent(
      new Component[] {
        labelGapBefore, labelGapAfter, labelGapBeforeResolution,
        labelGapAfterResolution, labelGapMinPageTop});
    panelGapsLayout.constrain(spinGapBefore, 1, 2, widestLabel, 10);
    panelGapsLayout.constrain(comboGapBeforeResolution, 1, 2, widestLabel, 10);
    panelGapsLayout.constrain(spinGapAfter, 1, 2, widestLabel, 10);
    panelGapsLayout.constrain(comboGapAfterResolution, 1, 2, widestLabel, 10);
    panelGapsLayout.constrain(spinGapMinPageTop, 1, 2, widestLabel, 10);
  }

  private EnhancedJSpinner getSpinGapBefore() {
    if (spinGapBefore == null) {
      spinGapBefore = new EnhancedJSpinner();
      setupUnitValueSpinner(
          spinGapBefore, 0, ZERO_MINUMUM, null, mUnitFormaterFactory);
          labelGapBefore.setLabelFor(spinGapBefore);
    }
    return spinGapBefore;
  }

  private EnhancedJSpinner getSpinGapAfter() {
    if (spinGapAfter == null) {
      spinGapAfter = new EnhancedJSpinner();
      setupUnitValueSpinner(
          spinGapAfter, 0, ZERO_MINUMUM, null, mUnitFormaterFactory);
          labelGapAfter.setLabelFor(spinGapAfter);
    }
    return spinGapAfter;
  }

  private JComboBox getComboGapBeforeResolution() {
    if (comboGapBeforeResolution == null) {
      comboGapBeforeResolution = new EnhancedJComboBox();
    }
    return comboGapBeforeResolution;
  }

  private JComboBox getComboGapAfterResolution() {
    if (comboGapAfterResolution == null) {
      comboGapAfterResolution = new EnhancedJComboBox();
    }
    return comboGapAfterResolution;
  }
  
  private EnhancedJSpinner getSpinGapMinPageTop() {
    if (spinGapMinPageTop == null) {
      spinGapMinPageTop = new EnhancedJSpinner();
      setupUnitValueSpinner(
          spinGapMinPageTop, 0, ZERO_MINUMUM, null, mUnitFormaterFactory);
          labelGapMinPageTop.setLabelFor(spinGapMinPageTop);
    }
    return spinGapMinPageTop;
  }

  /**
   * The model starts at initialValue centimetres, steps by 0.1 and is bounded by minimum and
   * maximum. mValidationCallback is passed on to it.
   */
  private void setupUnitValueSpinner(EnhancedJSpinner spinner,
      double initialValue, UnitValue minimum, UnitValue maximum, DefaultFormatterFactory factory) {
    SpinnerUnitValueModel leftSpinnerModel =
      new SpinnerUnitValueModel(
        new UnitValue(initialValue, UnitValue.CM),
        0.1, minimum, maximum, mValidationCallback);
      spinner.setModel(leftSpinnerModel);
      JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
      // The editor's text field gets its own UnitValueFormatter factory, so typed text is parsed
      // and shown as a unit value.
      editor.getTextField().setFormatterFactory(new DefaultFormatterFactory(new UnitValueFormatter()));
      editor.getTextField().setEditable(true);
  }

  /**
   * A null value means the resolution is unknown or mixed: the combo shows defaultValue but is
   * marked indeterminate, so getGapBeforeResolution returns null until the caller sets a real
   * value.
   */
  public void setGapBeforeResolution(
      SpaceResolution gapBeforeResolution, SpaceResolution defaultValue) {
    if (gapBeforeResolution == null) {
      setGapComboValue(comboGapBeforeResolution, defaultValue);
      comboGapBeforeResolution.setIndeterminate(true);
    } else {
      setGapComboValue(comboGapBeforeResolution, gapBeforeResolution);
    }
  }

  /**
   * COMBINE selects index 0, any other non-null value selects index 1, and null clears the
   * selection with index -1. The parameter name notwithstanding, it serves both combos.
   */
  private void setGapComboValue(JComboBox combo,
      SpaceResolution gapBeforeResolution) {
    if (gapBeforeResolution != null) {
      if (gapBeforeResolution.equals(SpaceResolution.COMBINE)) {
        combo.setSelectedIndex(0);
      } else {
        combo.setSelectedIndex(1);
      }
    } else {
      combo.setSelectedIndex(-1);
    }
  }

  /**
   * An indeterminate combo yields null whatever item it shows, so a mixed state passed to the
   * setter comes back unchanged.
   */
  public SpaceResolution getGapBeforeResolution() {
    if (comboGapBeforeResolution.isIndeterminate()) {
      return null;
    } else {
      int selGapBeforeResolution = comboGapBeforeResolution.getSelectedIndex();
      return getGapResolution(selGapBeforeResolution);
    }
  }

  /**
   * Same contract as setGapBeforeResolution, applied to the after combo.
   */
  public void setGapAfterResolution(
      SpaceResolution gapAfterResolution, SpaceResolution defaultValue) {
    if (gapAfterResolution == null) {
      setGapComboValue(comboGapAfterResolution, defaultValue);
      comboGapAfterResolution.setIndeterminate(true);
    } else {
      setGapComboValue(comboGapAfterResolution, gapAfterResolution);
    }
  }

  public SpaceResolution getGapAfterResolution() {
    if (comboGapAfterResolution.isIndeterminate()) {
      return null;
    } else {
      int selGapBeforeResolution = comboGapAfterResolution.getSelectedIndex();
      return getGapResolution(selGapBeforeResolution);
    }
  }

  /**
   * The reverse of setGapComboValue: -1 gives null, 0 gives COMBINE, and any higher index gives
   * OVERWRITE.
   */
  private SpaceResolution getGapResolution(int selGapResolution) {
    SpaceResolution gapResolution;
    if (selGapResolution > -1) {
      if (selGapResolution == 0) {
        gapResolution = SpaceResolution.COMBINE;
      } else {
        gapResolution = SpaceResolution.OVERWRITE;
      }
    } else {
      gapResolution = null;
    }
    return gapResolution;
  }

  /**
   * The value and its default are passed to SwingUtil together with the spinner; the getters read
   * it back as an Integer.
   */
  public void setSpaceBefore(Integer spaceBefore, Integer defaultValue) {
    SwingUtil.setSpinnerUnitValue(spinGapBefore, spaceBefore, defaultValue);
  }

  public Integer getSpaceBefore() {
    return SwingUtil.getSpinnerValue(spinGapBefore);
  }

  public void setSpaceAfter(Integer spaceAfter, Integer defaultValue) {
    SwingUtil.setSpinnerUnitValue(spinGapAfter, spaceAfter, defaultValue);
  }

  public Integer getSpaceAfter() {
    return SwingUtil.getSpinnerValue(spinGapAfter);
  }

  public void setTopLineDistance(Integer topLineDistance, Integer defaultValue) {
    SwingUtil.setSpinnerUnitValue(spinGapMinPageTop, topLineDistance, defaultValue);
  }

  public Integer getTopLineDistance() {
    return SwingUtil.getSpinnerValue(spinGapMinPageTop);
  }

  /**
   * Registers only the after-space spinner and its label under SPACE_AFTER, so they can be updated
   * together as one group.
   */
  void setupComponentUpdaters(HashMap<String, MultipleComponentStateUpdater> componentUpdaters) {
    componentUpdaters.put("SPACE_AFTER", new MultipleComponentStateUpdater(
        new JComponent[] {spinGapAfter, labelGapAfter}));
  }
}
