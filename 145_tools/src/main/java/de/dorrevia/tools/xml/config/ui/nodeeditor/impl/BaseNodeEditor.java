/*
 * Binds one XML node value to SWT widgets and serves as the shared base for form-style editors: a
 * label, a base control supplied by the subclass, an error label and a validity decoration.
 * createContent must run first. It loads the editor parameters from the settings, lays out the
 * label and error row, installs hovers and the context menu, and shows the default value. User
 * edits go through changeValue into the node value provider, which triggers repaint, a validity
 * check, hide-by-value and a delayed format job. Visibility is driven by four kinds of rule, and
 * the rule that last hid the editor is remembered so hide-by-value does not undo another rule's
 * hiding.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.dom.IniVariableUtils;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.util.ObjectUtils;
import de.dorrevia.tools.util.StringUtils;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.WorkbenchJob;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Subclasses supply the control, its value access and the column count; this class handles
 * parameters, layout of the label and error row, validity display, visibility rules, master/slave
 * reactions and the context menu, acting as its own context menu listener.
 */
public abstract class BaseNodeEditor implements IDynamicNodeEditor, IControlHoverContentProvider, IMenuListener {
	/**
	 * When this parameter is present, the context menu offers an action that turns the value into
	 * an ini reference.
	 */
	public static final String PARAM_NAME__EDITOR_ID_FOR_INI_EDITOR = "editor-id-for-ini";
	/**
	 * Semicolon-separated lists of comma-separated values, one list per master node named in
	 * "master-node-name"; the editor is shown only when the master values match.
	 */
	public static final String PARAM_NAME__VISIBLE_WHEN = "visible-when";
	private static final String PARAM_NAME__MASTER_NODE_NAME = "master-node-name";
	/**
	 * Same format as "visible-when", but a match clears this editor's value instead of changing
	 * visibility.
	 */
	public static final String PARAM_NAME__RESET_WHEN = "reset-when";
	
	/**
	 * <pre>
	 * EXAMPLES
	 *     param='/starter:EventServer;TestProjectTypeSelected,JavaLauncher' shows the field only if the value of the node
	 *         in the xpath equals "TestProjectTypeSelected" or "JavaLauncher"
	 *         
	 *     param='//element1;!VALUE1,value2,value3' hides the field if the value is "VALUE1", "value2" or "value3"
	 * 
	 *  ABOUT SYNTAX AND SEMANTICS
	 *     [-] PARAM="(?<xpath>[^;]+)(?:[;](?<hide>[!])?(?<values>(?:[^,]+)(?:,(?:[^,]+))*)?)?"
	 *     [-] The xpath is required
	 *     [-] An optional exclamation mark marks a negation, eg. the result is inverted
	 *     [-] Optional possible comma separated alternative values - values that should not contain a comma
	 *     [-] Examples for possible xpathes:
	 *         [-] /starter:Recorder
	 *         [-] //transformation/class[3]
	 *         [-] /starter:violationEventServer/@name
	 *     Attention: If values does not contain any value and hide is not set (static-visible-when-xpath=/starter:apps)
	 *         the field is hidden if the node does not exist
	 * </pre>
	 */
	public static final String PARAM_NAME__STATIC_VISIBLE_WHEN_XPATH = "static-visible-when-xpath";
	
	/**
	 * Stored as widget data on the error label so other code can recognise it.
	 */
	public static final String ERROR_LABEL_DATA = "BaseNodeEditor-ErrorLabel";
	/**
	 * Widget data key; a child control carrying Boolean.TRUE under this key is skipped when
	 * setEnabled walks a composite.
	 */
	public static final String DISABLE_ENABLED_OF_CONTROL = "BaseNodeEditor-DisableEnabled";
	
	/**
	 * Semicolon-separated list of exact values; if the editor's value equals one of them, the
	 * editor is hidden.
	 */
	public static final String PARAM_NAME__VALUES_TO_HIDE = "values-to-hide";
	
	/**
	 * A regular expression; if it matches the whole value, the editor is hidden.
	 */
	public static final String PARAM_NAME__REGEX_TO_HIDE = "regex-to-hide";

	protected static final int HORIZONTAL_GAP = 8;
	
	/**
	 * Records which visibility rule last hid the editor, so hide-by-value can tell whether it owns
	 * the current hidden state.
	 */
	protected enum HideType {
		STATIC_VISIBLE_WHEN,
		VISIBLE_WHEN,
		HIDE_IF_NOT_EXISTS,
		HIDE_BY_VALUE,
		;
	}
	
	/**
	 * DefaultValue color.
	 * This is the color that is used for the foreground color of the controls if a
	 * default value is set.
	 */
	protected static final Color FOREGROUND_DEFAULT_VALUE = SystemColor.GRAY;
	
	/** Default indent for the editor control */
	public static final int DEFAULT_CONTROL_HORIZONTAL_INDENT = 0;
	
	/**
	 * The control validity error indicator position.
	 * Ored values of following SWT values:
	 *    [1] SWT.LEFT
	 *    [2] SWT.TOP
	 */
	protected final static int CONTROL_VALIDITY_ERROR_POSITION = SWT.LEFT | SWT.TOP;
	
	/**
	 * The static control validity error indicator image.
	 */
	protected final static Image CONTROL_VALIDITY_ERROR_IMAGE = XMLConfigUIPlugin.getImage("icons/error_co.gif");
	
	/**
	 * The margin width of the control validity error indicator.
	 * The margin is the distance between the indicator and the control (in pixels).
	 */
	private final static int CONTROL_DECORATION_MARGIN_WIDTH = 2;

	/** The postfix that is added to the label text */
	private static final String LABEL_TEXT_POSTFIX = ":";
	
	
	/**
	 * Parameter key constant; the enable state is read in loadEditorParameters from the key
	 * "enable".
	 */
	public static final String PARAM_NAME_ENABLED = "enabled";

	/**
	 * Created lazily by getControlDecoration and disposed in dispose.
	 */
	private ControlDecoration mValidityErrorControlDecoration = null;

	/**
	 * Foreground of the base control captured right after it is built, so useNormalForeground can
	 * restore it after the gray default-value color.
	 */
	private Color mForeground;
	
	private INodeEditorSettings mSettings;
	
	private INodeValueProvider mValueProvider;
	
	/**
	 * Set to true in createContent after layout, before the default value is shown.
	 */
	private boolean mInitialized;
	
	private Label mLabel;
	
	/**
	 * When true, no label is created and the error-row layout shifts one column; it must be set
	 * before createContent.
	 */
	private boolean mHideLabel = false;
	
	/**
	 * While false, changeValue reports success without writing to the value provider.
	 */
	private boolean mEnableFireChangeValue = true;
	
	private INodeEditorDynamicDataProvider mDynamicDataProvider;

	private INodeEditorValueProvider mNodeEditorValueProvider = null;
	
	private int mControlHorizontalIndent = DEFAULT_CONTROL_HORIZONTAL_INDENT;
	
	private NodeEditorHoverInformationControlManager mLabelHoverInformationControlManager;
	
	private NodeEditorHoverInformationControlManager mControlHoverInformationControlManager;
	
	private Label mErrorLabel;
	
	private Label mErrorLabelDelim;
	
	private String mMasterNodeName;
	
	/**
	 * Filled on the first parameter lookup from a copy of the settings map; later changes to the
	 * settings are not seen.
	 */
	private Map<String, String> mEditorParamValueMap; // a editor param value map cache
	
	private boolean mHideIfNotExist = false;
	
	private boolean mEnableSetting = true;
	
	private Set<String> mValuesToHide;
	
	private String mRegexToHide;
	
	private Pattern mRegexToHidePattern;
	
	private boolean mLastVisible = true;
	
	/**
	 * Null while visible; otherwise the rule that last hid the editor.
	 */
	private HideType mLastHideType = null;
	
	private boolean mChangeToIniValueAvailable;
	
	/**
	 * Per master node name, the values for which the editor may be shown.
	 */
	private Map<String, Set<String>> mVisibleWhenValuesMap = new HashMap<String, Set<String>>();
	/**
	 * True: one matching master is enough to show the editor; false: every cached master must
	 * match.
	 */
	private boolean mVisibleWhenOr;
	
