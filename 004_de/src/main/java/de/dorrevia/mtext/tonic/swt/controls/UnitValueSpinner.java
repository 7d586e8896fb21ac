/*
 * Provides a spinner for a number with a unit, built from a Text field and two stacked arrow
 * buttons inside one Composite. Typed text goes from the modify listener or Return key into
 * handleInputChange, which parses it, rejects values outside the minimum and maximum, and commits
 * accepted values through setSelection. setSelection resolves the selection type, switches unit,
 * step and format, clamps mValue and redisplays it. Buttons, the mouse wheel and arrow keys step
 * mValue with clamping instead. The mTextChangeInProgress flag keeps text writes from re-entering
 * the parsing path, and handleSpinnerResize lays out the children from the longest possible
 * formatted text.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.swt.SWTUIComponents;

import java.text.ParseException;
import java.util.regex.Pattern;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class UnitValueSpinner extends Composite {

	/**
	 * Fallback number for sizing the text box when no maximum is set; it is formatted in the
	 * current unit, so the width fits at least a two-digit value.
	 */
	private static final double DEFAULT_LONGEST_TEXT = 10.0;
	
	private final Text mText;
	
	private Button mArrowUp;

	private Button mArrowDown;

	private static final int ARROW_WIDTH = 18;
	
	/**
	 * Width reserved at the right for the arrow column, used both by computeSize and by the child
	 * layout in handleSpinnerResize.
	 */
	private int mArrowButtonWidth = ARROW_WIDTH;
	
	private static final String BUTTON_DATA_IMAGE = "image"; 

	protected double mValue;

	/**
	 * The unit that mValue is held in. Range checks, steps and formatting all convert bounds into
	 * this unit first.
	 */
	protected Unit mUnit = DocumentEditorUI.SPINNER_DEFAULT_UNIT;

	private UnitValue mMiniumUnitValue;

	private UnitValue mMaximumUnitValue;

	protected UnitValue mStep;
	
	private UnitValue mDefaultAutoValue;

	private SpinnerUnits mAllowedUnits;

	private final boolean mNullAllowed;
	
	/**
	 * When set, getSelection reports a value of exactly zero as null.
	 */
	private boolean mContertZeroToNull;

	private final String mSystemDecimalSeparator = UnitValueActionAdapter.DECIMAL_SEPARATOR;

	private String mFormatPattern;

	/**
	 * Holds a SelectionType constant (VALUE, NO_VALUE or NULL). It stays null until the first
	 * setSelection, and displayCurrentValue then leaves the text untouched.
	 */
	protected Enum mSelectionType;
	
	private boolean mTrackFocusOut;
	
	/**
	 * Set while code writes to the text field, so the modify listener does not parse that write
	 * back as user input, and so setSelection does not overwrite text the user is typing.
	 */
	protected boolean mTextChangeInProgress;
	
	private boolean mInCellEditor;

	private InvalidValueListener mInvalidListener;

	protected String getFormatPattern() {
		// Builds a format with the unit's decimal count. For two decimals the pattern is "%.2f%s",
		// so formatUnitValue(12.5, RELATIVE) gives 12.50 followed by "%". The decimal mark follows
		// the default locale of String.format.
		return "%." + Integer.toString(DocumentEditorUI.getSpinnerDecimals(mUnit)) + "f%s";
	}
	
	public UnitValueSpinner(Composite parent, int style, boolean unitAndRelativeAllowed, boolean nullAllowed, boolean trackFocusOut) {
		this(parent, style, unitAndRelativeAllowed, nullAllowed, trackFocusOut, false);
	}

	public UnitValueSpinner(Composite parent, int style, boolean unitAndRelativeAllowed, boolean nullAllowed, boolean trackFocusOut, boolean inCellEditor) {
		super(parent, SWT.NONE);
		
		mTrackFocusOut = trackFocusOut;
		mFormatPattern = getFormatPattern();

		mText = new Text(this, SWT.SINGLE | style);
		
		mInCellEditor = inCellEditor;
		
		// An explicit inCellEditor flag wins. Otherwise the parent type decides.
		if (!mInCellEditor)
		{
			// A spinner placed directly in a table or tree is always treated as a cell editor
			mInCellEditor = (parent instanceof Table) || (parent instanceof Tree);
		}
		
		if (mInCellEditor)
		{
			// Cell editors use flat image buttons that cannot take focus, so the editor keeps
			// focus in the text field. They are 4 pixels wider than the arrow image.
			mArrowUp = createButton("icons/up-spinner.png");
			mArrowDown = createButton("icons/down-spinner.png");
			
			Image upArrowImage = (Image) mArrowUp.getData(BUTTON_DATA_IMAGE);
			mArrowButtonWidth = upArrowImage.getBounds().width + 4;
		}
		else
		{
			mArrowButtonWidth = ARROW_WIDTH;
			
			mArrowUp = new Button(this, SWT.ARROW | SWT.UP);
			mArrowDown = new Button(this, SWT.ARROW | SWT.DOWN);
		}
		
		mText.setFont(this.getFont());

		// mAllowedUnits starts as BOTH or ABSOLUTE. setUnitValueType may later narrow ABSOLUTE to
		// RELATIVE.
		mAllowedUnits = unitAndRelativeAllowed ? SpinnerUnits.BOTH : SpinnerUnits.ABSOLUTE;
		mNullAllowed = nullAllowed;

		initListeners();
	}

	private Button createButton(String imageFilename) {
		// The image belongs to the button. It is freed by the dispose listener, and the paint
		// listener fills the whole damaged area with the widget background and draws the image
		// centred in the button.
		Button button = new Button(this, SWT.FLAT | SWT.NO_FOCUS);
		
		ImageDescriptor upImageDescriptor = SWTUIComponents.getImageDescriptor(imageFilename);
		Image buttonImage = upImageDescriptor.createImage();
		button.setData(BUTTON_DATA_IMAGE, buttonImage);
		
		button.addDisposeListener((e) -> buttonImage.dispose());
		
		button.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				Rectangle imageBounds = buttonImage.getBounds();
				e.gc.setBackground(e.display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
				e.gc.drawImage(buttonImage, (e.width - imageBounds.width) / 2,
						(e.height - imageBounds.height) / 2);
			}
		});		
		
		return button;
	}

	public void setInvalidValueListener(InvalidValueListener listener) {
		mInvalidListener = listener;
	}

	private void initListeners() {
		mArrowUp.addListener(SWT.Selection, (event) -> handleUpSelection());
		mArrowDown.addListener(SWT.Selection, (event) -> handleDownSelection());
		mText.addListener(SWT.Traverse, this::handleTraverse);
		if (mTrackFocusOut){
			// Re-emits the text field's focus loss as a FocusOut event on the spinner itself, so
			// owners listen on the spinner, not on its child.
			mText.addListener(SWT.FocusOut, (event) ->{
				notifyListeners(SWT.FocusOut, event);
			});
		}
		
		// Passes updateTextField false, so a half-typed invalid entry is never replaced while the
		// user types. Only accepted values are committed, and they fire a Selection event.
		mText.addModifyListener((event) -> {
			if (!mTextChangeInProgress) {
				try {
					mTextChangeInProgress = true;
					
					handleInputChange(true, false);
				}
				finally {
					mTextChangeInProgress = false;
				}
			}
		});
		
		this.addListener(SWT.Resize, (event) -> handleSpinnerResize());
		
		// Clearing doit stops the default wheel handling. Each wheel event moves by one step
		// whatever the size of event.count, and only its sign matters.
		this.addListener(SWT.MouseVerticalWheel, new Listener() {
			public void handleEvent(Event event) {
				event.doit = false;
				handleWheel(event.count);
			}
		});
		
	}

	private void handleWheel(int count) {
		if(count > 0)
			handleUpSelection();
		if(count < 0)
			handleDownSelection();
	}

	@Override
	public Point computeSize(int widthHint, int heightHint) {
		Rectangle textBounds = calculateTextBounds();
		
		return new Point(textBounds.width + mArrowButtonWidth, textBounds.height);
	}

	public Point computeSize(final int wHint, final int hHint, final boolean changed) {
	    return computeSize(wHint, hHint);
	}
	
	protected boolean isInputInValidRange(double value, UnitValue.Unit unit) {
		
		if ((unit == null) || !isGreaterOrEqualThanMin(value, unit) || 
				!isSmallerOrEqualThanMax(value, unit)){
			return false;
		}
				
		return true;
	}

	private boolean isSmallerOrEqualThanMax(double value, Unit unit) {
		// A null maximum means no upper bound. The bound is converted into the caller's unit
		// before comparing.
		if ((mMaximumUnitValue != null) && !(value <= mMaximumUnitValue.getValue(unit))){
			return false;
		}
		return true;
	}

	private boolean isGreaterOrEqualThanMin(double value, Unit unit) {
		if ((mMiniumUnitValue != null) && !(value >= mMiniumUnitValue.getValue(unit))){
			return false;
		}
		return true;
	}

	protected boolean isInputInRange(UnitValue input){
		if (input == null){
			return false;
		}
		
		UnitValue.Unit unit = input.getUnit();
		
		double value = input.getValue(unit);
		
		return isInputInValidRange(value, unit);
	}
		
	/**
	 * Replaces a selection whose unit kind the spinner does not accept with defaultValue. For
	 * example, a relative value on an ABSOLUTE-only spinner becomes defaultValue, which
	 * handleInputChange passes as the current value, so the shown value stays as it was.
	 */
	protected void setSelection(UnitValue selection, UnitValue defaultValue) {
		if (selection == null) {
			setSelection(selection);
		}
		else {
			UnitValue result;
			if (selection.isRelative()) {
				result = SpinnerUnits.ABSOLUTE.equals(mAllowedUnits) ? defaultValue : selection;
			}
			else {
				result = SpinnerUnits.RELATIVE.equals(mAllowedUnits) ? defaultValue : selection;
			}

			setSelection(result);
		}
	}

	public void setSelection(UnitValue selection) {
		mSelectionType = resolveSelectionType(selection);
		// For NO_VALUE and NULL, mValue is parked at the minimum in the current unit, raised to 0
		// if the minimum is negative. A minimum of -5 gives 0, a minimum of 3 gives 3, and no
		// minimum gives 0.
		if (mSelectionType != SelectionType.VALUE) {
			double value = mMiniumUnitValue == null ? 0 : mMiniumUnitValue.getValue(mUnit);
			if (value < 0) {
				value = 0;
			}

			selection = UnitValue.valueOf(value, mUnit);
		}

		updateUnitValue(selection);

		if (!mTextChangeInProgress) {
			try {
				mTextChangeInProgress = true;

				displayCurrentValue();
			} finally {
				mTextChangeInProgress = false;
			}

		}
	}

	protected void updateUnitValue(UnitValue value) {
		updateStepAndUnit(value.getUnit());
		// The unit switches first, so mValue is converted into the new unit and then clamped to
		// the bounds in that unit.
		mValue = getValueInValidRange(value.getValue(mUnit));
	}

	protected void updateStepAndUnit(UnitValue.Unit unit) {
		mUnit = unit;
		mFormatPattern = getFormatPattern();
		// mStep, read by handleUpSelection and handleDownSelection, is set only here, so a
		// selection must be set before stepping.
		mStep = UnitValue.valueOf(DocumentEditorUI.getSpinnerStep(mUnit), mUnit);
	}

	protected void displayCurrentValue() {
		if (mSelectionType == SelectionType.VALUE) {
			updateText();
		}
		else if (mSelectionType == SelectionType.NO_VALUE) {
			clearText();
		}
		else if (mSelectionType == SelectionType.NULL) {
			setAutoText();
		}
	}

	protected void updateText() {
		setTextFieldValue(formatUnitValue(mValue, mUnit));
	}

	protected void clearText() {
		setTextFieldValue("");
	}

	protected void setAutoText() {
		setTextFieldValue(EditorMessagesService.Instance.get().spinnerAutoValue());
	}

	protected void setTextFieldValue(String value) {
		mText.setText(value);
	}
	
	public void setDefaultAutoValue(UnitValue defaultValue) {
		mDefaultAutoValue = defaultValue;
	}

	protected void changeSelectionByStep(double step) {
		if (step == 0) {
			return;
		}
		
		// Stepping clamps rather than rejects. With a minimum of 0 and mValue 0.5, a step of -1
		// gives 0. A step that hits the bound again gives the same value, so no event fires unless
		// the text is empty.
		double newValue = getValueInValidRange(mValue + step);
		// Update only if the value has changed or the text field is empty
		if (newValue != mValue || mText.getText().trim().equalsIgnoreCase("")) {
			mValue = newValue;
			// Setting the text runs the modify listener, which parses the formatted text back
			// through handleInputChange.
			updateText();

			handleFocusInput();
			
			notifyListeners(SWT.Selection, new Event());
		}

	}

	private double getValueInValidRange(double value) {
		if (mMiniumUnitValue != null) {
			value = Math.max(mMiniumUnitValue.getValue(mUnit), value);
		}
		
		if (mMaximumUnitValue != null) {
			value = Math.min(mMaximumUnitValue.getValue(mUnit), value);
		}

		return value;
	}

	protected UnitValue tryImplicitUnitConversion(String inputText) {
		// Check if the input is only a unit like %, mm, pt
		if (!inputText.isEmpty()) {
			Unit conversionUnit = parseUnit(inputText);
			if (conversionUnit != null) {
				UnitValue current = UnitValue.valueOf(mValue, mUnit);
				return UnitValue.valueOf(current.getValue(conversionUnit), conversionUnit);
			}
		}
		
		return null;
	}

	private static Unit parseUnit(String inputText) {
		if ("%".equals(inputText)) {
			return Unit.RELATIVE;
		}
		
		try {
			return Unit.valueOf(inputText.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	protected String formatUnitValue(double value, Unit unit) {
		// Relative values show as "%". Other units append the unit's toString.
		return String.format(mFormatPattern, value, Unit.RELATIVE.equals(unit)? "%" : unit.toString());
	}

	protected void handleFocusInput() {
		mText.selectAll();
		mText.setFocus();
	}

	protected void handleStepChangeOnSelectionTypeNull() {
		// Leaving the auto state on the first step starts from the default auto value and its
		// unit. Without one, it starts from the parked mValue set by setSelection.
		if (mSelectionType == SelectionType.NULL) {
			mSelectionType = SelectionType.VALUE;
			if (mDefaultAutoValue != null) {
				mValue = mDefaultAutoValue.getValue(mDefaultAutoValue.getUnit());
				updateStepAndUnit(mDefaultAutoValue.getUnit());
			}
		}
	}

	protected void handleUpSelection() {
		handleStepChangeOnSelectionTypeNull();
		changeSelectionByStep(mStep.getValue(mUnit));		
	}

	protected void handleDownSelection() {
		handleStepChangeOnSelectionTypeNull();
		changeSelectionByStep(-mStep.getValue(mUnit));
	}

	protected void handleTraverse(Event traverserEvent) {
		boolean shift = (traverserEvent.stateMask & SWT.SHIFT) != 0;
		boolean ctrl = (traverserEvent.stateMask & SWT.CTRL) != 0;
		boolean alt = (traverserEvent.stateMask & SWT.ALT) != 0;
		
		boolean withoutMaskKeyb = !shift && !ctrl && !alt;

		
		// Return commits and rewrites the text field. Unmodified Up and Down step the value, and
		// setting detail to TRAVERSE_NONE stops the key from moving focus. Other traversals pass
		// through unchanged.
		switch (traverserEvent.detail) {
			case SWT.TRAVERSE_RETURN:
				handleInputChange(true);				
				break;
				
				
			case SWT.TRAVERSE_ARROW_PREVIOUS:
				if((traverserEvent.keyCode == SWT.ARROW_UP ) && withoutMaskKeyb){
					traverserEvent.doit = true;
					traverserEvent.detail = SWT.TRAVERSE_NONE;
					handleUpSelection(); 
				}
				break;
				
			case SWT.TRAVERSE_ARROW_NEXT:
				if((traverserEvent.keyCode == SWT.ARROW_DOWN) && withoutMaskKeyb){
					traverserEvent.doit = true;
					traverserEvent.detail = SWT.TRAVERSE_NONE;
					handleDownSelection();
				}
				break;
					
		}
	}

	/**
	 * Public entry that also resets the text field to the current value when the input is
	 * rejected.
	 */
	public void handleInputChange(boolean fireSelectionEvent) {
		handleInputChange(fireSelectionEvent, true);
	}
	
	protected void notifyInvalidValueListener() {
		if (mInvalidListener != null) {
			mInvalidListener.invalid();
		}
	}
	
	protected void handleInputChange(boolean fireSelectionEvent, boolean updateTextField) {
		String inputText = getUserInput();
		// Empty input means auto when nulls are allowed. Otherwise it is rejected.
		if (inputText.length() == 0) {
			if (mNullAllowed) {
				handleInputChange(UnitValue.NULL, fireSelectionEvent);
			}
			else if (updateTextField) {
				displayCurrentValue();
				
				notifyInvalidValueListener();
			}
		}
		else {
			try {
				// Parsing tries three forms in turn: a full value with unit, a lone unit that
				// converts the current value, and a plain number taken in the current unit. If all
				// fail, the last valid value is kept.
				UnitValue newValue = UnitValue.parse(inputText, null);
				mainHandleInputChange(newValue, fireSelectionEvent);
			}
			catch (ParseException e) {
				UnitValue converted = tryImplicitUnitConversion(inputText);
				if (converted != null) {
					// With no value selected, a lone unit only switches unit and step. The state
					// stays NO_VALUE, so the field is cleared again and the input counts as
					// invalid.
					if (mSelectionType == SelectionType.NO_VALUE) {
						// Temporär das UnitValue setzen!!!!
						updateUnitValue(converted);
						if (updateTextField) {
							displayCurrentValue();
							
							notifyInvalidValueListener();
						}
					}
					else {
						mainHandleInputChange(converted, fireSelectionEvent);
					}
				}
				else {
					try {
						double newValue = Double.parseDouble(inputText);
						mainHandleInputChange(UnitValue.valueOf(newValue, mUnit), fireSelectionEvent);
					}
					catch( NumberFormatException e1){
						// Use last known value instead of resetting to default or 0
						if (updateTextField) {
							displayCurrentValue();
						}
						notifyInvalidValueListener();
					}
				}
			}
		}
	}

	private void mainHandleInputChange(UnitValue newValue, boolean fireSelectionEvent) {
		// Typed values outside the bounds are rejected and, once typing is done, the old value is
		// shown again. Only stepping clamps.
		double intValue = newValue.getValue(mUnit);
		if (mMiniumUnitValue != null && intValue < mMiniumUnitValue.getValue(mUnit)) {
			if (!mTextChangeInProgress) {
				displayCurrentValue();
			}
			notifyInvalidValueListener();
		}
		else if (mMaximumUnitValue != null && intValue > mMaximumUnitValue.getValue(mUnit)) {
			if (!mTextChangeInProgress) {
				displayCurrentValue();
			}
			notifyInvalidValueListener();
		}
		else {
			handleInputChange(newValue, fireSelectionEvent);
		}
	}

	protected String getUserInput() {
		String decimalSeparatorToReplace = Pattern.quote(mSystemDecimalSeparator);
		// Only the first locale decimal separator becomes a dot, so "1,5" becomes "1.5" where the
		// separator is a comma.
		return mText.getText().replaceFirst(decimalSeparatorToReplace, ".").trim();
	}

	protected void handleInputChange(UnitValue newValue, boolean fireSelectionEvent) {
		// The current value is the fallback when the new value's unit kind is not allowed.
		setSelection(newValue, UnitValue.valueOf(mValue, mUnit));
		
		if (fireSelectionEvent) {
			super.notifyListeners(SWT.Selection, new Event());
		}
	}

	private Rectangle calculateTextBounds() {
		Point minimalTextSize = calculateMinimalTextSize();
		
		Rectangle widgetBounds = this.getBounds();
			
		
		Rectangle appliedTextBounds = new Rectangle(0, 0, widgetBounds.width, widgetBounds.height);
		
		// With horizontal FILL, the text box takes the widget width minus the arrows: 120 wide
		// with 18-pixel arrows gives 102. Otherwise it takes the minimal text width. The height
		// keeps the widget height only with vertical FILL.
		if (isGridDataSetToFillHorizontaly()) {
			appliedTextBounds.width = widgetBounds.width - mArrowButtonWidth;
		}
		else {
			appliedTextBounds.width = minimalTextSize.x;
		}
		
		if (!isGridDataSetToFillVerticaly()) {
			appliedTextBounds.height = minimalTextSize.y;
		}

		return appliedTextBounds;
	}

	private boolean isGridDataSetToFillHorizontaly() {
		if (this.getLayoutData() instanceof GridData) {
			GridData gridData = (GridData) this.getLayoutData();
			if (gridData.horizontalAlignment == GridData.FILL) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}			
	}

	private boolean isGridDataSetToFillVerticaly() {
		if (this.getLayoutData() instanceof GridData) {
			GridData gridData = (GridData) this.getLayoutData();
			if (gridData.verticalAlignment == GridData.FILL) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}			
	}

	private Point calculateMinimalTextSize() {
		// Die Größe der Textbox richtet sich nach dem längsten Textinhalt
		// Dies ist derzeit das Maximum
		String value = getLongestPossibleText();

		// The GC is disposed in finally because it holds a native resource even when measuring
		// fails.
		GC gc = new GC(mText);
		Point textSize;
		try {
			textSize = gc.textExtent(value);
		}
		finally {
			gc.dispose();
		}

		int minimumWidth = textSize.x;
		int minimumHeight = textSize.y;

		if (this.getLayoutData() instanceof GridData) {
			GridData gridData = (GridData) this.getLayoutData();
			// GridData minimums can only enlarge the measured size before the Text adds its own
			// trim through computeSize.
			minimumWidth = Math.max(gridData.minimumWidth, minimumWidth);
			minimumHeight = Math.max(gridData.minimumHeight, minimumHeight);
		}
		
		Point minimalTextboxSize = mText.computeSize(minimumWidth, minimumHeight);

		return minimalTextboxSize;
	}

	protected void handleSpinnerResize() {
		Rectangle newTextBounds = calculateTextBounds();
		
		mText.setBounds(newTextBounds);
		
		// Both arrow buttons get half the text height, integer-divided. A height of 21 gives two
		// 10-pixel buttons, at y 0 and y 10.
		int halfTextHeight = newTextBounds.height / 2;
		
		Rectangle upBounds = new Rectangle(newTextBounds.width, 0, mArrowButtonWidth, halfTextHeight);
		mArrowUp.setBounds(upBounds);
		
		Rectangle downBounds = new Rectangle(newTextBounds.width, halfTextHeight, mArrowButtonWidth, halfTextHeight);
		mArrowDown.setBounds(downBounds);
	}

	private String getLongestPossibleText() {
		String value;
		if (mMaximumUnitValue != null) {
			value = formatUnitValue(mMaximumUnitValue.getValue(mUnit), mUnit);
		}
		else {
			// Without a maximum, the width fits the larger of the current value and 10, so it
			// grows with the value.
			value = formatUnitValue(Math.max(mValue, DEFAULT_LONGEST_TEXT), mUnit);
		}
		return value;
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		
		mText.setFont(font);
	}

	public UnitValue getSelection() {
		// NULL (auto) gives null, and so does zero with mContertZeroToNull set. NO_VALUE still
		// returns the parked value, not null.
		return mSelectionType == SelectionType.NULL ? null : 
			(mValue == 0 && mContertZeroToNull ? null : UnitValue.valueOf(Double.valueOf(mValue).doubleValue(), mUnit));
	}
	
	public Enum getSelectionType()
	{
		return mSelectionType;
	}

	public void setMinimum(UnitValue minimum) {
		// The minimum is stored as a new value built from the argument's number and unit, and
		// getMinimum returns that stored instance.
		mMiniumUnitValue = copyUnitValue(minimum);
	}

	public UnitValue getMinimum() {
		return mMiniumUnitValue;
	}
	
	public void setMaximum(UnitValue maximum) {
		mMaximumUnitValue = copyUnitValue(maximum);

		// Manually call handle spinner resize() so that the size of the text box gets recalculated
		handleSpinnerResize();
	}
	
	public UnitValue getMaximum() {
		return copyUnitValue(mMaximumUnitValue);
	}

	private static UnitValue copyUnitValue(UnitValue unitValue) {
		if (unitValue == null) {
			return null;
		}
		UnitValue.Unit unit = unitValue.getUnit();
		return UnitValue.valueOf(unitValue.getValue(unit), unit);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Children are enabled explicitly as well as the composite, so each child shows its own
		// enabled look.
		mArrowDown.setEnabled(enabled);
		mArrowUp.setEnabled(enabled);
		mText.setEnabled(enabled);
	}
	
	protected Enum resolveSelectionType(UnitValue value) {
		// NULL is detected by identity with UnitValue.NULL, so only that constant selects the auto
		// state.
		return value == null ? SelectionType.NO_VALUE : (value == UnitValue.NULL ? SelectionType.NULL : SelectionType.VALUE);
	}

	public void setUnitValueType(UnitValue value){
		// Once BOTH is allowed, the mode never changes. Otherwise the value's unit chooses
		// RELATIVE or ABSOLUTE.
		if((value != null) && !SpinnerUnits.BOTH.equals(mAllowedUnits)){
			switch (value.getUnit()){
			case RELATIVE:
				mAllowedUnits = SpinnerUnits.RELATIVE;
				break;
			default:
				mAllowedUnits = SpinnerUnits.ABSOLUTE;
			}
		}
	}

	private static enum SpinnerUnits {
		ABSOLUTE,
		RELATIVE,
		BOTH;
	}
	
	public static enum SelectionType {
		VALUE,
		NO_VALUE,
		NULL;
	}

	public void setContertZeroToNull(boolean contertZeroToNull) {
		mContertZeroToNull = contertZeroToNull;
	}

	public void setDefaultUnit(Unit defaultUnit) {
		// Changes only the unit. The format pattern and step follow at the next updateStepAndUnit.
		mUnit = defaultUnit;
	}
	
	public boolean isInCellEditor()
	{
		return mInCellEditor;
	}
	
}
