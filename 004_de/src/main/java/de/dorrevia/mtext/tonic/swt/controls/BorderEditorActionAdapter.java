/*
 * Provides a border and indent editor panel that several actions share, plus the adapter that
 * binds each action to it. BorderEditorWidgetFactory builds one BorderEditorComposite on its first
 * createWidget call and gives every later border, padding, margin or reset action to that same
 * instance, so several adapters drive one panel. Incoming action parameters pass through
 * applyParameter into the composite's setInitial methods, which load a BorderProperties model and
 * refresh the controls for the selected preset. User edits flow the other way: a control updates
 * the model for the current preset's borders, writes a new parameter on the matching action and
 * performs it while a CaretFocusContext is pushed.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerColor;
import de.dorrevia.mtext.swtcomponents.colorpicker.ColorPickerDialog;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.ui.common.BorderProperties;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Function;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Binds one action to the shared BorderEditorComposite and forwards enablement and parameter
 * changes to it; user input is handled by the composite, which performs the actions itself.
 */
public class BorderEditorActionAdapter extends AbstractWidgetActionAdapter {

    public BorderEditorActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor) {
        super(widgetFactory, action, resourceAccessor);
        // Pushes the action's current parameter into the widget right after construction, so the
        // panel shows the present state before any property change arrives.
        applyParameter(getAction().getParameter());
    }

    @Override
    protected void initUI() {
        super.initUI();
    }

    /**
     * Delegates to the composite's own setEnabled, which also records the flag that other
     * composite methods read.
     */
    @Override
    protected void applyEnabled(boolean enabled) {
        ((BorderEditorComposite)getWidget()).setEnabled(enabled);
    }

    @Override
    protected void applyParameter(Object newValue) {
        BorderEditorComposite widget = (BorderEditorComposite)getWidget();
        // A null parameter carries no state, so the panel falls back to the OUTER preset after all
        // toggle buttons are cleared.
        if (newValue == null) {
            widget.forcePreset(BorderProperties.Preset.OUTER);
            return;
        }
        // The action code picks which part of the shared panel the value belongs to;
        // RESET_BORDERS_AND_INDENTS matches no case, so its parameter is ignored here.
        ActionCode actionCode = (ActionCode) getAction().getActionCode();
        switch (actionCode) {
        case CHANGE_BORDER_SELECTION_PAR:
        case CHANGE_BORDER_SELECTION_CELL:
            // Border codes require a Map of border to line style and throw at once on anything
            // else, while the padding and margin branches cast to Indents and fail with
            // ClassCastException on a wrong type.
            if(newValue instanceof Map) {
                widget.setInitialLineStyles((Map<Border, LineStyle>) newValue);
            } else {
                throw new IllegalArgumentException("Expected property value for CHANGE_BORDER_SELECTION is Map<Border, LineStyle>, not " + newValue);
            }
            break;
        case CHANGE_PADDING:
        case CHANGE_PADDING_CELL:
            widget.setInitialPadding((Indents) newValue);
            break;
        case CHANGE_MARGIN:
        case CHANGE_MARGIN_CELL:
            widget.setInitialMargin((Indents) newValue);
            break;
        }
    }

    @Override
    public synchronized <T> void propertyChange(UIElement uiElement, UIElement.Property<T> property, T oldValue, T newValue) {
        // Only parameter changes are reapplied to the widget, and this happens before the base
        // class handles the change.
        if (property == Action.PARAMETER) {
            applyParameter(newValue);
        }
        super.propertyChange(uiElement, property, oldValue, newValue);
    }

    @Override
    protected void widgetDefaultSelected() {
        // A default selection, such as pressing Enter, is handled exactly like a plain selection.
        widgetSelected();
    }

    @Override
    <T extends Widget> Class<T> getWidgetClass() {
        // Every action using this adapter reports the composite class, whatever its action code.
        final Class<BorderEditorComposite> borderEditorCompositeClass = BorderEditorComposite.class;
        return (Class<T>)borderEditorCompositeClass;
    }

    /**
     * Creates the one panel shared by all actions that pass through this factory and assigns each
     * action to its role on that panel.
     */
    public static class BorderEditorWidgetFactory extends AbstractWidgetFactory {
        /**
         * The composite reads this value for its icon lookups only when it is built, so it must be
         * set before the first createWidget call; later changes do not reach the existing panel.
         */
        private Class mResourceAccessor = null;
        /**
         * Created lazily and then reused, so all actions land on one instance.
         */
        private BorderEditorComposite mBorderEditorComposite = null;
        private final I18N mI18n;

        BorderEditorWidgetFactory(Composite parent, I18N i18n) {
            super(parent);
            mI18n = i18n;
        }

        public Class getCurrResourceAccessor() {
            return mResourceAccessor;
        }

        public void setCurrResourceAccessor(Class resourceAccessor) {
            mResourceAccessor = resourceAccessor;
        }

        @Override
        public Widget createWidget(Action action, Composite parent) {
            // The parent and resource accessor of the first call decide where the panel lives;
            // later calls ignore their parent argument.
            if (mBorderEditorComposite == null) {
                mBorderEditorComposite = new BorderEditorComposite(parent, SWT.NONE, mResourceAccessor, mI18n);
            }
            ActionCode code = (ActionCode) action.getActionCode();
            // Each supported code wires the action into one slot, and a second action with the
            // same role replaces the earlier one; unsupported codes throw.
            switch (code) {
                case CHANGE_BORDER_SELECTION_PAR:
                case CHANGE_BORDER_SELECTION_CELL:
                    mBorderEditorComposite.setBorderAction(action);
                    break;
                case CHANGE_PADDING:
                case CHANGE_PADDING_CELL:
                    mBorderEditorComposite.setPaddingAction(action);
                    break;
                case CHANGE_MARGIN:
                case CHANGE_MARGIN_CELL:
                    mBorderEditorComposite.setMarginAction(action);
                    break;
                case RESET_BORDERS_AND_INDENTS:
                    mBorderEditorComposite.setResetAction(action);
                    break;
                default:
                    throw new UnsupportedOperationException("Action \"" + code + "\" is not supported");
            }
            return mBorderEditorComposite;
        }
    }

    /**
     * Panel with preset toggle buttons on the left and line type, color, width, margin and padding
     * controls on the right. It keeps a BorderProperties model for all borders; the chosen preset
     * decides which borders each edit touches and which common values the controls show.
     */
    public static class BorderEditorComposite extends Composite {
        /**
         * Lowest value the width, margin and padding spinners accept: zero points.
         */
        public static final UnitValue SPINNER_MIMINUM_VALUE = UnitValue.valueOf(0.0, UnitValue.Unit.PT);
        //Controls & resources
        public ResourceManager mResourceManager;
        /**
         * One toggle button per preset, kept in a TreeMap, so iteration follows the enum's
         * declaration order.
         */
        private final Map<BorderProperties.Preset, Button> mPresetButtons = new TreeMap<>();
        /**
         * Current preset; every edit is applied to mPreset.getBorders(), and the controls show the
         * common values of those borders.
         */
        private BorderProperties.Preset mPreset = BorderProperties.Preset.OUTER;
        private final BorderProperties mBorderProperties = new BorderProperties();
        private final Class mResourceAccessor;
        /**
         * Line types in the order they were added to the combo, so an index here is also the combo
         * index; LineType.NONE is added to the combo only and is absent from this list.
         */
        private final List<LineType> mLineTypeOptions = new ArrayList<>();
        private final Label mLineTypeLabel;
        private final Label mLineWidthLabel;
        private final Label mLineColorLabel;
        private final Label mMarginLabel;
        private final Label mPaddingLabel;
        private final IconTextCombo mLineTypeCombo;
        private final UnitValueSpinner mLineWidthSpinner;
        private final Text mLineColorText;
        private Color mLineColorTextBackground;
        private Color mLineColorTextForeground;
        /**
         * Last color shown in the color field, used as the picker dialog's starting color; set to
         * null when updateColorLabel receives null.
         */
        private de.dorrevia.mtext.tonic.dom.style.proptypes.Color mLineColor;
        private final UnitValueSpinner mMarginSpinner;
        private final UnitValueSpinner mPaddingSpinner;
        private Action mBorderAction;
        private Action mPaddingAction;
        private Action mMarginAction;
        private Action mResetAction;
        private final Button mColorPickerButton;
        private final Link mResetSelectionStyle;
        /**
         * Set by setEnabled and read by setInitialLineStyles and handlePresetButtonClick to decide
         * which controls may be enabled and whether a preset is shown pressed.
         */
        public boolean mIsWidgetEnabled;
        private final I18N mI18n;

        public BorderEditorComposite(Composite parent, int style, Class resourceAccessor, I18N i18n) {
            super(parent, style);
            mI18n = i18n;
            // Colors for the color field are allocated through this manager, which ties them to
            // the parent widget's lifetime so they need not be disposed one by one.
            mResourceManager = new LocalResourceManager(JFaceResources.getResources(), parent);
            mResourceAccessor = resourceAccessor;
            // Two columns: presets and the reset link on the left, labeled controls on the right.
            final GridLayout gridLayout = GridLayoutFactory.fillDefaults().numColumns(2).spacing(5, 0).create();
            this.setLayout(gridLayout);

            // Left half column
            Composite leftColumnComposite = new Composite(this, SWT.NONE);
            final GridLayout leftColumnLayout = GridLayoutFactory.fillDefaults().create();
            leftColumnComposite.setLayout(leftColumnLayout);
            final GridData leftColumnLayoutData = GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).create();
            leftColumnComposite.setLayoutData(leftColumnLayoutData);
            Composite presetButtonsComposite = new Composite(leftColumnComposite, SWT.NONE);
            final GridData presetButtonsCompositeLayoutData = GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).create();
            presetButtonsComposite.setLayoutData(presetButtonsCompositeLayoutData);
            // Three equal-width columns without spacing lay the preset buttons out as a grid of
            // three per row.
            final GridLayout presetButtonsCompositeLayout = GridLayoutFactory.fillDefaults().numColumns(3).spacing(0, 0).equalWidth(true).create();
            presetButtonsComposite.setLayout(presetButtonsCompositeLayout);
            for (final BorderProperties.Preset preset : BorderProperties.Preset.values()) {
                final Button button = new Button(presetButtonsComposite, SWT.TOGGLE);
                // Preset buttons start disabled; setInitialLineStyles enables them once it knows
                // which borders the model holds.
                button.setEnabled(false);
                button.setImage(getPresetIcon(preset));
                // Tooltips come from keys such as BorderEditor.PRESET.OUTER.TITLE; without a
                // translation the button gets no tooltip.
                String tooltip = mI18n.getString("BorderEditor.PRESET." + preset.name() + ".TITLE");
                if (tooltip != null) {
                    button.setToolTipText(tooltip);
                }
                mPresetButtons.put(preset, button);
                button.addListener(SWT.Selection, e -> handlePresetButtonClick(preset));
            }
            mResetSelectionStyle = new Link(leftColumnComposite, SWT.NONE);
            GridData gdResetSelectionStyle = GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).create();
            mResetSelectionStyle.setLayoutData(gdResetSelectionStyle);
            // Reads mBorderAction's code at click time, so the border action must be set before
            // the link can be used; that code tells the reset action which selection context to
            // reset.
            mResetSelectionStyle.addListener(SWT.Selection, e -> handleSelectionStyleReset(mResetAction, mBorderAction.getActionCode()));

            // Right half column
            Composite rightColumnComposite = new Composite(this, SWT.NONE);
            rightColumnComposite.setLayoutData(GridDataFactory.fillDefaults()
                    .grab(true, false)
                    .align(SWT.RIGHT, SWT.TOP)
                    .create());
            rightColumnComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(2, 2).numColumns(2).create());

            final GridDataFactory controlsGridDataFactory = GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER);
            mLineTypeLabel = new Label(rightColumnComposite, SWT.NONE);
            mLineTypeCombo = new IconTextCombo(rightColumnComposite, SWT.BORDER | SWT.READ_ONLY, false, true);
            mLineTypeCombo.setLayoutData(controlsGridDataFactory.create());
            // Six line types get an icon and an entry in mLineTypeOptions; NONE is appended last
            // with no image.
            initiliazeLineType(LineType.SOLID);
            initiliazeLineType(LineType.DOTTED);
            initiliazeLineType(LineType.DASHED);
            initiliazeLineType(LineType.DOUBLE);
            initiliazeLineType(LineType.TRIPLE);
            initiliazeLineType(LineType.FOUR);
            mLineTypeCombo.add(getLineTypeName(LineType.NONE), null, LineType.NONE);
            // On DefaultSelection the chosen line type is applied to all borders of the current
            // preset, and the whole border map for that preset is sent through the border action.
            mLineTypeCombo.addListener(SWT.DefaultSelection, e -> {
                final LineType lineType = (LineType) mLineTypeCombo.getData(mLineTypeCombo.getSelectionIndex());
                mBorderProperties.setLineType(mPreset.getBorders(), lineType);
                handleBorderPropertyChange(mBorderAction, mBorderProperties, mPreset);
            });
            mLineColorLabel = new Label(rightColumnComposite, SWT.NONE);
            // Color picker
            Composite colorPickerComposite = new Composite(rightColumnComposite, SWT.NONE);
            colorPickerComposite.setLayoutData(controlsGridDataFactory.create());
            colorPickerComposite.setLayout(GridLayoutFactory.fillDefaults().spacing(1, 1).numColumns(2).create());
            mLineColorText = new Text(colorPickerComposite, SWT.BORDER);
            // The color field only displays the current color; it changes only through the picker
            // button.
            mLineColorText.setEnabled(false);
            mLineColorText.setEditable(false);
            mLineColorText.setLayoutData(GridDataFactory.swtDefaults().grab(true, true).indent(0, 1).align(SWT.FILL, SWT.CENTER).create());
            mColorPickerButton = new Button(colorPickerComposite, SWT.PUSH);
            mColorPickerButton.setEnabled(false);
            GridData gdColorPickerButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gdColorPickerButton.heightHint = 28;
            mColorPickerButton.setLayoutData(gdColorPickerButton);
            mColorPickerButton.setText(mI18n.getString("BorderEditor.BORDER_COLOR_BUTTON.NAME"));
            mColorPickerButton.addListener(SWT.Selection, e -> {
                // Show color picker
                ColorPickerColor lastPicked = null;
                // Seeds the dialog with the last shown color and keeps its RGB or CMYK model.
                if (mLineColor != null) {
                    lastPicked = mLineColor.isRGB() ?
                            new ColorPickerColor(mLineColor.getR(), mLineColor.getG(), mLineColor.getB()) :
                            new ColorPickerColor(mLineColor.getC(), mLineColor.getM(), mLineColor.getY(), mLineColor.getK());
                }
                // Colors listed in the border action's VALUES property become the dialog's
                // palette; when the property is absent, null is passed.
                List<Object> colorsFromXML = mBorderAction.getProperty(Action.VALUES);
                ColorPickerDialog colorDialog = new ColorPickerDialog(rightColumnComposite.getShell(), lastPicked, colorsFromXML == null ? null : convertToColorPickerColors(colorsFromXML), false, false);
                colorDialog.setText(mI18n.getString("BorderEditor.BORDER_COLOR_PICKER.TITLE"));
                colorDialog.open();
                ColorPickerColor result = colorDialog.getColor();
                // With a null result nothing changes; otherwise the color keeps the model it was
                // returned in, is stored for the preset's borders, shown in the field and sent.
                if (result != null) {
                    de.dorrevia.mtext.tonic.dom.style.proptypes.Color tonicColor;
                    tonicColor = (result.getReturnType() == ColorPickerColor.ReturnType.CMYK) ? BorderEditorComposite.cymkToTonicColor(result) : rgbToTonicColor(result);
                    mBorderProperties.setLineColor(mPreset.getBorders(), tonicColor);
                    updateColorLabel(tonicColor);
                    handleBorderPropertyChange(mBorderAction, mBorderProperties, mPreset);
                }
            });

            mLineWidthLabel = new Label(rightColumnComposite, SWT.NONE);
            mLineWidthSpinner = new UnitValueSpinner(rightColumnComposite, SWT.BORDER, false, false, true);
            mLineWidthSpinner.setEnabled(false);
            mLineWidthSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
            mLineWidthSpinner.setLayoutData(controlsGridDataFactory.create());
            final Listener lineWidthSpinnerSelectionListener = event -> {
                final UnitValue selection = mLineWidthSpinner.getSelection();
                final Enum selectionType = mLineWidthSpinner.getSelectionType();
                // NO_VALUE leaves the model untouched, and a width equal to the stored one is not
                // sent, so the action is not performed again on every focus loss.
                if (!selectionType.equals(UnitValueSpinner.SelectionType.NO_VALUE)) {
                    boolean borderChanged = mBorderProperties.setLineWidth(mPreset.getBorders(), selection);
                    if (borderChanged) {
                        handleBorderPropertyChange(mBorderAction, mBorderProperties, mPreset);
                    }
                }
            };
            mLineWidthSpinner.addListener(SWT.Selection, lineWidthSpinnerSelectionListener);
            // Focus loss reuses the selection listener after handleInputChange, so the width is
            // applied both on selection and when the field is left.
            mLineWidthSpinner.addListener(SWT.FocusOut, event -> {
                // handleInputChange() has to be called before lineWidthSpinnerSelectionListener!
                mLineWidthSpinner.handleInputChange(false);
                lineWidthSpinnerSelectionListener.handleEvent(event);
            });

            mMarginLabel = new Label(rightColumnComposite, SWT.NONE);
            mMarginSpinner = new UnitValueSpinner(rightColumnComposite, SWT.BORDER, false, false, true);
            mMarginSpinner.setEnabled(false);
            mMarginSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
            mMarginSpinner.setLayoutData(controlsGridDataFactory.create());
            final Listener marginSpinnerSelectionListener = event -> {
                // Acts only on Selection and DefaultSelection events; any other event type passes
                // through the switch without effect. The margin is stored for the preset's borders
                // and is sent only when the model reports a change.
                switch (event.type) {
                    case SWT.Selection:
                    case SWT.DefaultSelection:
                        boolean marginsChanged = mBorderProperties.setMargin(mPreset.getBorders(), mMarginSpinner.getSelection());
                        if (marginsChanged) {
                            // The spinner value is sent as one indent together with the preset,
                            // and BorderProperties.createModifiedIndents builds the action
                            // parameter from them.
                            handleIndentPropertyChange(mMarginAction, mMarginSpinner.getSelection(), mPreset);
                        }
                        break;
                }
            };
            mMarginSpinner.addListener(SWT.FocusOut, marginSpinnerSelectionListener);
            mMarginSpinner.addListener(SWT.Selection, event -> {
                // handleInputChange() has to be called before marginSpinnerSelectionListener!
                mMarginSpinner.handleInputChange(false);
                marginSpinnerSelectionListener.handleEvent(event);
            });

            mPaddingLabel = new Label(rightColumnComposite, SWT.NONE);
            mPaddingSpinner = new UnitValueSpinner(rightColumnComposite, SWT.BORDER, false, false, true);
            mPaddingSpinner.setEnabled(false);
            mPaddingSpinner.setMinimum(SPINNER_MIMINUM_VALUE);
            mPaddingSpinner.setLayoutData(controlsGridDataFactory.create());
            // Same flow as the margin listener, but it writes paddings and sends them through the
            // padding action.
            final Listener paddingSpinnerSelectionListener = event -> {
                switch (event.type) {
                    case SWT.Selection:
                    case SWT.DefaultSelection:
                        boolean paddingsChanged = mBorderProperties.setPadding(mPreset.getBorders(), mPaddingSpinner.getSelection());
                        if (paddingsChanged) {
                            handleIndentPropertyChange(mPaddingAction, mPaddingSpinner.getSelection(), mPreset);
                        }
                        break;
                }
            };
            mPaddingSpinner.addListener(SWT.Selection, paddingSpinnerSelectionListener);
            // As with line width, handleInputChange runs before the shared listener, so leaving
            // the field applies the padding as a selection would.
            mPaddingSpinner.addListener(SWT.FocusOut, event -> {
                // handleInputChange() has to be called before paddingSpinnerSelectionListener!
                mPaddingSpinner.handleInputChange(false);
                paddingSpinnerSelectionListener.handleEvent(event);
            });
        }

        /**
         * Builds a fully opaque color, alpha 255, from the dialog's RGB triple.
         */
        private static de.dorrevia.mtext.tonic.dom.style.proptypes.Color rgbToTonicColor(ColorPickerColor result) {
            return de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromRGBA(
                    result.getRgb()[0],
                    result.getRgb()[1],
                    result.getRgb()[2],
                    255);
        }

        /**
         * Builds a color from the dialog's four CMYK float components, with alpha given as 1f.
         */
        private static de.dorrevia.mtext.tonic.dom.style.proptypes.Color cymkToTonicColor(ColorPickerColor result) {
            return de.dorrevia.mtext.tonic.dom.style.proptypes.Color.fromCMYKFloat(
                    result.getCmyk()[0],
                    result.getCmyk()[1],
                    result.getCmyk()[2],
                    result.getCmyk()[3],
                    1f);
        }

        /**
         * Each entry must be a UIPropertyValue holding a tonic Color, or a ClassCastException
         * stops the conversion; each color keeps its RGB or CMYK model and takes the property name
         * as its label.
         */
        private static ColorPickerColor[] convertToColorPickerColors(List<Object> colorsFromXML) {
            return colorsFromXML.stream()
                    .map(value -> {
                        final UIPropertyValue propertyValue = (UIPropertyValue) value;
                        final de.dorrevia.mtext.tonic.dom.style.proptypes.Color color = (de.dorrevia.mtext.tonic.dom.style.proptypes.Color) propertyValue.getPropertyValue();
                        ColorPickerColor result = color.isRGB() ?
                                new ColorPickerColor(color.getR(), color.getG(), color.getB()) :
                                new ColorPickerColor(color.getC(), color.getM(), color.getY(), color.getK());
                        result.setName(propertyValue.getPropertyName());
                        return result;
                    })
                    .toArray(ColorPickerColor[]::new);
        }

        /**
         * Looks up Property.BORDER_LINE_TYPE.<name>.TITLE and falls back to the bare enum name,
         * such as DASHED, when no translation exists.
         */
        private String getLineTypeName(LineType lineType) {
            final String translation = mI18n.getString("Property.BORDER_LINE_TYPE." + lineType.name() + ".TITLE");
            return translation == null ? lineType.name() : translation;
        }

        /**
         * Adds to the combo and to mLineTypeOptions together, which keeps their indices aligned.
         */
        private void initiliazeLineType(LineType lineType) {
            mLineTypeCombo.add(getLineTypeName(lineType), getLineTypeImage(lineType), lineType);
            mLineTypeOptions.add(lineType);
        }

        /**
         * The border action's title holds three labels separated by '|', in the order line type,
         * color, width, such as "Type|Color|Width"; with fewer than three tokens, nextToken throws
         * NoSuchElementException.
         */
        public void setBorderAction(Action action) {
            mBorderAction = action;
            String title = mBorderAction.getProperty(Action.TITLE);
            StringTokenizer tokenizer = new StringTokenizer(title, "|");
            mLineTypeLabel.setText(tokenizer.nextToken());
            mLineColorLabel.setText(tokenizer.nextToken());
            mLineWidthLabel.setText(tokenizer.nextToken());
        }

        /**
         * Enables the padding spinner as soon as a padding action exists, whatever
         * mIsWidgetEnabled holds.
         */
        public void setPaddingAction(Action action) {
            mPaddingSpinner.setEnabled(true);
            mPaddingAction = action;
            mPaddingLabel.setText(mPaddingAction.getProperty(Action.TITLE));
        }

        /**
         * The title is wrapped in an anchor because an SWT Link shows as clickable, and reports
         * selection, only for text inside <a> tags.
         */
        public void setResetAction(Action action) {
            mResetAction = action;
            mResetSelectionStyle.setText("<a>" + mResetAction.getProperty(Action.TITLE) + "</a>");
        }

        /**
         * Like setPaddingAction, this enables its spinner when the action is assigned, whatever
         * the panel's enabled flag holds.
         */
        public void setMarginAction(Action action) {
            mMarginSpinner.setEnabled(true);
            mMarginAction = action;
            mMarginLabel.setText(mMarginAction.getProperty(Action.TITLE));
        }

        /**
         * Assigns initial values to selected line styles and selects appropriate values in widgets
         *
         * @param borderModel line styles
         */
        public void setInitialLineStyles(Map<Border, LineStyle> borderModel) {
            // mPt widths are converted to Pt where convertMptToPt allows, and the entry is
            // replaced in the passed map itself, so the caller's map changes too.
            borderModel.forEach((border, lineStyle) -> {
                if (lineStyle != null && lineStyle.getWidth() != null) {
                    UnitValue commonUnitValue = lineStyle.getWidth();
                    if (commonUnitValue.getUnit().equals(UnitValue.Unit.MPT)) {
                        commonUnitValue = convertMptToPt(commonUnitValue);
                        borderModel.put(border, new LineStyle(commonUnitValue, lineStyle.getStyle(), lineStyle.getColor()));
                    }
                }
            });
            mBorderProperties.setInitialLineStyles(borderModel);
            // Enable widgets
            if (mIsWidgetEnabled) {
                mLineColorText.setEnabled(true);
                mLineWidthSpinner.setEnabled(true);
                mColorPickerButton.setEnabled(true);
            }
            //Check if Buttons are valid for preset
            final Set<Border> borders = borderModel.keySet();
            // A preset button is usable when the panel is enabled and the model's borders either
            // pass bordersAreValidForPresetAll or include every border of that preset.
            mPresetButtons.forEach((preset, button) -> {
                final boolean enable = mIsWidgetEnabled && (
                        BorderProperties.bordersAreValidForPresetAll(preset, borders)
                                || borderModel.keySet().containsAll(Arrays.asList(preset.getBorders())));
                button.setEnabled(enable);
            });
            // Select preset button
            handlePresetButtonClick(mPreset);
            // Lays out all descendants again, since label and text contents may have changed size.
            this.layout(true, true);
        }

        public void setInitialMargin(Indents margin) {
            // Each side is converted from mPt to Pt where possible before storing, then the
            // controls are refreshed for the current preset.
            mBorderProperties.setInitialMargins(transformIndents(margin, this::convertMptToPt));
            handlePresetButtonClick(mPreset);
        }

        public void setInitialPadding(Indents padding) {
            mBorderProperties.setInitialPaddings(transformIndents(padding, this::convertMptToPt));
            handlePresetButtonClick(mPreset);
        }

        /**
         * Applies f to each side and rebuilds the Indents in left, top, right, bottom order.
         */
        public Indents transformIndents(Indents indents, Function<UnitValue, UnitValue> f) {
            return new Indents(f.apply(indents.getLeft()), f.apply(indents.getTop()), f.apply(indents.getRight()), f.apply(indents.getBottom()));
        }

        /**
         * Workaround: Convert mPt to Pt (Pt has one decimal places, while mPt 0, e.g. if (1.05 Pt) -> (1050 mPt) -> (1.05 Pt) = (1.1 Pt) ).
         * Only converts values of at least 1000 mPt that can be displayed exactly with one decimal place.
         *
         * @param commonUnitValue UnitValue
         */
        public UnitValue convertMptToPt(UnitValue commonUnitValue) {
            // A null or non-mPt value is returned unchanged. For 1500 mPt the Pt value 1.5 maps
            // back to 1500 mPt, so 1.5 Pt is returned; 800 mPt stays in mPt because it is below
            // 1000, as does any value whose Pt form maps back to a different mPt count.
            if (commonUnitValue != null && commonUnitValue.getUnit().equals(UnitValue.Unit.MPT)) {
                UnitValue temp = UnitValue.valueOf(commonUnitValue.getValue(UnitValue.Unit.PT), UnitValue.Unit.PT);
                if (commonUnitValue.getMpt() >= 1000 && temp.getMpt() == commonUnitValue.getMpt()) {
                    commonUnitValue = temp;
                }
            }
            return commonUnitValue;
        }

        private static void selectCommonUnitValueInSpinner(UnitValue commonUnitValue, UnitValueSpinner spinner) {
            spinner.setSelection(commonUnitValue);
        }

        public void forcePreset(BorderProperties.Preset forcedPreset) {
            // All toggles are cleared first because handlePresetButtonClick only unpresses the
            // button of the preset that was current before.
            mPresetButtons.forEach((preset, button) -> button.setSelection(false));
            handlePresetButtonClick(forcedPreset);
        }

        /**
         * Makes the given preset current and refreshes the controls from the model. The old button
         * is unpressed and the new one is pressed only while the panel is enabled; SWT toggle
         * buttons flip themselves on click, so this also sets the pressed state right after a
         * click.
         */
        private void handlePresetButtonClick(BorderProperties.Preset borderPreset) {
            // Disable currently selected Button
            mPresetButtons.get(mPreset).setSelection(false);
            // Enable newly selected button
            mPresetButtons.get(borderPreset).setSelection(mIsWidgetEnabled);
            // Update preset
            mPreset = borderPreset;
            Border[] possibleBordersToCheck = mPreset.getBorders();
            // Select common line type and color for preset
            final LineType lineType = mBorderProperties.getCommonLineType(possibleBordersToCheck);
            // Shows the common line type if it is one of the six listed types; any other value
            // selects index -1, which leaves the combo without a selection.
            mLineTypeCombo.select(mLineTypeOptions.contains(lineType) ? mLineTypeOptions.indexOf(lineType) : -1);
            updateColorLabel(mBorderProperties.getCommonLineColor(possibleBordersToCheck));
            // Select line width and indents in spinners for preset
            selectCommonUnitValueInSpinner(mBorderProperties.getCommonLineWidth(possibleBordersToCheck), mLineWidthSpinner);
            selectCommonUnitValueInSpinner(mBorderProperties.getCommonMargin(possibleBordersToCheck), mMarginSpinner);
            selectCommonUnitValueInSpinner(mBorderProperties.getCommonPadding(possibleBordersToCheck), mPaddingSpinner);
        }

        private Image getLineTypeImage(LineType lineType) {
            // Keys follow the pattern editor_<type>_line.png, so DOTTED gives
            // editor_dotted_line.png.
            final String key = "editor_" + lineType.name().toLowerCase() + "_line.png";
            return IconManager.getInstance().getImage(mResourceAccessor, key);
        }

        /*
         * Returns image for preset
         */
        private Image getPresetIcon(BorderProperties.Preset preset) {
            // Keys follow the pattern editor_<preset>_border.png, so OUTER gives
            // editor_outer_border.png.
            final String key = "editor_" + preset.name().toLowerCase() + "_border.png";
            return IconManager.getInstance().getImage(mResourceAccessor, key);
        }

        /**
         * Without a reset action the link does nothing; the parameter passed is the border
         * action's code, naming the CHANGE_BORDER_SELECTION_PAR or CHANGE_BORDER_SELECTION_CELL
         * context.
         */
        private static void handleSelectionStyleReset(Action action, Enum contextActionCode) {
            if (action == null) {
                return;
            }
            // Set property on action
            action.setProperty(Action.PARAMETER, contextActionCode);
            actionPerform(action);
        }

        /**
         * Sends the model's line styles for the preset's borders as an enum map; nothing happens
         * before setBorderAction has run.
         */
        private static void handleBorderPropertyChange(Action action, BorderProperties borderProperties, BorderProperties.Preset preset) {
            if (action == null) {
                return;
            }
            action.setProperty(Action.PARAMETER, borderProperties.createEnumMap(preset));
            actionPerform(action);
        }

        /**
         * Does nothing when the padding or margin action has not been assigned.
         */
        private static void handleIndentPropertyChange(Action action, UnitValue indent, BorderProperties.Preset preset) {
            if (action == null) {
                return;
            }
            action.setProperty(Action.PARAMETER, BorderProperties.createModifiedIndents(indent, preset));
            actionPerform(action);
        }

        /**
         * Pushes CaretFocusContext for the duration of perform and pops it in finally, so the
         * registry stays balanced even if perform throws.
         */
        private static void actionPerform(Action action) {
            ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
            try {
                action.perform();
            } finally {
                ContextRegistry.getInstance().pop(CaretFocusContext.class);
            }
        }

        /**
         * The background shows the color itself and the text its inverse, so RGB(200,30,0) gets
         * text color (55,225,255); the text reads RGB(r,g,b) or CMYK(c,m,y,k) according to the
         * color's model.
         */
        private void updateColorLabel(de.dorrevia.mtext.tonic.dom.style.proptypes.Color color) {
            if (color != null) {
                mLineColor = color;
                RGB descriptor = new RGB(color.getR(), color.getG(), color.getB());
                mLineColorTextBackground = mResourceManager.createColor(descriptor);
                mLineColorTextForeground = mResourceManager.createColor(new RGB(255 - descriptor.red, 255 - descriptor.green, 255 - descriptor.blue));
                StringBuilder  builder = new StringBuilder();
                if (color.isRGB()) {
                    builder.append("RGB(");
                    builder.append(color.getR());
                    builder.append(",");
                    builder.append(color.getG());
                    builder.append(",");
                    builder.append(color.getB());
                    builder.append(")");
                } else {
                    builder.append("CMYK(");
                    builder.append(color.getC());
                    builder.append(",");
                    builder.append(color.getM());
                    builder.append(",");
                    builder.append(color.getY());
                    builder.append(",");
                    builder.append(color.getK());
                    builder.append(")");
                }
                mLineColorText.setText(builder.toString());
            } else {
                // With no color, the field is cleared, its background is reset to the default
                // through null and the text is drawn black.
                mLineColor = null;
                mLineColorTextBackground = null;
                mLineColorTextForeground = mLineColorText.getDisplay().getSystemColor(SWT.COLOR_BLACK);
                mLineColorText.setText("");
            }
            // Colors are applied later on the UI thread and read from the fields at that point, so
            // the most recent call wins; the disposal check covers the widget being closed in
            // between.
            mLineColorText.getDisplay().asyncExec(() -> {
                if (!mLineColorText.isDisposed()) {
                    mLineColorText.setBackground(mLineColorTextBackground);
                    mLineColorText.setForeground(mLineColorTextForeground);
                }
            });
        }


        /**
         * Records the flag and switches the value controls; the preset buttons are not touched
         * here, because setInitialLineStyles sets their enabled state.
         */
        @Override
        public void setEnabled(boolean enabled) {
            mIsWidgetEnabled = enabled;
            // Line type choser
            mLineTypeCombo.setEnabled(enabled);
            // Line width
            mLineWidthSpinner.setEnabled(enabled);
            // Line color
            mLineColorText.setEnabled(enabled);
            // Margins
            mMarginSpinner.setEnabled(enabled);
            // Paddings
            mPaddingSpinner.setEnabled(enabled);
            // Line color button
            mColorPickerButton.setEnabled(enabled);
        }
    }

}