	private Map<String, Set<String>> mResetWhenValuesMap = new HashMap<String, Set<String>>();
	/**
	 * Last known value of each master node, keyed by node name; the visible-when and reset-when
	 * checks both read this cache.
	 */
	private Map<String, String> mMasterNodeValues = new HashMap<String, String>();
	
	private StaticVisibleWhenData mStaticVisibleWhenData;
	
	private int mErrorLabelDelimColumns = 1;
	
	/**
	 * Master node names parsed from "master-node-name"; refreshValue uses them to pull the current
	 * master values.
	 */
	private List<String> mMasterNodeNames;
	
	/**
	 * Debounced job that formats the edited node after a change; it is created once and then
	 * reused.
	 */
	private FormatJob mFormatJob;
	
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor#getSettings()
	 */
	@Override
	public INodeEditorSettings getSettings() {
		return mSettings;
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor#setSettings(de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings)
	 */
	@Override
	public void setSettings(final INodeEditorSettings aSettings) {
		mSettings = aSettings;
	}
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor#createContent(org.eclipse.swt.widgets.Composite, org.eclipse.ui.forms.widgets.FormToolkit, int)
	 */
	@Override
	public void createContent(final Composite aParent, final FormToolkit aFormToolkit, final int aColumns) {
		// Parameters must be loaded before layout, because doFillIntoGrid and afterFillIntoGrid
		// read mHideLabel, mEnableSetting and the error-row settings.
		loadEditorParameters();
		afterLoadEditorParameters();
		
		doFillIntoGrid(aParent, aFormToolkit, aColumns);
		afterFillIntoGrid(aParent, aFormToolkit, aColumns);
		
		mInitialized = true;
		// With a dynamic data provider, the tooltip is published only while the base control has
		// focus and cleared when focus is lost.
		if (mDynamicDataProvider != null) {
			final String tooltipText = getSettings().getTooltipHtmlText();
			getBaseControl().addFocusListener(new FocusListener() {
				
				@Override
				public void focusLost(final FocusEvent aEvent) {
					mDynamicDataProvider.setTooltipText(null);
				}
				
				
				@Override
				public void focusGained(final FocusEvent aEvent) {
					mDynamicDataProvider.setTooltipText(tooltipText);
				}
				
			});
		}
		
		// Set default value in createContent()
		final String defaultValue = getSettings().getDefaultValue();
		// Clearing the undo stack keeps the initial default from being undoable; refreshValue
		// later replaces it with the stored value.
		setControlValue(defaultValue, true);
	}
	
	/**
	 * Creates the label (unless hidden) and returns the columns left for the editor's own
	 * controls; for example, 3 columns with a label give 2.
	 */
	protected int doFillIntoGrid(final Composite aParent, final FormToolkit aFormToolkit, final int aColumns) {
		// Label
		final Label label = getLabelControl(aParent, aFormToolkit); // hideLabel wird innerhalb von getLabelControl() berücksichtigt
		
		int newColumns = aColumns - (label != null ? 1 : 0);
		
		return newColumns;
	}
	
	/**
	 * Receives the full column count, not the result of doFillIntoGrid. The error label spans the
	 * columns after the label, and an empty spacer fills the cells under the label.
	 */
	protected void afterFillIntoGrid(final Composite aParent, final FormToolkit aFormToolkit, final int aColumns) {
		int columns = aColumns;
		
		if (! mEnableSetting) {
			setEnabled(mEnableSetting);
		}
		
		// Context menu
		createContextMenu();
		
		// Error-Infozeile
		int delimColumns = getErrorLabelDelimColumns();
		// Example: with 3 columns, a visible label and one spacer column, the spacer spans 1 and
		// the error label spans 2. With a hidden label the spacer count drops to 0, so no spacer
		// is made and the error label spans 3.
		if (! mHideLabel) {
			columns--;
		} else {
			delimColumns--;
		}
		if (delimColumns > 0) {
			// empty label below the editor label
			mErrorLabelDelim = createLabel(aParent, aFormToolkit, "");
			final GridData gd = new GridData();
			gd.horizontalSpan = delimColumns;
			mErrorLabelDelim.setLayoutData(gd);
		}

		mErrorLabel = createLabel(aParent, aFormToolkit, "", SWT.WRAP);
		mErrorLabel.setData(ERROR_LABEL_DATA); // for later identification
		// The error label must stay readable even when the editor is disabled.
		mErrorLabel.setData(DISABLE_ENABLED_OF_CONTROL, Boolean.TRUE); // do not disable enabled-state
		mErrorLabel.setForeground(SystemColor.RED);
		
		final GridData gridData = createGridData(columns);
		mErrorLabel.setLayoutData(gridData);	
		
		// The error row starts hidden and excluded from the layout, so it takes no space until a
		// validity error shows it.
		setErrorLabelState(false, "");

		final Control control = getBaseControl();
		if (control != null) {
			// Captured here, before any repaint, so this is the control's own foreground rather
			// than the gray default-value color.
			mForeground = control.getForeground();
			
			// Label hover
			final String tooltipHtml = getSettings().getTooltipHtmlText();
			// A hover is installed only when the settings supply non-empty HTML tooltip text; the
			// label gets its own manager, separate from the control's.
			if ((mLabel != null) && ! StringUtilities.isEmpty(tooltipHtml)) {
				final IInformationControlCreator labelHoverCreator = NodeEditorTextHover.getInformationControlCreator();
				mLabelHoverInformationControlManager = new NodeEditorHoverInformationControlManager(labelHoverCreator);
				mLabelHoverInformationControlManager.install(mLabel, tooltipHtml);
			}
			
			// Control Hover
			if (! StringUtilities.isEmpty(tooltipHtml)) {
				final IInformationControlCreator hoverCreator = NodeEditorTextHover.getInformationControlCreator();
				mControlHoverInformationControlManager = new NodeEditorHoverInformationControlManager(hoverCreator);
				mControlHoverInformationControlManager.install(control, tooltipHtml);
			}
		}
		else { // no base control
			mForeground = null;
		}
	}
	
	/**
	 * Asserts that the control has the given parent.
	 */
	protected void checkParent(final Control aControl, final Composite aParent) {
		if (aControl != null) {
			// Editors must lay out every widget in one parent composite; a mismatch fails the
			// assertion.
			Assert.isTrue((aControl.getParent() == aParent), "Different parents");
		}
	}
	
	/**
	 * Get the number of columns that are used by this control
	 * @return Integer
	 */
	public abstract int getNumberOfControls();

	/**
	 * Converts horizontal dialog units to pixels. One dialog unit
     * is one quarter of the width of the widget's font
     * 
	 * @see org.eclipse.jface.layout.PixelConverter
	 */
	protected int convertHorizontalDLUsToPixels(final Control aControl, final int aDLUs) {
		// The GC must be disposed, so disposal sits in finally and still happens if a font query
		// throws.
		final GC gc = new GC(aControl);
		int retVal = 0;
		try
		{
			gc.setFont(aControl.getFont());

			int averageWidth = gc.getFontMetrics().getAverageCharWidth();
			// One horizontal dialog unit is a quarter of the average character width; with an
			// 8-pixel average width, 10 DLUs round to 20 pixels.
			double horizontalDialogUnitSize = averageWidth * 0.25D;

			retVal = (int) Math.round(aDLUs * horizontalDialogUnitSize);
		} finally {
			gc.dispose();
		}
		
		return retVal;
	}
	
	protected boolean checkNewValue(final String aOldValue, final String aNewValue) {
		// True when the two values differ according to ObjectUtils.equals called with its flag set
		// to true.
		return ! ObjectUtils.equals(aOldValue, aNewValue, true);
	}
	
	/**
	 * Get the value.
	 * Manually call to get the value from control
	 * @return String
	 */
	protected abstract String getValue();
	
	/**
	 * Set the new value into the node.
	 */
	protected boolean changeValue(final String aNewValue) {
		// Returns whether the provider accepted the value; follow-up work such as repaint,
		// validity and formatting runs only on acceptance.
		boolean result = false;
		// The format job is created lazily on the first change attempt, even while firing is
		// disabled.
		createFormatJob();
		if (mEnableFireChangeValue) {
			final INodeValueProvider valueProvider = getValueProvider();
			if (valueProvider != null) {
				final String oldValue = valueProvider.getValue();
				result = valueProvider.setValue(aNewValue);
				if (result) {
					afterChangeValue(oldValue, aNewValue);
				}
			}
		} else {
			// With firing disabled (for example while a subclass fills the control
			// programmatically), success is reported without touching the node.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Wraps the change in the provider's user-modification bracket; finally makes sure the bracket
	 * is closed even if the change throws. A value provider must be set.
	 */
	protected boolean modifyValueByUser(final String aNewValue) {
		final INodeValueProvider valueProvider = getValueProvider();
		valueProvider.startUserModifyValue();
		try {
			return changeValue(aNewValue);
		}
		finally {
			valueProvider.finishUserModifyValue();
		}
	}
	
	/**
	 * Runs only after the provider accepted a new value: it updates the color, the error indicator
	 * and hide-by-value, then restarts the format delay.
	 */
	protected void afterChangeValue(final String aOldValue, final String aNewValue) {
		repaintControls();
		checkValidityIndicator(aNewValue);
		refreshVisibleByValue(aNewValue);
		
		if (mFormatJob == null) {
			createFormatJob();
		}
		// Cancelling before rescheduling debounces formatting: edits less than 400 ms apart lead
		// to a single format run after the last one.
		mFormatJob.cancel();
		mFormatJob.schedule(400);
	}
	
	private void createFormatJob() {
		if (mFormatJob != null) {
			return;
		}
		
		// Marked as a system job so it does not appear in the progress UI.
		mFormatJob = doCreateFormatJob();
		mFormatJob.setSystem(true);
	}
	
	protected FormatJob doCreateFormatJob() {
		final Display display = EclipseUtils.getDisplay();
		return new FormatJob(display, "Format edited node");
	}
	
	protected void enableFireChangeValue() {
		mEnableFireChangeValue = true;
	}
	
	protected void disableFireChangeValue() {
		mEnableFireChangeValue = false;
	}
	
	public Label getLabelControl(final Composite aParent, final FormToolkit aFormToolkit) {
		// The label is created once per parent. The dispose listener clears the field, so a call
		// after disposal builds a new label. With a hidden label the result is null.
		if ((mLabel == null) && ! mHideLabel) {
			// Label on left side
			String labelText = getLabelText();
			mLabel = createLabel(aParent, aFormToolkit, labelText);
			
			mLabel.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent aEvent) {
					mLabel = null;
				}
			});
		}
		else if (mLabel != null) {
			// A second call with a different parent would break the shared grid, so the assertion
			// guards it.
			checkParent(mLabel, aParent);
		}
		
		return mLabel;
	}
	
