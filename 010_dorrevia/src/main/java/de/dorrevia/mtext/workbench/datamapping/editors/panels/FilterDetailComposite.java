/*
 * Provides an SWT panel for editing the filter condition of one path node, in one of three forms:
 * a numeric index, a simple "operand operator operand" comparison, or free text typed by the user.
 * setData or setPathModelNode loads a node by parsing its condition string into whichever form
 * fits. Each later edit of a field selects that form's radio button, rebuilds the condition string
 * with getCondition, writes it back onto the node and notifies the registered ChangeListeners.
 * When a matching or user text field loses focus after an edit, `$` names in it are checked
 * against the data mapping model's parameters. Unknown names are added to the model, and names
 * that differ only in case are rewritten to the declared spelling. setData must run before focus
 * can leave an edited field, because that check reads the data mapping model.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.panels;

import de.dorrevia.mtext.format.datamapping.DataMappingModel;
import de.dorrevia.mtext.format.datamapping.DataMappingParameter;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.datamapping.model.PathModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.tools.util.ObjectUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Scanner;
import java.util.regex.MatchResult;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FilterDetailComposite extends Composite {
	/**
	 * Used to create and adapt every child widget, so the panel matches the form's look.
	 */
	private FormToolkit mFormToolkit;
	
	/**
	 * Node whose condition is shown and edited; while it is null, edits change no model and fire
	 * no listeners.
	 */
	private PathModelNode mPathModelNode;
	
	private static final int BORDER_STYLE = SWT.NONE;
	private static final int RADIO_BUTTON_STYLE = SWT.RADIO | SWT.LEFT;
	/**
	 * Option codes returned by getXPathFilterOptionSelection and switched on in getCondition(int);
	 * -1 there means no radio is selected.
	 */
	private static final int XPATH_FILTER_OPTION_USER = 0;
	private static final int XPATH_FILTER_OPTION_INDEX = 1;
	private static final int XPATH_FILTER_OPTION_MATCHING = 2;
	/**
	 * Entries of the operator combo in display order; index 0, "=", is the default chosen on
	 * creation and by clearFilterValues.
	 */
	private static final String[] RELATIONAL_OPERATORS = { "=", "!=", "<", ">", "<=", ">=" }; 

	/**
	 * Listeners notified by fireValueChanged after the node's condition has been rewritten.
	 */
	private List<ChangeListener> mListeners = new ArrayList<ChangeListener>();
	
	private Group groupXPathFilterDetail;
	/**
	 * The three radio buttons, added in creation order; selectXPathFilterOptions walks this list
	 * to keep exactly one of them selected.
	 */
	private List<Button> groupXPathFilterDetailButtonList = new ArrayList<Button>();
	
	/**
	 * Blocks fireValueChanged while a new node is being loaded and while listeners are running, so
	 * neither causes a nested notification.
	 */
	private boolean mEnabledFireListeners = true;
	
	private Button radioXPathFilterOptionIndex;
	private Button radioXPathFilterOptionMatching;
	private Button radioXPathFilterOptionUser;
	
	private Text textXPathFilterIndex;
	private Text textFilterMatching1;
	private AutoCompleteTextHelper mAutoCompleteTextHelper1;
	private Combo comboFilterMatchingRelationalOperator;
	private Text textFilterMatching2;
	private AutoCompleteTextHelper mAutoCompleteTextHelper2;
	private Text textXPathFilterUserCondition;
	
	private SourceModelNode mSourceModelNode;
	private DataMappingModel mDataMappingModel;

	/**
	 * Set by the field's modify listener and cleared on focus gained, so the parameter check on
	 * focus lost runs only if the field was edited during the current focus.
	 */
	protected boolean mMatchOper2Changed;
	protected boolean mMatchOper1Changed;
	protected boolean mUserConditionChanged;
	
	public FilterDetailComposite(Composite parent, int style, FormToolkit formToolkit) {
		super(parent, style);
		mFormToolkit = formToolkit;
		init();
	}
	
	/**
	 * Builds the group as a two-column grid: each option adds a radio and a label in one row, then
	 * a composite spanning both columns below them, so the three create calls must keep this
	 * order.
	 */
	private void init() {
		GridLayout selfLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(selfLayout);
		setLayout(selfLayout);
		
		groupXPathFilterDetail = new Group(this, BORDER_STYLE);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		groupXPathFilterDetail.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginTop = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 10;
		groupXPathFilterDetail.setLayout(gridLayout);
		mFormToolkit.adapt(groupXPathFilterDetail);
		createXPathFilterDetailOptionIndex(groupXPathFilterDetail);
		createXPathFilterDetailOptionMatching(groupXPathFilterDetail);
		createXPathFilterDetailOptionUserCondition(groupXPathFilterDetail);
	}
	
	/**
	 * Index option: a text field that accepts only integer input; any change to it selects the
	 * index radio.
	 */
	private void createXPathFilterDetailOptionIndex(Composite group) {
		radioXPathFilterOptionIndex = mFormToolkit.createButton(group, "", RADIO_BUTTON_STYLE);
		groupXPathFilterDetailButtonList.add(radioXPathFilterOptionIndex);

		Label label = mFormToolkit.createLabel(group, Messages.getLabel("xpath.filter.index.label"));
		// Clicking the label acts like clicking the radio, because the radios are created with
		// empty text.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionIndex);
			}
		});
		
		Composite composite = mFormToolkit.createComposite(group);
		GridLayout gridLayoutComposite = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(gridLayoutComposite);
		composite.setLayout(gridLayoutComposite);
		GridData gridDataComposite = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridDataComposite.horizontalSpan = 2;
		composite.setLayoutData(gridDataComposite);
		
		textXPathFilterIndex = mFormToolkit.createText(composite, "");
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.minimumWidth = 50;
		textXPathFilterIndex.setLayoutData(gridData);

		radioXPathFilterOptionIndex.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onModifyFilterDetail();
			}
		});
		
		textXPathFilterIndex.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				String text = e.text;
				e.doit = true;
				if (text != null && text.length() != 0) {
					try {
						Integer.valueOf(text);
						e.doit = true;
					} catch (NumberFormatException e1) {
						e.doit = false;
					}
				}
			}
		});
		// Selecting the radio also writes the new index into the node through
		// onModifyFilterDetail.
		textXPathFilterIndex.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionIndex);
			}
		});
	}

	/**
	 * Matching option: two auto-complete operand fields with a read-only operator combo between
	 * them, laid out in three columns.
	 */
	private void createXPathFilterDetailOptionMatching(Group group) {
		int horizontalIndent = 0;
		String completeTextDecorationDescription = Messages.getString("xpath.filter.matching.controldecoration.descrition");
		
		radioXPathFilterOptionMatching = mFormToolkit.createButton(group, "", RADIO_BUTTON_STYLE);
		groupXPathFilterDetailButtonList.add(radioXPathFilterOptionMatching);

		Label label = mFormToolkit.createLabel(group, Messages.getLabel("xpath.filter.matching.label"));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionMatching);
			}
		});
		
		Composite composite = mFormToolkit.createComposite(group);
		GridData gridDataComposite = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridDataComposite.horizontalSpan = 2;
		composite.setLayoutData(gridDataComposite);
		GridLayout gridLayoutComposite = new GridLayout(3, false);
		SWTUtils.resetMarginsGridLayout(gridLayoutComposite);
		composite.setLayout(gridLayoutComposite);

		mAutoCompleteTextHelper1 = new AutoCompleteTextHelper(composite, mFormToolkit, completeTextDecorationDescription);
		textFilterMatching1 = mAutoCompleteTextHelper1.getTextWidget();
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData.horizontalIndent = horizontalIndent;
		textFilterMatching1.setLayoutData(gridData);

		comboFilterMatchingRelationalOperator = new Combo(composite, SWT.READ_ONLY);
		comboFilterMatchingRelationalOperator.setItems(RELATIONAL_OPERATORS);
		comboFilterMatchingRelationalOperator.select(0);
		GridData gridDataOper = new GridData();
		gridDataOper.horizontalIndent = horizontalIndent;
		comboFilterMatchingRelationalOperator.setLayoutData(gridDataOper);

		mAutoCompleteTextHelper2 = new AutoCompleteTextHelper(composite, mFormToolkit, completeTextDecorationDescription);
		textFilterMatching2 = mAutoCompleteTextHelper2.getTextWidget();
		GridData gridData2 = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridData2.horizontalIndent = horizontalIndent;
		textFilterMatching2.setLayoutData(gridData2);

		radioXPathFilterOptionMatching.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onModifyFilterDetail();
			}
		});
		textFilterMatching1.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionMatching);
				mMatchOper1Changed = true;
			}
		});
		textFilterMatching2.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionMatching);
				mMatchOper2Changed = true;
			}
		});
		textFilterMatching2.addFocusListener(new FocusAdapter() {
			// On focus lost, parameters are checked only if the field was edited since it gained
			// focus. checkParameters returns "" when the text has no `$` names, and such a result
			// never replaces the field. The setText call fires the modify listener again, which
			// rewrites the node with the corrected text.
			public void focusLost(FocusEvent e) {
				if (mMatchOper2Changed) {
					String text = textFilterMatching2.getText();
					String checkedText = checkParameters(text);
					if (!StringUtilities.isEmpty(checkedText) && !checkedText.equals(text)) {
						textFilterMatching2.setText(checkedText);
					}
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				mMatchOper2Changed = false;
			}
		});
		textFilterMatching1.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (mMatchOper1Changed) {
					String text = textFilterMatching1.getText();
					String checkedText = checkParameters(text);
					if (!StringUtilities.isEmpty(checkedText) && !checkedText.equals(text)) {
						textFilterMatching1.setText(checkedText);
					}
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				mMatchOper1Changed = false;
			}
		});
		comboFilterMatchingRelationalOperator.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionMatching);
			}
		});
		mFormToolkit.adapt(composite);
	}
	
	/**
	 * Registers each `$` name in text with the data mapping model and returns text with case-only
	 * mismatches corrected, or "" when text holds no `$` name. With a declared parameter "Kunde",
	 * "$kunde=1" becomes "$Kunde=1"; an undeclared "$neu" is added to the model as a parameter
	 * with a null value, and the text stays as it is. Requires setData to have set the data
	 * mapping model.
	 */
	protected String checkParameters(String text) {
		String result = text;
		List<StringWithPosition> parameters = findParameters(text);
		if (parameters.isEmpty()) {
			return "";
		}
		List<String> paramNames = mDataMappingModel.getParamNames();
		int i;
		int sizei = parameters.size();
		for (i = 0; i < sizei; i++) {
			StringWithPosition stringWithPosition = parameters.get(i);
			String newParam = stringWithPosition.value;
			String newParamDefined = newParam;
			boolean contains = false;
			// An exact match wins as soon as it is reached; the first case-insensitive match
			// supplies the declared spelling.
			for (String paramName : paramNames) {
				if (newParam.equals(paramName)) {
					contains = true;
					break;
				} else if (newParam.equalsIgnoreCase(paramName)) {
					contains = true;
					newParamDefined = paramName;
					break;
				}
			}
			if (!contains) {
				DataMappingParameter parameter = new DataMappingParameter(newParam, null);
				mDataMappingModel.addParam(parameter);
			} else {
				if (!newParam.equals(newParamDefined)) {
					if (newParam.equalsIgnoreCase(newParamDefined)) {
						// Ersetze die eingegebene Textstelle durch den korrekten Parameternamen
						int position = stringWithPosition.position;
						int paramLength = newParam.length();
						// Strings that are equal ignoring case have the same length, so this
						// replacement keeps the positions stored for later parameters valid.
						result = result.substring(0, position) + newParamDefined + result.substring(position + paramLength);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects each run of Java identifier characters that directly follows a `$`, along with the
	 * start index of the name just after the `$`. For "$a = $b", the first pass reads "a" at
	 * position 1 and resumes at index 3; the second reads "b" at position 6 and then leaves the
	 * loop. A `$` followed by no identifier character yields nothing.
	 */
	private List<StringWithPosition> findParameters(String text) {
		int length = text.length();
		List<StringWithPosition> result = new ArrayList<StringWithPosition>();
		int positionToSearch = 0;
		while (positionToSearch < length) {
			int indexOf = text.indexOf("$", positionToSearch);
			if (indexOf >= positionToSearch) {
				int strPos = indexOf + 1;
				for (; strPos < length; strPos++) {
					char ch = text.charAt(strPos);
					if (!Character.isJavaIdentifierPart(ch))
						break;
				}
				if (strPos > indexOf) {
					int startPosition = indexOf + 1;
					String newParam = text.substring(startPosition, strPos);
					if (!StringUtilities.isEmpty(newParam)) {
						StringWithPosition stringWithPosition = new StringWithPosition();
						stringWithPosition.value = newParam;
						stringWithPosition.position = startPosition;
						result.add(stringWithPosition);
					}
				}
				// The character that ended the name is skipped; it cannot be part of a name and
				// was not taken as the next `$` here.
				positionToSearch = strPos + 1;
			} else {
				positionToSearch = length;
			}
		}
		return result;
	}

	/**
	 * One parameter name found in the text, without its `$`, and the index where the name starts
	 * in that text.
	 */
	private static class StringWithPosition {
		public String value;
		public int position;
	}
	
	
	
	/**
	 * User option: a free-text condition field, checked for parameters in the same way as the
	 * matching operands.
	 */
	private void createXPathFilterDetailOptionUserCondition(Group group) {
		radioXPathFilterOptionUser = mFormToolkit.createButton(group, "", RADIO_BUTTON_STYLE);
		groupXPathFilterDetailButtonList.add(radioXPathFilterOptionUser);
		radioXPathFilterOptionUser.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The condition is written for the new selection first; if the user field is then
				// filled below, its modify listener writes the node again.
				onModifyFilterDetail();
				
				// Wenn es keinen eingegebenen Filter gibt und MATCH-Operanden gegeben sind, dann
				// wird der eingegebenen MATCH-Filter verwendet.
				String text = textXPathFilterUserCondition.getText();
				if (radioXPathFilterOptionUser.getSelection() && StringUtilities.isEmptyWithIgnoreWhiteSpace(text)) {
					String textMatch1 = textFilterMatching1.getText();
					String textMatch2 = textFilterMatching2.getText();
					if (!StringUtilities.isEmpty(textMatch1) && !StringUtilities.isEmpty(textMatch2)) {
						String condition = getCondition(XPATH_FILTER_OPTION_MATCHING);
						textXPathFilterUserCondition.setText(condition);
					}
				}
			}
		});

		Label label = mFormToolkit.createLabel(group, Messages.getLabel("xpath.filter.user.label"));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionUser);
			}
		});
		
		Composite composite = mFormToolkit.createComposite(group);
		GridData gridDataComposite = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridDataComposite.horizontalSpan = 2;
		composite.setLayoutData(gridDataComposite);
		GridLayout gridLayoutComposite = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(gridLayoutComposite);
		composite.setLayout(gridLayoutComposite);

		textXPathFilterUserCondition = mFormToolkit.createText(composite, "");
		textXPathFilterUserCondition.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		textXPathFilterUserCondition.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				selectXPathFilterOptions(radioXPathFilterOptionUser);
				mUserConditionChanged = true;
			}
		});
		textXPathFilterUserCondition.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				if (mUserConditionChanged) {
					String text = textXPathFilterUserCondition.getText();
					String checkedText = checkParameters(text);
					if (!StringUtilities.isEmpty(checkedText) && !checkedText.equals(text)) {
						textXPathFilterUserCondition.setText(checkedText);
					}
				}
			}

			@Override
			public void focusGained(FocusEvent e) {
				mUserConditionChanged = false;
			}
		});
	}
	
	/**
	 * Sets the radios by hand, since calling setSelection on a radio does not clear its siblings.
	 * It writes the condition into the node only when the given button is one of the three in the
	 * list.
	 */
	private void selectXPathFilterOptions(Button selectedRadioButton) {
		boolean foundSelectedButton = false;
		for (Button button : groupXPathFilterDetailButtonList) {
			boolean selected = button.equals(selectedRadioButton);
			button.setSelection(selected);
			if (selected) {
				foundSelectedButton = true;
			}
		}
		if (foundSelectedButton) {
			onModifyFilterDetail();
		}
	}
	
	/**
	 * The radio is selected before the text is set, so the node first receives the old field
	 * content; the modify event from setText then writes the final value.
	 */
	private void setXPathFilterIndex(int filterXPathIndex) {
		selectXPathFilterOptions(radioXPathFilterOptionIndex);
		textXPathFilterIndex.setText("" + filterXPathIndex);
	}
	
	private void setXPathFilterUser(String userCondition) {
		selectXPathFilterOptions(radioXPathFilterOptionUser);
		textXPathFilterUserCondition.setText(userCondition);
		
	}
	
	/**
	 * Each of the three setters fires a modify event, so the node ends with value1, operator and
	 * value2 joined with no spaces; " $x = 5" is stored back as "$x=5".
	 */
	private void setXPathFilterMatch(MatchData matchData) {
		selectXPathFilterOptions(radioXPathFilterOptionMatching);
		
		textFilterMatching1.setText(matchData.value1);
		comboFilterMatchingRelationalOperator.setText(matchData.relationalOperator);
		textFilterMatching2.setText(matchData.value2);
	}
	
	/**
	 * Chooses the form for the loaded condition: a string that parses as an integer goes to the
	 * index field, one that fully matches PATTERN goes to the matching fields, and anything else,
	 * including an empty condition, goes to the user field. For example, "3" becomes an index, "$x
	 * = 5" a comparison, and "position() > 2" stays user text.
	 */
	private void onSelectedXPathFilterTree() {
		PathModelNode selectedPathFilterModelNode = mPathModelNode;
		if (selectedPathFilterModelNode != null) {
			String condition = selectedPathFilterModelNode.getCondition();
			if (!StringUtilities.isEmpty(condition)) {
				Integer index = null;
				try {
					index = Integer.valueOf(condition);
				} catch (NumberFormatException e) {
				}
				if (index != null) {
					setXPathFilterIndex(index);
				} else {
					MatchData matchData = resolveMatchData(condition);
					if (matchData != null) {
						setXPathFilterMatch(matchData);
					} else {
						setXPathFilterUser(condition);
					}
				}
			} else {
				setXPathFilterUser("");
			}
		}
	}

	public PathModelNode getPathModelNode() {
		return mPathModelNode;
	}

	/**
	 * The path node is loaded first; setPathModelNode clears mSourceModelNode, which is assigned
	 * again right after. The auto-complete helpers are then reconnected to the new source and data
	 * mapping model.
	 */
	public void setData(PathModelNode pathModelNode, SourceModelNode sourceModelNode, DataMappingModel dataMappingModel) { 
		setPathModelNode(pathModelNode);
		mSourceModelNode = sourceModelNode;
		mDataMappingModel = dataMappingModel;
		
		// AutoCompletion aktualisieren
		mAutoCompleteTextHelper1.connect(mSourceModelNode, mDataMappingModel);
		mAutoCompleteTextHelper2.connect(mSourceModelNode, mDataMappingModel);
	}
	
	/**
	 * Loading only happens when the node changes. The node is set to null while the fields are
	 * cleared, so the modify events from clearing find no node and cannot overwrite the previous
	 * node's condition. Listener firing stays off until the new node's fields are filled, even if
	 * loading throws.
	 */
	public void setPathModelNode(PathModelNode pathModelNode) {
		if (!ObjectUtils.equals(pathModelNode, mPathModelNode, true)) {
			mEnabledFireListeners = false;
			try {
				mPathModelNode = null;
				mSourceModelNode = null;
				clearFilterValues();
				
				mPathModelNode = pathModelNode;
				onSelectedXPathFilterTree();
			} finally {
				mEnabledFireListeners = true;
			}
		}
	}

	/**
	 * Central write-back for all edits: it rebuilds the condition from the selected option and
	 * stores it on the node before the listeners are told.
	 */
	private void onModifyFilterDetail() {
		PathModelNode pathFilterModelNode = getSelectedPathFilterModelNode();
		if (pathFilterModelNode != null) {
			String newCondition = getCondition();
			pathFilterModelNode.setCondition(newCondition);
			fireValueChanged();
		}
	}

	public String getCondition() {
		int filterOptionSelection = getXPathFilterOptionSelection();
		return getCondition(filterOptionSelection);
	}
	
	/**
	 * Builds the condition string for the given option. For matching, the result is empty only
	 * when both operands are blank; otherwise the parts are joined without spaces, so "a", "<" and
	 * "" give "a<". An unknown option, such as -1, gives "".
	 */
	private String getCondition(int filterOptionSelection) {
		String newCondition;
		switch (filterOptionSelection) {
		case XPATH_FILTER_OPTION_INDEX:
			newCondition = textXPathFilterIndex.getText();
			break;
		case XPATH_FILTER_OPTION_MATCHING:
			String text1 = textFilterMatching1.getText();
			String text2 = textFilterMatching2.getText();
			if(StringUtilities.isEmptyWithIgnoreWhiteSpace(text1) && StringUtilities.isEmptyWithIgnoreWhiteSpace(text2)) {
				newCondition = "";
			} else {
				newCondition = textFilterMatching1.getText() + comboFilterMatchingRelationalOperator.getText() + textFilterMatching2.getText();
			}
			break;
		case XPATH_FILTER_OPTION_USER:
			newCondition = textXPathFilterUserCondition.getText();
			break;
		default:
			newCondition = "";
			break;
		}
		return newCondition;
	}

	private PathModelNode getSelectedPathFilterModelNode() {
		return getPathModelNode();
	}
	
	public void addChangeListener(ChangeListener changeListener) {
		mListeners.add(changeListener);
	}
	
	public void removeChangeListener(ChangeListener changeListener) {
		mListeners.remove(changeListener);
	}
	
	private void fireValueChanged() {
		if (mEnabledFireListeners && mListeners != null) {
			mEnabledFireListeners = false;
			try {
				// Listeners receive null as the condition together with the node, which already
				// carries the new condition from onModifyFilterDetail.
				String newCondition = null;
				for (ChangeListener changeListener : mListeners) {
					changeListener.valueChanged(mPathModelNode, newCondition);
				}
			} finally {
				mEnabledFireListeners = true;
			}
		}
	}
	
	/**
	 * Gibt den Index der selektierten Filter-Radio-Buttons zurück.
	 * 
	 * @return -1, wenn ein Fehler auftrat, sonst 0, 1 oder 2: 
	 * 0: User-Eingabe
	 * 1: Index-Eingabe
	 * 2: Matching-Eingabe (1. Operand, Relationaler Operator, 2. Operand)
	 */
	private int getXPathFilterOptionSelection() {
		// Checked in the order index, matching, user; the first selected radio decides the result.
		if(radioXPathFilterOptionIndex.getSelection()) {
			return XPATH_FILTER_OPTION_INDEX;
		} else if(radioXPathFilterOptionMatching.getSelection()) {
			return XPATH_FILTER_OPTION_MATCHING;
		} else if(radioXPathFilterOptionUser.getSelection()) {
			return XPATH_FILTER_OPTION_USER;
		}
		return -1;
	}
	
	/**
	 * The three parts of a condition that matched PATTERN, as taken from capture groups 1 to 3.
	 */
	private static class MatchData {
		public String value1;
		public String relationalOperator;
		public String value2;
	}

	/**
	 * Callback for condition edits, called once per edit with the edited node.
	 */
	public interface ChangeListener extends EventListener {
		void valueChanged(PathModelNode pathModelNode, String newCondition);
	}

	/**
	 * Operand alternatives: digits, a name of letters, digits, underscores and slashes that starts
	 * with a letter and may carry a `$` or `@` prefix, or a single- or double-quoted string.
	 */
	private static final String PATTERN_NUMBER = "\\d+";
	private static final String PATTERN_PARAM = "[\\$\\@]?[a-zA-Z]{1}[\\w\\/]*";
	private static final String PATTERN_STRING = "[\\'][^\\']*[\\']";
	private static final String PATTERN_STRING2 = "[\\\"][^\\\"]*[\\\"]";
	private static final String PATTERN_NAME = MessageFormat.format("{0}|{1}|{2}|{3}", 
			PATTERN_NUMBER, 
			PATTERN_PARAM, 
			PATTERN_STRING, 
			PATTERN_STRING2);
	
	private static final String PATTERN_SPACE = "[ ]*";
	private static final String PATTERN_OPERATOR = "=|!=|<|>|<=|>=";
	/**
	 * Optional spaces around each of three capture groups: operand, operator, operand. The
	 * operator alternation lists "<" before "<="; for "a<=b", "<" is tried first and fails because
	 * "=b" is no operand, so the regex backtracks to "<=".
	 */
	private static final String PATTERN = MessageFormat.format("{0}({1}){0}({2}){0}({1}){0}", PATTERN_SPACE, PATTERN_NAME, PATTERN_OPERATOR);
	
	private static int GROUP_INDEX_CONDITION = 0;
	
	private static int GROUP_INDEX_VALUE1 = 1;
	private static int GROUP_INDEX_OPERATOR = 2;
	private static int GROUP_INDEX_VALUE2 = 3;
	
	/**
	 * Returns the parts only when the whole condition matches PATTERN, and null otherwise.
	 * findInLine returns null when nothing matches, and match() then throws IllegalStateException,
	 * which is caught here. A match that covers only part of the condition, such as "a=b and c"
	 * matching "a=b", fails the equality check with group 0.
	 */
	private MatchData resolveMatchData(String condition) {
		Scanner scanner = new Scanner(condition);
		scanner.findInLine(PATTERN);
		MatchResult match;
		try {
			match = scanner.match();
		} catch (IllegalStateException e) {
			return null;
		}
		if (match == null) {
			return null;
		}
		int groupCount = match.groupCount();
		String[] groups = new String[groupCount + 1];
		int i;
		for (i = 0; i <= groupCount; i++) {
			groups[i] = match.group(i);
		}
		String scannedCondition = groups[GROUP_INDEX_CONDITION];
		if (scannedCondition != null && scannedCondition.equals(condition)) {
			MatchData result = new MatchData();
			result.value1 = groups[GROUP_INDEX_VALUE1];
			result.relationalOperator = groups[GROUP_INDEX_OPERATOR];
			result.value2 = groups[GROUP_INDEX_VALUE2];
			return result;
		}
		return null;
	}
	
	/**
	 * Resets every option's fields. Each reset fires modify listeners, so this must run while the
	 * node is null, as setPathModelNode does.
	 */
	private void clearFilterValues() {
		textXPathFilterIndex.setText("");
		textFilterMatching1.setText("");
		comboFilterMatchingRelationalOperator.select(0);
		textFilterMatching2.setText("");
		textXPathFilterUserCondition.setText("");
	}
}