	protected Label createLabel(final Composite aParent, final FormToolkit aFormToolkit, final String aText) {
		return createLabel(aParent, aFormToolkit, aText, SWT.NONE);
	}
	
	/**
	 * Falls back to a plain SWT label when no form toolkit is given, and copies the parent's
	 * background so the label blends in either way.
	 */
	protected Label createLabel(final Composite aParent, final FormToolkit aFormToolkit, final String aText, final int aStyle) {
		Label res;

		if (aFormToolkit != null) { // the toolkit may be null
			res = aFormToolkit.createLabel(aParent, aText, aStyle);
		}
		else {
			res = new Label(aParent, aStyle);
			res.setText(aText);
		}
		
		final Color background = aParent.getBackground();
		res.setBackground(background);
		
		// Top-left aligned and not grabbing space, so the label keeps its natural size beside
		// taller controls.
		final GridData res_layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		res.setLayoutData(res_layoutData);
		
		return res;
	}
	
	/**
	 * Produces the label text from the settings with a trailing colon, for example "Port" becomes
	 * "Port:".
	 */
	protected String getLabelText() {
		final INodeEditorSettings settings = getSettings();
		String labelText = settings.getEditorLabelText();
		labelText += LABEL_TEXT_POSTFIX;
		return labelText;
	}
	
	/**
	 * Changes only the label's enabled state, creating the label first if needed.
	 */
	public void setEnabled(final boolean aEnabled, final Composite aParent, final FormToolkit aFormToolkit) {
		final Label label = getLabelControl(aParent, aFormToolkit);
		label.setEnabled(aEnabled);
	}
	
	protected abstract void setControlValue(final String aValue, final boolean aClearUndoStack);
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor#getValueProvider()
	 */
	@Override
	public INodeValueProvider getValueProvider() {
		return mValueProvider;
	}
	
	public String getValueOfValueProvider() {
		if (mValueProvider == null) {
			return null;
		}
		
		return mValueProvider.getValue();
	}
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor#setValueProvider(de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider)
	 */
	@Override
	public void setValueProvider(final INodeValueProvider aValueProvider) {
		// The static XPath rule is evaluated here because it needs the provider and the document.
		// It takes effect only if the parameters were already loaded, that is, after
		// createContent.
		mValueProvider = aValueProvider;
		
		doStaticVisibleWhen();
	}	

	protected GridData createGridData(final int aColumns) {
		final GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		gd.horizontalSpan = aColumns;
		gd.horizontalIndent = getControlHorizontalIndent();
		return gd;
	}
	
	/**
	 * Refresh the control.
	 * Clears the undo stack
	 */
	@Override
	public void refreshValue() {
		// Reloads the control from the node and clears its undo stack; it also re-evaluates the
		// missing-node, hide-by-value and master visibility rules.
		final INodeValueProvider valueProvider = getValueProvider();
		
		final boolean valueNotExist = valueProvider.isValueNotExist();
		
		boolean refreshValue = true;
		// With "hide-if-not-exist", a missing node hides the editor and leaves the control
		// untouched; an existing node shows it again.
		if (mHideIfNotExist) {
			setVisible(! valueNotExist, HideType.HIDE_IF_NOT_EXISTS);
			if (valueNotExist) {
				refreshValue = false;
			}
		}
		
		if (refreshValue) {
			String newValue = valueProvider.getStringValue(false);
			
			// try to set the default value if nothing is assigned
			if (newValue == null) {
				// When the node holds no value, the declared default is shown instead;
				// repaintControls then draws it in gray because hasValue is false.
				final String defaultValue = valueProvider.getDefaultValue();
				newValue = defaultValue;
			}
			
			setControlValue(newValue, true);
			repaintControls();
			refreshVisibleByValue(newValue);
		}
		
		// Runs whether or not the value was refreshed, so master-driven visibility stays current.
		refreshMasterValues();
	}
	
	/**
	 * Pulls each master editor's current value into the cache and re-evaluates visible-when; a
	 * null event means no reset-when check happens here.
	 */
	private void refreshMasterValues() {
		final INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
		if ((mMasterNodeNames != null) && ! mMasterNodeNames.isEmpty()
				&& (dynamicDataProvider != null)) {
			
			for (int i = 0, sizei = mMasterNodeNames.size(); i < sizei; i++) {
				final String masterNodeName = mMasterNodeNames.get(i);
				final String masterEditorValue = dynamicDataProvider.getNodeEditorValue(masterNodeName);
				// cache master value
				mMasterNodeValues.put(masterNodeName, masterEditorValue);
			}
			
			// set visible
			internalChangeAnotherEditorValue(null);
		}
	}

	/**
	 * Abfrage ob die dazugehörige Node einen Wert hat
	 */
	protected boolean hasValue() {
		// True only when the node holds a stored value; a shown default value does not count.
		final INodeValueProvider valueProvider = getValueProvider();
		if (valueProvider == null) {
			return false;
		}
		
		final String value = valueProvider.getStringValue(false);
		if (value != null) {
			return true;
		}
		
		return false;
	}

	@Override
	public INodeEditorDynamicDataProvider getDynamicDataProvider() {
		return mDynamicDataProvider;
	}
	
	@Override
	public void setDynamicDataProvider(final INodeEditorDynamicDataProvider aDynamicDataProvider) {
		mDynamicDataProvider = aDynamicDataProvider;
	}

	/**
	 * Same as the two-argument form with a null default.
	 */
	protected String getEditorParamValue(final String aParamName) {
		return getEditorParamValue(aParamName, null);
	}
	
	/**
	 * Get the parameter value for the key (aParamName).
	 * If the value does not exist, return the default value
	 * @see #getSettings()
	 */
	protected String getEditorParamValue(final String aParamName, final String aDefaultValue) {
		// cache param values
		if (mEditorParamValueMap == null) {
			final INodeEditorSettings settings = getSettings();
			final Map<String, String> paramValueMap = settings.getEditorParamValues();
			mEditorParamValueMap = new HashMap<String, String>(paramValueMap);
		}
		
		// A parameter that is absent, or mapped to null, yields the default.
		final String result = mEditorParamValueMap.get(aParamName);
		if (result != null) {
			return result;
		}
		else {
			return aDefaultValue;
		}
	}
	
	/**
	 * With a context node the value is resolved against that node on every call, with no caching.
	 * Without one it falls back to the cached lookup.
	 */
	protected String getEditorParamValue(final String aParamName, final String aDefaultValue, final Node aContextNode) {
		if (aContextNode != null) {
			// no caching here
			final String res = getSettings().getEditorParamValue(aParamName, aContextNode);
			if (res != null) {
				return res;
			}
			else {
				return aDefaultValue;
			}
		}
		else {
			return getEditorParamValue(aParamName, aDefaultValue);
		}
	}
	
	protected INodeGuiInfo.IEditorParam getEditorParam(final String aParamName) {
		return getSettings().getEditorParam(aParamName);
	}
	
	protected void loadEditorParameters() {
		// The parameter keys read below fix the configuration vocabulary; renaming a key breaks
		// existing configurations.
		mMasterNodeName = getEditorParamValue(BaseNodeEditor.PARAM_NAME__MASTER_NODE_NAME);
		mHideIfNotExist = getEditorBooleanParamValue("hide-if-not-exist", false);
		mEnableSetting = getEditorBooleanParamValue("enable", true);
		
		// If "editor-id-for-ini" is defined, the context menu offers changing the value to an ini value
		final String iniEditorId = getEditorParamValue(BaseNodeEditor.PARAM_NAME__EDITOR_ID_FOR_INI_EDITOR);
		// Any value for the ini-editor parameter, even an empty one, enables the ini action in the
		// context menu.
		mChangeToIniValueAvailable = iniEditorId != null;
		
		final String masterNodeNameProperty = getEditorParamValue(BaseNodeEditor.PARAM_NAME__MASTER_NODE_NAME);
		
		final String visibleWhenProperty = getEditorParamValue(BaseNodeEditor.PARAM_NAME__VISIBLE_WHEN);
		// Both the visible-when and the reset-when maps are keyed by the same master node list, so
		// each property must have one ";" section per master.
		initializeMasterControl(masterNodeNameProperty, visibleWhenProperty, mVisibleWhenValuesMap);
		
		final String resetWhenProperty = getEditorParamValue(BaseNodeEditor.PARAM_NAME__RESET_WHEN);
		initializeMasterControl(masterNodeNameProperty, resetWhenProperty, mResetWhenValuesMap);
	
		// Only the exact string "true" turns on OR mode; any other value keeps AND mode.
		final String visibleWhenOr = getEditorParamValue("visible-when-or", "false");
		mVisibleWhenOr = "true".equals(visibleWhenOr);
		
		final String staticVisibleWhenValue = getEditorParamValue(PARAM_NAME__STATIC_VISIBLE_WHEN_XPATH);
		// Null when the parameter is absent or does not parse; doStaticVisibleWhen then does
		// nothing.
		mStaticVisibleWhenData = StaticVisibleWhenData.valueOf(staticVisibleWhenValue);
		
		// Check if the value is in values of param "values-to-hide" the nodeeditor will be hide
		// e.g. <entry key="values-to-hide">false;true</entry>
		final String valuesToHide = getEditorParamValue(PARAM_NAME__VALUES_TO_HIDE);
		if (valuesToHide != null) {
			mValuesToHide = new HashSet<String>();
			// Entries are not trimmed, so "a; b" hides on "a" and " b", not on "b".
			final String[] valueSplit = valuesToHide.split("[;]");
			for (final String valueToHide : valueSplit) {
				mValuesToHide.add(valueToHide);
			}
		}
		
		// Check if the value is REGEX in values of param "regex-to-hide" the nodeeditor will be hide
		// e.g. <entry key="regex-to-hide">.*({PROJECT}|com.mysql.jdbc.Driver).*</entry>
		final String regexToHide = getEditorParamValue(PARAM_NAME__REGEX_TO_HIDE);
		if (! StringUtilities.isEmpty(regexToHide)) {
			mRegexToHide = regexToHide;
			// Compiled once here; an invalid expression throws PatternSyntaxException while the
			// content is being created.
			mRegexToHidePattern = Pattern.compile(mRegexToHide);
		}
	}
	
	/**
	 * Sets the visibility according to the param "static-visible-when-xpath".
	 */
	private void doStaticVisibleWhen() {
		// The xpath is resolved through the dynamic data provider, which must be set whenever this
		// parameter is configured.
		if (mStaticVisibleWhenData != null) {
			boolean visible = true;
			
			final String xpath = mStaticVisibleWhenData.getXPath();
			final boolean show = mStaticVisibleWhenData.isShow();
			
			final Set<String> values = mStaticVisibleWhenData.getValues();
			
			// With values: the editor starts in the opposite state and flips when the resolved
			// text equals one value. For "/a;!X,Y", show is false, so the text "X" hides it and
			// "Z" shows it.
			if ((values != null) && ! values.isEmpty()) {
				visible = ! show;
				final String actualValue = getDynamicDataProvider().resolveXPathAsString(xpath, false);
				
				for (final String value : values) {
					// An empty configured value also matches when the resolved text is empty or
					// null.
					if ((StringUtilities.isEmpty(value) && StringUtilities.isEmpty(actualValue)) || value.equals(actualValue)) {
						visible = show;
						break;
					}
				}
			}
			else {
				final Node node = getDynamicDataProvider().resolveXPathAsNode(xpath, false);
				
				// Without values the rule tests only whether the node exists: shown if it exists,
				// or, with "!", shown only if it is missing.
				visible = (show && (node != null)) || (! show && (node == null));
			}
			
			setVisible(visible, HideType.STATIC_VISIBLE_WHEN);
		}
	}

	
	/**
	 * Pairs the i-th master name with the i-th ";" section and splits that section on ",". For
	 * masters "a;b" and "1, 2;3", a maps to {1,2} and b to {3}.
	 */
	protected void initializeMasterControl(final String aMasterNodeNameProperty, final String aVisibleWhenProperty, final Map<String, Set<String>> aValuesMap) {
		if (! StringUtilities.isEmpty(aVisibleWhenProperty) && ! StringUtilities.isEmpty(aMasterNodeNameProperty)) {
			final List<String> masterNodeNames = StringUtilities.tokenizeStrings(aMasterNodeNameProperty, ";");
			final List<String> visibleWhenStrings = StringUtilities.tokenizeStrings(aVisibleWhenProperty, ";");
			
			// When the section counts differ, no values are recorded at all, but the master names
			// are still stored for refreshing.
			if (masterNodeNames.size() == visibleWhenStrings.size()) {
				for (int i = 0, sizei = visibleWhenStrings.size(); i < sizei; i++) {
					final String visibleWhenForMaster = visibleWhenStrings.get(i);
					final String masterNodeName = masterNodeNames.get(i);
					
					Set<String> visibleWhenValueSet = aValuesMap.get(masterNodeName);
					if (visibleWhenValueSet == null) {
						visibleWhenValueSet = new HashSet<String>();
						aValuesMap.put(masterNodeName, visibleWhenValueSet);
					}
					
					// separate by ","
					for ( final StringTokenizer st = new StringTokenizer (visibleWhenForMaster, "," );  st.hasMoreTokens(); ) {
						// Values are trimmed here, unlike values-to-hide entries.
						final String value = st.nextToken().trim();
						
						visibleWhenValueSet.add(value);
					}
				}
			}
			
			mMasterNodeNames = masterNodeNames;
		}
	}	
	
	/**
	 * Hook for subclasses to read their own parameters; it runs after the base parameters and
	 * before any widget exists.
	 */
	protected void afterLoadEditorParameters() {
	}
	
	protected int getEditorIntParamValue(final String aParamName, final int aDefaultValue) {
		final String paramValueStr = getEditorParamValue(aParamName);
		if (paramValueStr == null) {
			return aDefaultValue;
		}
		
		// Surrounding blanks are ignored, but a non-numeric value throws NumberFormatException.
		final int result = Integer.valueOf(paramValueStr.trim());
		return result;
	}
	
	protected Boolean getEditorBooleanParamValue(final String aParamName) {
		final String paramValueStr = getEditorParamValue(aParamName);
		if (paramValueStr == null) {
			return null;
		}
		
		// Case-sensitive: "TRUE" or "yes" count as unset and yield null.
		if ("true".equals(paramValueStr)) {
			return Boolean.TRUE;
		}
		else if ("false".equals(paramValueStr)) {
			return Boolean.FALSE;
		}
		
		return null;
	}
	
	protected boolean getEditorBooleanParamValue(final String aParamName, final boolean aDefaultValue) {
		final Boolean paramValue = getEditorBooleanParamValue(aParamName);
		if (paramValue == null) {
			return aDefaultValue;
		}
		
		return paramValue.booleanValue();
	}
	
	protected void repaintControls() {
		// A value stored in the node is drawn in the normal foreground; a default shown because
		// nothing is stored is drawn in gray.
		if (hasValue()) {
			useNormalForeground();
		}
		else {
			// show default value with other color
			useForeground(FOREGROUND_DEFAULT_VALUE);
		}
	}
	
	protected abstract Control getBaseControl();
	
	protected boolean isValid(final String aValue) {
		// Annotation errors reported for the node make the value invalid before the provider's own
		// type check is consulted.
		final boolean existsNodeAnnotationsErrors = isExistsNodeAnnotationsErrors();
		if (existsNodeAnnotationsErrors) {
			return false;
		}
		
		final boolean typeValidationCondition = isValidByValueProvider(aValue);
		return typeValidationCondition;
	}
	
	private boolean isValidByValueProvider(final String aValue) {
		final INodeValueProvider valueProvider = getValueProvider();
		if (valueProvider == null) {
			// Without a provider there is nothing to check, so the value counts as valid.
			return true; // paranoia check
		}
		
		final boolean typeValidationCondition = valueProvider.isValid(aValue);
		return typeValidationCondition;
	}
	
	/**
	 * Null when the value is valid; otherwise a non-blank explanation, falling back to the generic
	 * invalid-value message.
	 */
	protected String getValidTooltip(final String aValue) {
		String tooltip = null;
		
		final boolean valid = isValid(aValue);
		if (! valid) {
			tooltip = getValidTooltipTextForInvalidValue(aValue);
			
			if (StringUtilities.isEmptyWithIgnoreWhiteSpace(tooltip)) {
				tooltip = XMLEditorMessages.INVALID_VALUE;
			}
		}
		
		return tooltip;
	}
	
	protected String getValidTooltipTextForInvalidValue(final String aValue) {
		final StringBuffer retVal = new StringBuffer();
		
		// Annotation errors are listed one per line. Without them, a non-empty value gets the
		// generic message with the value in parentheses. The provider's hint is appended whenever
		// its own check fails.
		final List<String> errors = getNodeAnnotationsErrors();
		final int length = errors.size();
		if (length > 0) {
			for (int i=0, size=length; i < size; i++) {
				final String error = errors.get(i);
				StringUtils.appendNewLineText(retVal, error);
			}
		}
		else if (! StringUtilities.isEmpty(aValue)) {
			retVal.append(XMLEditorMessages.INVALID_VALUE + " (" + aValue + ")");
		}
		// else error is unknown
		
		final boolean typeValidationCondition = isValidByValueProvider(aValue);
		if (! typeValidationCondition) {
			final INodeValueProvider valueProvider = getValueProvider();
			if (valueProvider != null) {
				final String typeValidValueTooltip = valueProvider.getValidValueTooltip();
				if (! StringUtilities.isEmpty(typeValidValueTooltip)) {
					StringUtils.appendNewLineText(retVal, typeValidValueTooltip);
				}
			}
		}
		
		String tooltip = retVal.toString();
		
		if (StringUtilities.isEmptyWithIgnoreWhiteSpace(tooltip)) {
			tooltip = XMLEditorMessages.INVALID_VALUE;
		}
		
		return tooltip;
	}
	
	
	protected List<String> getNodeAnnotationsErrors() {
		final INodeValueProvider valueProvider = getValueProvider();
		
		List<String> resultList = Collections.emptyList();
		
		// Errors can be looked up only when both providers are present; otherwise the result is an
		// empty list.
		if ((valueProvider != null) && (mDynamicDataProvider != null)) {
			Node node = valueProvider.getNode();
			String childNodeName = null;
			String name = valueProvider.getNodeName();
			
			final INodeDeclaration nodeDeclaration = valueProvider.getNodeDeclaration();
			// The flag passed along with the lookup is taken from the declaration's type code.
			boolean isChildAttribute = nodeDeclaration.getType() == 1;
			
			// Attributes and missing nodes carry no annotations of their own, so the lookup moves
			// to the parent node and names this node as the child.
			if ((node instanceof Attr) || (node == null)) { // errors are looked up at the parent node
				final INodeValueProvider parentValueProvider = valueProvider.getParent();
				if (parentValueProvider != null) {
					final Node parentNode = parentValueProvider.getNode();
					if (parentNode != null) {
						node = parentNode;
						childNodeName = name;
					}
				}
			}
			
			final String[] nodeAnnotationsErrors = mDynamicDataProvider.getNodeAnnotationsErrors(node, childNodeName, isChildAttribute);
			if ((nodeAnnotationsErrors != null) && (nodeAnnotationsErrors.length > 0)) {
				// show all error messages even if duplicated
				resultList = new ArrayList<String>(nodeAnnotationsErrors.length);
				for (int i=0; i < nodeAnnotationsErrors.length; i++) {
					final String error = nodeAnnotationsErrors[i];
					// skip "cvc" schema validation messages
					if ((error != null) && ! error.startsWith("cvc")) {
						resultList.add(error);
					}
				}
				
				return resultList;
			}
		}
		
		return resultList;
    }
	
	protected boolean isExistsNodeAnnotationsErrors() {
		final INodeValueProvider valueProvider = getValueProvider();
		if ((valueProvider == null) || (mDynamicDataProvider == null)) {
			return false;
		}

		if (mDynamicDataProvider == null) {
			return false; // unknown
		}
		
		final List<String> errors = getNodeAnnotationsErrors();
		if ((errors != null) && ! errors.isEmpty()) {
			return true;
		}
		
		return false;
	}
	
	public boolean isEnableFireChangeValue() {
		return mEnableFireChangeValue;
	}
	
	@Override
	public INodeEditorValueProvider getNodeEditorValueProvider() {
		// Created lazily on first request and reused after that.
		if (mNodeEditorValueProvider == null) {
			mNodeEditorValueProvider = new NodeEditorValueProvider();
		}
		
		return mNodeEditorValueProvider;
	}
	
	/**
	 * Exposes this editor to other code: listeners and reads go to the node value provider, while
	 * setValue goes through setControlValue without clearing the undo stack.
	 */
	private class NodeEditorValueProvider implements INodeEditorValueProvider {
		
		@Override
		public void addValueChangeListener(final IValueChangeListener aListener) {
			BaseNodeEditor.this.getValueProvider().addValueChangeListener(aListener);
		}
		
		@Override
		public void removeValueChangeListener(final IValueChangeListener aListener) {
			BaseNodeEditor.this.getValueProvider().removeValueChangeListener(aListener);
		}
		
		@Override
		public String getValue() {
			return BaseNodeEditor.this.getValueProvider().getValue();
		}
		
		@Override
		public void setValue(String aNewValue) {
			BaseNodeEditor.this.setControlValue(aNewValue, false);
		}
		
		@Override
		public boolean isValidValue(String aValue) {
			return BaseNodeEditor.this.isValid(aValue);
		}

		@Override
		public INodeEditor getNodeEditor() {
			return BaseNodeEditor.this;
		}
		
	}
	
	private void useForeground(Color foreground) {
		// Does nothing while there is no base control.
		final Control control = getBaseControl();
		if (control != null) {
			control.setForeground(foreground);
		}
	}
	
	protected void useNormalForeground() {
		useForeground(mForeground);
	}
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.IDynamicNodeEditor#setFocus()
	 */
	@Override
	public boolean setFocus() {
		return getBaseControl().setFocus();
	}
	
	protected void checkValidityIndicator(final String aNewValue) {
		// Shows the error decoration and error label when the value is invalid, and hides both
		// when it is valid.
		final boolean valid = isValid(aNewValue);
		controlValidityErrorIndicator(! valid, aNewValue);
	}
	
	@Override
	public void refreshValidityIndicator() {
		final String value = getValueOfValueProvider();
		checkValidityIndicator(value);
	}
	

	/**
	 * Show or removes the control validity error indicator.
	 * Precondition: The editor control must be created
	 * @param show
	 */
	protected synchronized void controlValidityErrorIndicator(boolean show, final String value) {
		// Returning early here avoids creating a decoration only to hide it when no error was ever
		// shown.
		if (! show && (mValidityErrorControlDecoration == null)) {
			return;// nothing to hide
		}
		
		final ControlDecoration controlDecoration = getControlDecoration();
		if (controlDecoration != null) {
			if (show) {
				final String validityTooltip = getValidTooltipTextForInvalidValue(value);
				// A blank text would leave the previous description in place, so only non-blank
				// text replaces it.
				if (! StringUtilities.isEmptyWithIgnoreWhiteSpace(validityTooltip)) {
					controlDecoration.setDescriptionText(validityTooltip);
				}

				controlDecoration.show();
				
				setErrorLabelState(true, validityTooltip);	

				// repaint the parent to make the decoration visible
				final Control control = controlDecoration.getControl();
				Composite parent = control.getParent();
				// Redrawing the parent is needed because the decoration image is painted outside
				// the control's own bounds.
				parent.redraw();
			}
			else {
				controlDecoration.hide();
				
				setErrorLabelState(false, "");
			}
		}
	}

	/**
	 * Creates and returns the control decoration to indicate control validity errors.
	 */
	protected ControlDecoration getControlDecoration() {
		
		if (mValidityErrorControlDecoration == null) {
			Control control = getBaseControl();

			// Needs the base control to exist; it is placed at the top left with a 2-pixel gap and
			// stays visible without focus.
			ControlDecoration controlDecoration = new ControlDecoration(control, CONTROL_VALIDITY_ERROR_POSITION);
			controlDecoration.setImage(CONTROL_VALIDITY_ERROR_IMAGE);
			controlDecoration.setShowOnlyOnFocus(false);
			controlDecoration.setMarginWidth(CONTROL_DECORATION_MARGIN_WIDTH);
			mValidityErrorControlDecoration = controlDecoration;
		}
		
		return mValidityErrorControlDecoration;
	}
	
	/**
	 * Open a warning dialog with the specified title and message
	 */
	protected void openWarningDialog(final String aTitle, final String aMessage) {
		Control control = getBaseControl();

		Shell shell = control.getShell();
		MessageDialog.openWarning(shell, aTitle, aMessage);
	}
	
	@Override
	public boolean isEnabled() {
		Control baseControl = getBaseControl();
		return baseControl.isEnabled();
	}
	
	@Override
	public void setEnabled(final boolean enabled) {
		Control baseControl = getBaseControl();
		
		setEnabled(enabled, baseControl);
	}
	
	/**
	 * A plain control is simply toggled. A composite is walked breadth-first, and the leaf
	 * controls are toggled except those marked with DISABLE_ENABLED_OF_CONTROL.
	 */
	protected final void setEnabled(final boolean enabled, final Control aBaseControl) {
		aBaseControl.setEnabled(enabled);
		
		if (aBaseControl instanceof Composite) {
			LinkedList<Composite> children = new LinkedList<Composite>();
			children.addLast((Composite) aBaseControl);
			
			final List<Control> controls = new ArrayList<Control>();
			while (! children.isEmpty()) {
				Composite parent = children.removeFirst();
				
				Control[] childrenOfChildren = parent.getChildren();

				// A Combo is a Composite in SWT, but it is toggled as one unit rather than through
				// its internal children. A composite with no children is toggled itself.
				if (! (parent instanceof Combo) && (childrenOfChildren != null) && (childrenOfChildren.length > 0)) {
					for (int i = 0, sizei = childrenOfChildren.length; i < sizei; i++) {
						Control child = childrenOfChildren[i];
						
						if (child instanceof Composite) {
							children.addLast((Composite) child);
						}
						else {
							Object data = child.getData(DISABLE_ENABLED_OF_CONTROL);
							if (! Boolean.TRUE.equals(data)) { // Label #errorLabel should not be disabled
								controls.add(child);
							}
						}
					}
				}
				else {
					controls.add(parent);
				}
			}
			
			if (! controls.isEmpty()) {
				for (Control control : controls) {
					control.setEnabled(enabled);
				}
			}
			else {
				// If the walk found no leaf to toggle, the base control's own state is already
				// set, and it is set again here.
				aBaseControl.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean isFocusControl() {
		Control baseControl = getBaseControl();
		return baseControl.isFocusControl();
	}

	/**
	 * Final so the base visibility and reset handling always runs before the subclass hook.
	 */
	@Override
	public final void changeAnotherEditor(final INodeEditorSettings aNodeEditorSettings, final PropertyChangeEvent aEvent) {
		internalChangeAnotherEditorValue(aEvent);
		onChangeAnotherEditorValue(aNodeEditorSettings, aEvent);
	}

	/**
	 * Hook for subclasses, called after the value of another editor has changed.
	 */
	protected void onChangeAnotherEditorValue(final INodeEditorSettings aNodeEditorSettings, final PropertyChangeEvent aEvent) {
	}
	
	/**
	 * The event's source must be a NodeValueProvider; a source of another type throws
	 * ClassCastException.
	 */
	private void internalChangeAnotherEditorValue(final PropertyChangeEvent aEvent) {
		if (! mVisibleWhenValuesMap.isEmpty()) {
			if (aEvent != null) {
				// Cache master value
				final String newValue = (String) aEvent.getNewValue();
				final String masterNodeName = ((NodeValueProvider) aEvent.getSource()).getNodeName();
				mMasterNodeValues.put(masterNodeName, newValue);
			}
			
			// AND mode starts visible and any non-matching master hides the editor; OR mode starts
			// hidden and any matching master shows it. With A="x" allowed {x} and B="y" allowed
			// {z}, AND hides and OR shows.
			boolean visible = ! mVisibleWhenOr;
			// A master with no value set in the map never matches, so in AND mode it hides the
			// editor.
			for (final Map.Entry<String, String> entry : mMasterNodeValues.entrySet()) {
				final boolean visibleForMaster = isVisibleForMaster(entry);
				if (visibleForMaster == mVisibleWhenOr) {
					visible = mVisibleWhenOr;
					break;
				}
			}
			
			setVisible(visible, HideType.VISIBLE_WHEN);
		}
		
		// Reset runs only for real change events; a refresh with a null event never clears the
		// value.
		if ((aEvent != null) && ! mResetWhenValuesMap.isEmpty()) {
			// cache master value
			final String newValue = (String) aEvent.getNewValue();
			final String masterNodeName = ((NodeValueProvider) aEvent.getSource()).getNodeName();
			mMasterNodeValues.put(masterNodeName, newValue);
			
			boolean reset = false;
			for (final Iterator<Map.Entry<String, String>> it = mMasterNodeValues.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<String, String> entry = it.next();
				final String key = entry.getKey();
				final String value = entry.getValue();
				
				final Set<String> resetValusSet = mResetWhenValuesMap.get(key);
				final boolean resetForMaster = (resetValusSet != null) && resetValusSet.contains(value);
				
				if (resetForMaster) {
					reset = true;
					break;
				}
			}
			
			// Clearing goes through changeValue, so it respects the firing switch and triggers the
			// usual follow-up work.
			if (reset) {
				changeValue("");
			}
		}
	}
	
	private boolean isVisibleForMaster(final Map.Entry<String, String> entry) {
		final String key = entry.getKey();
		final String value = entry.getValue();
		
		// Matching is exact and case-sensitive against the trimmed configured values.
		final Set<String> visibleValusSet = mVisibleWhenValuesMap.get(key);
		final boolean visibleForMaster = (visibleValusSet != null) && visibleValusSet.contains(value);
		
		return visibleForMaster;
	}
	
	public boolean isHideLabel() {
		return mHideLabel;
	}
	
	public void setHideLabel(boolean aHideLabel) {
		this.mHideLabel = aHideLabel;
	}

	public int getControlHorizontalIndent() {
		return mControlHorizontalIndent;
	}
	
	public void setControlHorizontalIndent(int aControlHorizontalIndent) {
		this.mControlHorizontalIndent = aControlHorizontalIndent;
	}

	@Override
	public void dispose() {
		// Hover managers and the decoration are released first, then the providers are dropped,
		// then the widgets are disposed.
		if ((mLabelHoverInformationControlManager != null) && ! mLabelHoverInformationControlManager.isDisposed()) {
			mLabelHoverInformationControlManager.dispose();
			mLabelHoverInformationControlManager = null;
		}
		
		if ((mControlHoverInformationControlManager != null) && ! mControlHoverInformationControlManager.isDisposed()) {
			mControlHoverInformationControlManager.dispose();
			mControlHoverInformationControlManager = null;
		}
		
		if (mValidityErrorControlDecoration != null) {
			mValidityErrorControlDecoration.dispose();
			mValidityErrorControlDecoration = null;
		}
		
		mSettings = null;
		mDynamicDataProvider = null;
		if (mValueProvider != null) {
			mValueProvider.dispose();
			mValueProvider = null;
		}
		mNodeEditorValueProvider = null;
		
		// The base control is disposed along with the label and error widgets; after this,
		// isDisposed reports true.
		Control baseControl = getBaseControl();
		SWTUtils.dispose(baseControl);
		SWTUtils.dispose(mLabel);
		mLabel = null;
		SWTUtils.dispose(mErrorLabel);
		mErrorLabel = null;
		SWTUtils.dispose(mErrorLabelDelim);
		mErrorLabelDelim = null;
		
		SWTUtils.dispose(mForeground);
		mForeground = null;
	}
	
	protected Shell getShell() {
		Control baseControl = getBaseControl();
		
		if (baseControl == null) {
			return null;
		}
		else {
			return baseControl.getShell();
		}
	}
	
	protected Display getDisplay() {
		Control baseControl = getBaseControl();
		
		if (baseControl == null) {
			return null;
		}
		else {
			return baseControl.getDisplay();
		}
	}

	/**
	 * Returns the plain tooltip text, not the HTML form used by the hover managers.
	 */
	@Override
	public String getHoverContent(Control aControl) {
		return getSettings().getTooltipText();
	}
	
	private void setErrorLabelState(final boolean visible, final String message) {
		if (mErrorLabel != null) {
			mErrorLabel.setVisible(visible);
			GridData gridData = (GridData) mErrorLabel.getLayoutData();
			// Excluding the label from the GridLayout keeps a hidden error row from reserving
			// space; the spacer follows the same state.
			gridData.exclude = ! visible;
			
			if (mErrorLabelDelim != null) {
				GridData gridDataDelim = (GridData) mErrorLabelDelim.getLayoutData();
				gridDataDelim.exclude = gridData.exclude;
			}
			
			if (visible) {
				mErrorLabel.setText((message != null) ? message : "");
			}
			
			// Showing or hiding the row changes the editor's height, so the enclosing section is
			// reflowed.
			refreshSectionLayout();
		}
	}
	
	/**
	 * Reflows the section that contains this node editor.
	 */
	protected void refreshSectionLayout() {
		final Section section = getSection();
		if (section != null) {
			SWTUtils.reflow(section);
		}
	}
	
	/**
	 * Get the section for this node editor
	 * @return Section or null if no section exists
	 */
	private Section getSection() {
		// Walks up from the base control to the nearest Section ancestor; null when there is none.
		// The base control must exist.
		final Control control = getBaseControl();
		
		Section result = null;
		Composite parent = control.getParent();
		while (parent != null) {
			if (parent instanceof Section) {
				result = (Section) parent;
				break;
			}
			parent = parent.getParent();
		}
		
		return result;
	}
	
	/**
	 * Create the context menu
	 */
	protected void createContextMenu() {
		Control control = getBaseControl();
		// An exact Composite gets no menu; subclasses of Composite and ordinary controls do.
		if ((control != null) && ! control.getClass().equals(Composite.class)) {
			final MenuManager mgr = new MenuManager("#PopUp");
			mgr.add(new Separator("additions"));
			// Because all items are removed on each show, menuAboutToShow rebuilds the menu with
			// fresh enablement every time it opens.
			mgr.setRemoveAllWhenShown(true); // the items are added again in menuAboutToShow()
			mgr.addMenuListener(this);

			final Menu menu = mgr.createContextMenu(control);
			control.setMenu(menu);
		}
	}

	@Override
	public void menuAboutToShow(IMenuManager aManager) {
		if (mChangeToIniValueAvailable) {
			aManager.add(new ChangeToIniParamAction());
			aManager.add(new Separator());
		}
		
		// Enabled only when the node holds a value and a default exists; it removes the node's
		// value through resetNode and then reloads the control.
		aManager.add(new Action(XMLEditorMessages._UI_MENU_RESET_TO_DEFAULT_VALUE) {
			@Override
			public void run() {
				final INodeValueProvider valueProvider = getValueProvider();
				valueProvider.resetNode();
				
				refreshValue();
			}
			
			@Override
			public boolean isEnabled() {
				final INodeValueProvider valueProvider = getValueProvider();
				final String value = valueProvider.getValue();
				
				boolean result = false;
				
				if (value != null) {
					final String defaultValue = valueProvider.getDefaultValue();
					result = (defaultValue != null);
				}
				
				return result;
			}
		});
		
		aManager.add(new ShowDefaultValueAction());
		
		// Optional fields also offer a delete action; required ones do not.
		final boolean required = getSettings().isRequired();
		if (! required) {
			aManager.add(new DeleteValueAction(required));
		}
	}
	
	@Override
	public boolean isComplete() {
		return true;
	}
	
	protected String getMasterNodeName() {
		return mMasterNodeName;
	}
	
	/**
	 * Collects the label (null when hidden), the base control and, recursively, the sub-editors'
	 * controls; callers must skip null entries.
	 */
	protected void getControls(final List<Control> aResultControls) {
		aResultControls.add(mLabel);
		aResultControls.add(getBaseControl());
		
		final List<BaseNodeEditor> subEditors = getSubEditors();
		if ((subEditors != null) && ! subEditors.isEmpty()) {
			for (final BaseNodeEditor subEditor : subEditors) {
				subEditor.getControls(aResultControls);
			}
		}
	}
	
	protected List<BaseNodeEditor> getSubEditors () {
		return null;
	}
	
	/**
	 * The last call wins: showing through any rule clears the recorded hide type, even if another
	 * rule had hidden the editor.
	 */
	private void setVisible(final boolean visible, final HideType hideType) {
		mLastVisible = visible;
		mLastHideType = (! visible) ? hideType : null;
		
		final List<Control> controls = new ArrayList<Control>();
		getControls(controls);
		
		for (int i = 0, sizei = controls.size(); i < sizei; i++) {
			final Control control = controls.get(i);
			if (control != null) {
				setVisibleControl(control, visible);
			}
		}
		
		// When shown, the validity indicator is recomputed. When hidden, the error row is excluded
		// so it takes no space.
		if (visible) {
			refreshValidityIndicator();
		}
		else {
			setErrorLabelState(false, "");
		}
		
		refreshSectionLayout();
	}
	
	private void setVisibleControl(final Control control, final boolean visible) {
		final Object controlLayoutData = control.getLayoutData();
		GridData gridData = null;
		// A control with no layout data receives GridData so it can be excluded. Controls with
		// another kind of layout data are left as they are.
		if (controlLayoutData == null) {
			gridData = new GridData();
			control.setLayoutData(gridData);
		}
		else if (controlLayoutData instanceof GridData) {
			gridData = (GridData) controlLayoutData;
		}
		
		if (gridData != null) {
			gridData.exclude = ! visible;
			control.setVisible(visible);
		}
	}
	
	protected boolean isEnableSetting() {
		return mEnableSetting;
	}
	
	
	private class ShowDefaultValueAction extends Action {
		
		private ShowDefaultValueAction() {
			super(XMLEditorMessages._UI_MENU_SHOW_DEFAULT_VALUE);
		}
		
		/**
		 * Prefers the node that holds the default value and falls back to its default parent; null
		 * disables the action.
		 */
		private Node getDefaultNode() {
			final INodeValueProvider valueProvider = getValueProvider();
			
			Node defaultNode = null;
			if (valueProvider != null) {
				defaultNode = valueProvider.getDefaultNode();
				if (defaultNode == null) {
					// Default parent node
					defaultNode = valueProvider.getDefaultParentNode();
				}
			}
			
			return defaultNode;
		}
		
		@Override
		public void run() {
			
			final Node defaultNode = getDefaultNode();
			final INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
			dynamicDataProvider.selectTreeNode(defaultNode);
		}
		
		@Override
		public boolean isEnabled() {
			final Node defaultNode = getDefaultNode();
			if (defaultNode != null) {
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * Removes the node's value with resetNode and reloads the control; enabled only for optional
	 * fields that currently hold a non-empty value.
	 */
	private class DeleteValueAction extends Action {
		private final boolean mRequired;
		
		private DeleteValueAction(final boolean aRequired) {
			super(XMLEditorMessages._UI_MENU_DELETE_VALUE);
			mRequired = aRequired;
		}
		
		@Override
		public void run() {
			final INodeValueProvider valueProvider = getValueProvider();
			valueProvider.resetNode();
			
			refreshValue();
		}
		
		@Override
		public boolean isEnabled() {
			final String value = getValueOfValueProvider();
			if (! mRequired && ! StringUtilities.isEmpty(value)) {
				return true;
			}
			
			return false;
		}
	}
	
	private class ChangeToIniParamAction extends Action {
		
		@Override
		public String getText() {
			return XMLEditorMessages._UI_MENU_CHANGE_TO_INI_PARAM;
		}
		
		@Override
		public void run() {
			// Builds an ini reference from the declared node name and writes it straight to the
			// value provider, so the changeValue follow-ups and the format job are not triggered;
			// refreshValue then shows it.
			final String name = getSettings().getNodeDeclaration().getName();
			final String newValue = IniVariableUtils.convertValueToIni(name, "");
			
			final INodeValueProvider valueProvider = getValueProvider();
			valueProvider.setValue(newValue);
			refreshValue();
		}
	}
	
	protected boolean isAvailableChangeToIniValue() {
		return mChangeToIniValueAvailable;
	}
	
	protected void setAvailableChangeToIniValue(boolean aChangeToIniValueAvailable) {
		this.mChangeToIniValueAvailable = aChangeToIniValueAvailable;
	}
	
	public int getErrorLabelDelimColumns() {
		return mErrorLabelDelimColumns;
	}

	public void setErrorLabelDelimColumns(int aErrorLabelDelimColumns) {
		this.mErrorLabelDelimColumns = aErrorLabelDelimColumns;
	}
	
	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditor#selectAll()
	 */
	@Override
	public void selectAll() {
		final Control control = getBaseControl();
		// Only Text controls support selection here; for other controls the call does nothing.
		if (control instanceof Text) {
			((Text) control).selectAll();
		}
	}

	protected boolean isInitialized() {
		return mInitialized;
	}
	
	@Override
	public boolean isDisposed() {
		final Control control = getBaseControl();
		// An editor whose base control was never created also counts as disposed.
		final boolean result = (control == null) || control.isDisposed();
		return result;
	}
	
	/**
	 * Runs on the UI thread once the debounce delay has passed and asks the dynamic data provider
	 * to format the edited node.
	 */
	private class FormatJob extends WorkbenchJob {

		public FormatJob(final Display jobDisplay, final String name) {
			super(jobDisplay, name);
		}

		public FormatJob(final String name) {
			super(name);
		}

		@Override
		public IStatus runInUIThread(final IProgressMonitor monitor) {
			final INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
			
			// The provider may have been dropped by dispose before the delayed run, so a null
			// provider skips formatting.
			if (dynamicDataProvider != null) {
				final Node targetNode = getValueProvider().getNode();
				
				dynamicDataProvider.format(targetNode);
			}
			
			return Status.OK_STATUS;
		}
		
	}
	
	/**
	 * Parsed form of "static-visible-when-xpath": the xpath, whether a match shows or hides the
	 * editor, and the optional exact values.
	 */
	private static class StaticVisibleWhenData {
		private String mXPath;
		
		private boolean mShow;
		
		/** null if no values are given */
		private Set<String> mValues;
		
		/**
		 * The xpath runs up to the first ";". An optional "!" marks hide, followed by
		 * comma-separated values, each of which must be non-empty.
		 */
		private static final String STATIC_VISIBLE_WHEN_DATA_REGEX = "(?<xpath>[^;]+)(?:[;](?<hide>[!])?(?<values>(?:[^,]+)(?:,(?:[^,]+))*)?)?";
		
		private static final Pattern STATIC_VISIBLE_WHEN_DATA_REGEX_PATTERN = Pattern.compile(STATIC_VISIBLE_WHEN_DATA_REGEX);
		
		/**
		 * Create a new StaticVisibleWhenData
		 * @param aParam
		 * @return StaticVisibleWhenData (without comma values: values are null) or null if the param is empty or has an invalid format
		 */
		private static StaticVisibleWhenData valueOf(final String aParam) {
			if (StringUtilities.isEmpty(aParam)) {
				return null;
			}
			
			final Matcher matcher = STATIC_VISIBLE_WHEN_DATA_REGEX_PATTERN.matcher(aParam);
			// find() accepts the first matching span instead of requiring the whole string.
			// "/starter:EventServer;A,B" gives xpath "/starter:EventServer", show true and values
			// {A,B}.
			if (matcher.find()) {
				final StaticVisibleWhenData result = new StaticVisibleWhenData();
				
				result.mXPath = matcher.group("xpath");
				
				final String hide = matcher.group("hide");
				result.mShow = StringUtilities.isEmpty(hide);
				
				final String values = matcher.group("values");
				// "/a;!" yields hide with null values, so the rule then tests whether the node
				// exists. Values are not trimmed.
				if (! StringUtilities.isEmpty(values)) {
					result.mValues = new HashSet<String>();
					
					String[] split = values.split("[,]");
					for (int i = 0, sizei = split.length; i < sizei; i++) {
						result.mValues.add(split[i]);
					}
				}
				
				return result;
			}
			
			return null;
		}
		
		
		/**
		 * @return the mXPath
		 */
		public String getXPath() {
			return this.mXPath;
		}
		
		/**
		 * @return the mShow
		 */
		public boolean isShow() {
			return this.mShow;
		}
		
		/**
		 * @return the mValues
		 */
		public Set<String> getValues() {
			return this.mValues;
		}
		
	}
	
	/**
	 * Exact membership in values-to-hide is checked first, then a full regex match. With
	 * values-to-hide "false;true", the value "true" hides the editor.
	 */
	private boolean isVisibleByValue(final String aValue) {
		// values-to-hide 
		if (mValuesToHide != null) {
			final boolean contains = mValuesToHide.contains(aValue);
			if (contains) {
				return false;
			}
		}
		
		// regex-to-hide
		if (mRegexToHidePattern != null) {
			final Matcher matcher = mRegexToHidePattern.matcher(aValue);
			if (matcher.matches()) {
				return false;
			}
		}
		
		return true;
	}
	
	private void refreshVisibleByValue(final String aValue) {
		// Null values leave visibility unchanged.
		if (aValue == null) {
			return;
		}
		
		// If another rule hid the editor, hide-by-value leaves it hidden; it acts only when the
		// editor is visible or was hidden by value.
		if ((mLastHideType != null) && ! HideType.HIDE_BY_VALUE.equals(mLastHideType)) {
			return;
		}
		
		final boolean visible = isVisibleByValue(aValue);
		// After the early return above, this call happens only when visibility by value actually
		// flips, which avoids needless layout passes.
		if ((mLastVisible != visible) && (! visible || ((mLastHideType == null) || (mLastHideType == HideType.HIDE_BY_VALUE)))) {
			setVisible(visible, HideType.HIDE_BY_VALUE);
		}
	}
	
	@Override
	public String toString() {
		String simpleClassName = getClass().getSimpleName();
		// Needs a value provider with a node declaration; for example "TextNodeEditor( port )".
		String nodeName = getValueProvider().getNodeDeclaration().getName();
		return simpleClassName + "( " + nodeName + " )";
	}

	/**
	 * Returns the value of the first provider whose node name equals the given name, or null if
	 * none matches.
	 */
	protected String findChildValue(List<NodeValueProvider> aChildValueProviders, String aChildAttribName) {
		for (NodeValueProvider vp : aChildValueProviders) {
			if (aChildAttribName.equals(vp.getNodeName())) {
				return vp.getValue();
			}

		}

		return null;
	}

}
