/*
 * Builds the editor panel for a data source whose records come from a web service, and turns the
 * last service response into a WSDataSource. The URL tab's Go button parses the WSDL at the
 * entered address and fills the operation list. Picking an operation builds one input per
 * parameter. Invoke then calls the operation with those values, or posts the raw SOAP text from
 * the SOAP tab, and shows the reply on the result tab. The WSDL description, the parameter map and
 * the last response are shared by these handlers. Clearing must cascade from the URL down to the
 * parameters, and saved values are replayed in that same order when the panel opens.
 */
package de.dorrevia.mtext.workbench.wsdatasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.WSDataSource;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.ResourceTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.util.StringEditorInput;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.IDataSourceDefinitionAction;
import de.dorrevia.mtext.workbench.wsdatasourcedef.webservice.WSDLParser;
import de.dorrevia.mtext.workbench.wsdatasourcedef.webservice.WebServiceOperationInfo;
import de.dorrevia.mtext.workbench.wsdatasourcedef.webservice.WebServiceParameterInfo;
import de.dorrevia.mtext.workbench.wsdatasourcedef.webservice.WebServiceServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.Workbench;

/**
 * The four fields marked with StoreValue are the values tied to stored properties. Each field's
 * paired default string seeds its control when the panel is built.
 */
public class WSDataSourceDef extends SimpleDataSourceDef
{
	private static final String FILE_NAME = "untitled.xml";
	/**
	 * Joins names and values into one flat string, with a separator after every item. For example,
	 * {a=1, b=x} becomes "a###1###b###x###", in whatever order the HashMap yields.
	 */
	private static final String PARAMETER_NAME_VALUE_SEPARATOR = "###";
	private static final int HEIGHT_OF_ONE_ROW = 30;
	/**
	 * Upper limit, in pixels, for the height of the scrolled parameter area. Taller parameter
	 * lists scroll inside this height.
	 */
	private static final int MAX_HEIGHT_COMPONENT_ON_TAB = 40;
	/**
	 * Only the first service returned by WSDLParser is ever used, for both the operation list and
	 * the invoke.
	 */
	private static final int DEFAUT_WEB_SERVICE_MAPPING_INDEX = 0;
	/**
	 * Levels for clearControls. A lower level also clears every level below it, so CLEAR_ALL
	 * empties the URL, the operations and the parameters.
	 */
	private static final int CLEAR_ALL = 0;
	private static final int CLEAR_WEB_OPERATIONS = 1;
	private static final int CLEAR_WEB_PARAMETERS = 2;
	/**
	 * Tab indexes follow the order in which createPartControl adds the tabs, with the URL tab at
	 * index 0. Moving a tab breaks both the invoke switch and setSelection.
	 */
	private static final int TAB_PARAMETER = 1;
	private static final int TAB_SOAP = 2;
	private static final int TAB_RESULT = 3;

	/**
	 * Maps each parameter name to the value that is sent on invoke. It is filled with "" for every
	 * parameter of the chosen operation, and the input listeners then overwrite those entries.
	 */
	private Map<String, String> mParamValues = new HashMap<String, String>();
	private Composite mParameterListComposite = null;
	private ScrolledComposite mScrolledParameterListComposite = null;

	private Composite mUrlTabComposite = null;
	private Composite mOperationTabComposite = null;
	private Composite mSoapTabComposite;
	private Composite mResultTabComposite;
	private TabFolder mTabFolder = null;

	private static final String SOAP_MESSAGE = ".SOAP_MESSAGE";
	@StoreValue(propertyName = SOAP_MESSAGE, variable = "mDefaultSoapMessageText")
	protected Text mSoapMessageText;
	protected String mDefaultSoapMessageText = "";

	private static final String WEB_SERVICE_URL = ".WEB_SERVICE_URL";
	@StoreValue(propertyName = WEB_SERVICE_URL, variable = "mDefaultUrlWebServiceText")
	public Text mUrlWebServiceText;
	protected String mDefaultUrlWebServiceText = "";

	private static final String WEB_OPERATION_NAME = ".WEB_OPERATION_NAME";
	@StoreValue(propertyName = WEB_OPERATION_NAME, variable = "mDefaultWebOperationList")
	public Combo mWebOperationList;
	protected String mDefaultWebOperationList = "";

	private static final String WEB_OPERATION_PARAMETERS = ".WEB_OPERATION_PARAMETERS";
	@StoreValue(propertyName = WEB_OPERATION_PARAMETERS, variable = "mDefaultWebOperationParameters")
	public Text mWebOperationParameters;
	protected String mDefaultWebOperationParameters = "";

	private Text mInvokeResult;
	private Text mInvokeResultXml;

	/**
	 * Parsed WSDL from the last successful Go. It stays null until then, so both
	 * handleWebOperationList and an invoke from the parameter tab do nothing before Go succeeds.
	 */
	private List<WebServiceServiceInfo> mWebServiceDescription;
	private static final String ERROR_MESSAGE_TITLE = Messages.getString("wsDataSourceDef.ERROR_DIALOG_TITLE");
	
	/**
	 * Raw XML reply of the last successful invoke. createDataSource and the result tab read it.
	 */
	private String mResultMessage = null;

	@Override
	public DataSource createDataSource(Object securityCallback)
	{
		// mResultMessage is set only by a successful invoke and is reset by clearControls and by a
		// failed invoke. Without a result, or when the result cannot be parsed, no data source is
		// returned.
		if (mResultMessage != null)
		{
			try
			{
				return new WSDataSource(mResultMessage);
			} catch (IOException e)
			{
				e.printStackTrace();
				CommonPlugin.errorMessage(getClass(), ERROR_MESSAGE_TITLE, e.getLocalizedMessage());
			}
		}
		return null;
	}

	protected Composite createPartControl(Composite parent)
	{
		// The main composite must exist before any tab is built, because every later widget and
		// each layout call hangs off it.
		setMainComposite(getFormToolkit().createComposite(parent, SWT.NONE));
		getMainComposite().setLayout(new GridLayout());
		getMainComposite().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		FormToolkit formToolkit = getFormToolkit();

		// create tabfolder
		mTabFolder = new TabFolder(getMainComposite(), SWT.NONE);
		mTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// create URL tabItem
		TabItem urlTabItem = new TabItem(mTabFolder, SWT.NONE);
		urlTabItem.setText(Messages.getString("wsDataSourceDef.urlTabItem.title"));

		//  combine url behavior of url tab item
		mUrlTabComposite = (Composite) getFormToolkit().createComposite(mTabFolder, SWT.NONE);
		mUrlTabComposite.setLayout(new GridLayout(3, false));
		mUrlTabComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		formToolkit.createLabel(mUrlTabComposite, Messages.getString("wsDataSourceDef.webServiceUrlLabel.title"));
		// The controls are created with the default strings, so extendedLoadDefaultValues can
		// later tell a restored panel from a new one by whether these texts are empty.
		mUrlWebServiceText = (Text) formToolkit.createText(mUrlTabComposite, mDefaultUrlWebServiceText);
		mUrlWebServiceText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Button goButton = formToolkit.createButton(mUrlTabComposite, Messages.getString("wsDataSourceDef.goButton.title"), SWT.NONE);
		goButton.addListener(SWT.Selection, new Listener()
		{

			public void handleEvent(final Event event)
			{
				handleGoButton(true);
			}
		});
		urlTabItem.setControl(mUrlTabComposite);

		// create operation tab item
		TabItem operationTabItem = new TabItem(mTabFolder, SWT.NONE);
		operationTabItem.setText(Messages.getString("wsDataSourceDef.operationTabItem.title"));
		mOperationTabComposite = formToolkit.createComposite(mTabFolder);
		mOperationTabComposite.setLayout(new GridLayout());
		mOperationTabComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		// combine web service operation and parameters
		Composite operationComposite2 = formToolkit.createComposite(mOperationTabComposite);
		operationComposite2.setLayout(new GridLayout(4, false));
		GridData gridDataOperationComposite2 = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridDataOperationComposite2.heightHint = HEIGHT_OF_ONE_ROW;
		operationComposite2.setLayoutData(gridDataOperationComposite2);

		// create operation list
		formToolkit.createLabel(operationComposite2, Messages
				.getString("wsDataSourceDef.webServiceOperationLabel.title"));
		mWebOperationList = new Combo(operationComposite2, SWT.NONE);
		// Shows a prompt while no operation name was stored. Otherwise it shows the stored name,
		// which extendedLoadDefaultValues later matches against the loaded list.
		mWebOperationList.setText(isEmpty(mDefaultWebOperationList) ? Messages
				.getString("wsDataSourceDef.webOperationList.noWebService")
				: mDefaultWebOperationList);

		mWebOperationList.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		mWebOperationList.addListener(SWT.Selection, new Listener()
		{

			public void handleEvent(final Event event)
			{
				handleWebOperationList(((Combo) event.widget).getSelectionIndex());
			}

		});
		// Holds the parameters as a serialised string for WEB_OPERATION_PARAMETERS. Its zero width
		// and height hints keep it out of sight, but it is still a real, stored control.
		mWebOperationParameters = new Text(operationComposite2, SWT.NONE);
		mWebOperationParameters.setText(mDefaultWebOperationParameters);
		GridData gridDataWebOperationParameters = new GridData();
		gridDataWebOperationParameters.heightHint = 0;
		gridDataWebOperationParameters.widthHint = 0;
		mWebOperationParameters.setLayoutData(gridDataWebOperationParameters);

		Button invokeButton = getFormToolkit().createButton(operationComposite2,
				Messages.getString("wsDataSourceDef.invokeButton.title"), SWT.NONE);
		invokeButton.addListener(SWT.Selection, new Listener()
		{

			public void handleEvent(final Event event)
			{
				// Passes the index of the open tab, which is TAB_PARAMETER whenever this button
				// can be clicked. The invoke therefore goes down the operation branch.
				handleInvokeButton(mTabFolder.getSelectionIndex());
			}

		});
		// create scrolled parameter Display
		mScrolledParameterListComposite = createScrolledComposite(mOperationTabComposite, SWT.V_SCROLL | SWT.MULTI);
		operationTabItem.setControl(mOperationTabComposite);

		// soap message tab item
		TabItem soapMessageTabItem = new TabItem(mTabFolder, 1);
		soapMessageTabItem.setText(Messages.getString("wsDataSourceDef.soapMessageTabItem.title"));
		mSoapTabComposite = formToolkit.createComposite(mTabFolder);
		mSoapTabComposite.setLayout(new GridLayout(3, false));
		mSoapTabComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// soap tab's label
		Composite labelComposite = formToolkit.createComposite(mSoapTabComposite);
		labelComposite.setLayout(new GridLayout());
		labelComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		formToolkit.createLabel(labelComposite, Messages.getString("wsDataSourceDef.soapMessageLabel.title"));

		// soap tab's soap message textarea
		Composite textComposite = formToolkit.createComposite(mSoapTabComposite);
		textComposite.setLayout(new GridLayout());
		
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.heightHint = 70;
		textComposite.setLayoutData(layoutData);
		
		mSoapMessageText = new Text(textComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		mSoapMessageText.setText(mDefaultSoapMessageText);
		mSoapMessageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// soap tab's button
		Composite buttonComposite = formToolkit.createComposite(mSoapTabComposite);
		buttonComposite.setLayout(new GridLayout());
		buttonComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		Button invokeButton2 = getFormToolkit().createButton(buttonComposite,
				Messages.getString("wsDataSourceDef.invokeButton.title"), SWT.NONE);
		invokeButton2.addListener(SWT.Selection, new Listener()
		{

			public void handleEvent(final Event event)
			{
				// This button sits on the SOAP tab, so the index passed is TAB_SOAP and the SOAP
				// text is posted as it stands.
				handleInvokeButton(mTabFolder.getSelectionIndex());
			}

		});
		Button selectFileButton = getFormToolkit().createButton(buttonComposite,
				Messages.getString("wsDataSourceDef.selectFileButton.title"), SWT.NONE);
		selectFileButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				handleSelectFileButton();
			}
		});
		soapMessageTabItem.setControl(mSoapTabComposite);

		// create result tab item
		TabItem resultTabItem = new TabItem(mTabFolder, SWT.NONE);
		resultTabItem.setText(Messages.getString("wsDataSourceDef.resultTabItem.title"));
		mResultTabComposite = (Composite) getFormToolkit().createComposite(mTabFolder);
		mResultTabComposite.setLayout(new GridLayout());
		GridData layoutDataForResultComposite = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutDataForResultComposite.heightHint = 70;
		mResultTabComposite.setLayoutData(layoutDataForResultComposite);
		
		// Both result fields are read-only. The first holds a coloured status line and the second
		// holds the reply XML that the title link opens.
		mInvokeResult = getFormToolkit().createText(mResultTabComposite, "", SWT.NONE);
		GridData gridDataInvokeResult = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridDataInvokeResult.heightHint = 10;
		mInvokeResult.setLayoutData(gridDataInvokeResult);
		mInvokeResult.setEditable(false);
		
		GridData gridDataInvokeResultXml = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridDataInvokeResultXml.heightHint = 40;
		mInvokeResultXml = getFormToolkit().createText(mResultTabComposite, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		mInvokeResultXml.setLayoutData(gridDataInvokeResultXml);
		mInvokeResultXml.setEditable(false);
		resultTabItem.setControl(mResultTabComposite);

		mTabFolder.layout();
		getMainComposite().layout();

		// load saved parameters
		extendedLoadDefaultValues();

		return getMainComposite();
	}

	/**
	 * Rebuilds the parameter area for the operation selected in the combo. It first disposes the
	 * old inputs and resets mParamValues and the last result through clearControls.
	 */
	protected void handleWebOperationList(int operationListIndex)
	{
		// construct input parameters Display
		clearControls(CLEAR_WEB_PARAMETERS, true);
		// The operation is looked up by the combo's selection index, so the combo items must stay
		// in the same order as getOperations(), as handleGoButton adds them.
		if (mWebServiceDescription != null && mWebServiceDescription.get(DEFAUT_WEB_SERVICE_MAPPING_INDEX) != null
				&& mWebServiceDescription.get(DEFAUT_WEB_SERVICE_MAPPING_INDEX).getOperations().get(mWebOperationList.getSelectionIndex()) != null)
		{
			mParameterListComposite = (Composite) getFormToolkit().createComposite(mScrolledParameterListComposite);
			mParameterListComposite.setLayout(new GridLayout(3, false));
			mParameterListComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			mParameterListComposite.setLayoutData(new GridData(10, 10));

			WebServiceOperationInfo webServiceOperationInfo = (WebServiceOperationInfo) mWebServiceDescription.get(DEFAUT_WEB_SERVICE_MAPPING_INDEX).getOperations().get(mWebOperationList.getSelectionIndex());

			// Adds three cells per parameter: name, data type in brackets, and an input. The
			// input's tooltip holds the parameter name, which is how the listeners and
			// extendedLoadDefaultValues map the input back to its parameter.
			for (WebServiceParameterInfo webServiceParameterInfo : webServiceOperationInfo.getParameters())
			{
				getFormToolkit().createLabel(mParameterListComposite,
						webServiceParameterInfo.getName());
				getFormToolkit().createLabel(mParameterListComposite,
						"(" + webServiceParameterInfo.getDataType() + ")");
				String dataType = webServiceParameterInfo.getDataType().toLowerCase();
				// A type with "boolean" after its first character, such as xs:boolean, gets a
				// check box that sends "true" or "false". Every other type gets a free text field.
				if (dataType.indexOf("boolean") > 0)
				{
					Button button = getFormToolkit().createButton(mParameterListComposite, "", SWT.CHECK);
					button.setToolTipText(webServiceParameterInfo.getName());
					button.addListener(SWT.Selection, new Listener()
					{

						public void handleEvent(final Event event)
						{
							Button clickedButton = (Button) event.widget;
							handleParametrValues(clickedButton.getToolTipText(), (clickedButton.getSelection()?"true":"false"));
						}

					});
				}
				else
				{
					Text value = getFormToolkit().createText(mParameterListComposite, "");
					value.setToolTipText(webServiceParameterInfo.getName());
					value.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
					value.addListener(SWT.Modify, new Listener()
					{

						public void handleEvent(final Event event)
						{
							Text text = (Text) event.widget;
							handleParametrValues(text.getToolTipText(), text.getText());
						}

					});
				}
				// Every parameter starts with an empty value, so an invoke sends all of them even
				// if the user touches none.
				mParamValues.put(webServiceParameterInfo.getName(), "");
			}
		}

		mScrolledParameterListComposite.setContent(mParameterListComposite);
		// Sets the area's height to the content height, up to the cap. For example, content 25
		// pixels high gets a hint of 25, and content 90 pixels high gets 40 with a scroll bar.
		mScrolledParameterListComposite.setMinHeight(mParameterListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		if (mParameterListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y < MAX_HEIGHT_COMPONENT_ON_TAB)
		{
			((GridData) mScrolledParameterListComposite.getLayoutData()).heightHint = mParameterListComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		}
		else
		{
			((GridData) mScrolledParameterListComposite.getLayoutData()).heightHint = MAX_HEIGHT_COMPONENT_ON_TAB;
		}
		// Lays out the whole shell, with changed children, so the newly created inputs get sizes
		// and the tab grows to fit.
		mScrolledParameterListComposite.getShell().layout(true, true);
		getMainComposite().layout();
	}

	/**
	 * Runs the call while showing a busy cursor. BusyIndicator.showWhile runs the task on the
	 * calling UI thread and returns only when it ends.
	 */
	protected void handleInvokeButton(final int selectedTab)
	{
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
		{
			public void run()
			{
				String url = mUrlWebServiceText.getText();
				String[] paramForMessage = null;
				String keyPass = null;
				String keyFail = null;
				try
				{
					switch (selectedTab)
					{
						// Before the call, the parameter map is written into the hidden field, so
						// the values entered are stored along with the operation name.
						case TAB_PARAMETER:
							if (mWebServiceDescription != null && mWebOperationList.getSelectionIndex() != -1)
							{
								if (mParamValues != null && mParamValues.size() > 0)
								{
									String temp = "";
									for (String key : mParamValues.keySet())
									{
										String value = mParamValues.get(key);
										// Each pair is followed by the separator. With one
										// parameter p set to "5", the result is "p###5###".
										temp += key + PARAMETER_NAME_VALUE_SEPARATOR + value + PARAMETER_NAME_VALUE_SEPARATOR;
									}
									mWebOperationParameters.setText(temp);
								}
								String operation = mWebServiceDescription.get(DEFAUT_WEB_SERVICE_MAPPING_INDEX).getOperations().get(mWebOperationList.getSelectionIndex()).getName();
								if (operation.length() > 0)
								{
									paramForMessage = new String[]
									{url, operation};
									keyPass = "wsDataSourceDef.callWebService.ok";
									keyFail = "wsDataSourceDef.callWebService.error"; 
									WSDataSource dataSource = new WSDataSource(url, operation, mParamValues);
									mResultMessage = dataSource.callWebService();
									// Switches to the result tab only after callWebService has
									// returned. An exception skips this line and the catch
									// switches tabs instead.
									mTabFolder.setSelection(TAB_RESULT);
								}
							}
							break;
						case TAB_SOAP:
							if (mSoapMessageText.getText().length() > 0)
							{
								paramForMessage = new String[]
								{url};
								keyPass = "wsDataSourceDef.callWebService.ok2";
								keyFail = "wsDataSourceDef.callWebService.error2"; 
								WSDataSource dataSource = new WSDataSource(url, mSoapMessageText.getText());
								mResultMessage = dataSource.callSoapMessage();
								mTabFolder.setSelection(TAB_RESULT);
							}
							break;
						default:
							break;
					}
					// keyPass is set only when a branch really made a call. Otherwise the method
					// returns early, skipping fireConfigChanged, so nothing changes.
					if (keyPass != null)
					{
						mInvokeResult.setForeground(SystemColor.GREEN);
						mInvokeResult.setText(Messages.getString(keyPass, paramForMessage));
						mInvokeResultXml.setText(mResultMessage);
					}
					else
					{
						return;
					}
				} catch (Exception ex)
				{
					// A failure can happen before a branch has set its message keys, for example
					// while reading the operation name. In that case the general error title is
					// used, with no arguments.
					if (keyFail == null)
					{
						keyFail = "wsDataSourceDef.ERROR_DIALOG_TITLE";
						paramForMessage = new String[] {};
					}
					CommonPlugin.logError(getClass(), Messages.getString(keyFail, paramForMessage), ex);
					// A failed call drops any earlier result, so createDataSource returns null
					// until the next success.
					mResultMessage = null;
					mInvokeResultXml.setText("");
					mInvokeResult.setForeground(SystemColor.RED);
					mInvokeResult.setText(Messages.getString(keyFail, paramForMessage) + "\n[" + ex.getMessage() + "]");
					mTabFolder.setSelection(TAB_RESULT);
				} 
				// Runs after both a success and a failure. Only the early return for "nothing to
				// invoke" skips it.
				fireConfigChanged();
			}
		});
	}

	/**
	 * Records the latest value for a parameter. Removing the key first and then putting it leaves
	 * the same map as a plain put.
	 */
	protected void handleParametrValues(String paramName, String paramValue)
	{
		if (mParamValues.get(paramName) != null)
		{
			mParamValues.remove(paramName);
		}
		mParamValues.put(paramName, paramValue);
	}

	/**
	 * The flag decides what happens to the operation combo. With true, as from the Go button, the
	 * combo resets to its prompt and the stored parameters are dropped. With false, as on load,
	 * the stored operation name and parameter string survive so they can be reselected.
	 */
	protected void handleGoButton(final boolean setDefaultValue)
	{
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable()
		{
			public void run()
			{
				try
				{
					// Parses the WSDL at the entered URL. A parse error lands in the catch, which
					// empties the operation list and shows the message in a dialog.
					mWebServiceDescription = WSDLParser.getInfo(mUrlWebServiceText.getText());
					if (mWebServiceDescription != null)
					{
						clearControls(CLEAR_WEB_OPERATIONS, setDefaultValue);
						// Items are added in the order of getOperations(), and
						// handleWebOperationList relies on that order.
						for (WebServiceOperationInfo webServiceOperationInfo : mWebServiceDescription.get(DEFAUT_WEB_SERVICE_MAPPING_INDEX).getOperations())
						{
							mWebOperationList.add(webServiceOperationInfo.getName());
						}
					}
					// Moves to the parameter tab even when the parser returns null, which leaves
					// the list as it was.
					mTabFolder.setSelection(TAB_PARAMETER);
				} catch (Exception e)
				{
					e.printStackTrace();
					clearControls(CLEAR_WEB_OPERATIONS, setDefaultValue);
					CommonPlugin.errorMessage(getClass(), ERROR_MESSAGE_TITLE, e.getLocalizedMessage());
				}
			}
		});
	}

	private ScrolledComposite createScrolledComposite(Composite parent, int style)
	{
		FormToolkit formToolkit = getFormToolkit();

		ScrolledComposite composite = new ScrolledComposite(parent, style);
		formToolkit.adapt(composite);
		composite.setLayout(new GridLayout(1, false));
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// A tiny starting height hint stops the empty area from taking up room before an operation
		// is chosen.
		layoutData.heightHint = 2;
		composite.setLayoutData(layoutData);
		composite.setExpandHorizontal(true);
		composite.setExpandVertical(true);
		return composite;
	}

	/**
	 * Each case falls through to the next, so a level clears itself and everything below it. The
	 * four steps after the switch run for every level, so any clear also drops the parameter map
	 * and the last result.
	 */
	private void clearControls(int startPoint, boolean setDefaultValue)
	{
		switch (startPoint)
		{
			case CLEAR_ALL:
				mUrlWebServiceText.setText("");
			case CLEAR_WEB_OPERATIONS:
				// Keeps the combo text and hidden parameters from before the clear, so a call with
				// setDefaultValue false can put them back after removeAll.
				String memo1 = mWebOperationList.getText();
				String memo2 = mWebOperationParameters.getText();

				mWebOperationList.removeAll();
				mWebOperationParameters.setText("");

				if (setDefaultValue)
				{
					mWebOperationList.setText(Messages.getString("wsDataSourceDef.webOperationList.text"));
					mWebOperationParameters.setText("");
				}
				else
				{
					// An empty remembered name falls back to the prompt text.
					mWebOperationList.setText(memo1.length() > 0?memo1:Messages.getString("wsDataSourceDef.webOperationList.text"));
					mWebOperationParameters.setText(memo2);
				}
			case CLEAR_WEB_PARAMETERS:
				if (mParameterListComposite != null)
				{
					mParameterListComposite.dispose();
					// The disposed composite remains in mParameterListComposite. The scrolled area
					// is given null content so it no longer points at it.
					mScrolledParameterListComposite.setContent(null);
				}
				break;
			default:
				break;
		}

		mParamValues.clear();
		mResultMessage = null;
		mInvokeResult.setText("");
		mInvokeResultXml.setText("");
	}

	private void handleSelectFileButton()
	{
		IFileDialogFilter filter = getFileDialogFilter();

		// The active workbench window's shell is the parent of the workspace file dialog.
		Shell shell = (Shell) Workbench.getInstance().getActiveWorkbenchWindow().getShell();
		WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(shell, filter, "", false, false);
		if (fileSelectionDialog.open() == org.eclipse.jface.window.Window.OK)
		{
			Object[] selection = fileSelectionDialog.getResult();

			// Only the first selected item is used, and only if it is a workspace resource.
			if ((selection.length > 0) && (selection[0] instanceof IResource))
			{
				String fileName = ((IResource) selection[0]).getFullPath().toString();
				if (fileName.length() > 0)
				{
					IPath path = new Path(fileName);
					try
					{
						// The full path is resolved to a file under the workspace root. If the
						// file no longer exists, the SOAP text is left unchanged.
						IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
						if (file.exists())
						{
							InputStream inputStream = file.getContents();
							String soapMessage = WSDataSource.convertStreamToString(inputStream);
							mSoapMessageText.setText(soapMessage);
						}
					} catch (Exception e)
					{
						// Any failure while reading the chosen file is reported and leaves the SOAP
						// text empty rather than partly filled.
						mSoapMessageText.setText("");
						CommonPlugin.errorMessage(getClass(), null, ERROR_MESSAGE_TITLE, e.getLocalizedMessage(), e);
					}
				}
			}
		}
		getMainComposite().layout();
	}

	/**
	 * Defines the files to be shown in the file dialog
	 */
	protected IFileDialogFilter getFileDialogFilter()
	{
		return new ResourceTypeFileDialogFilter(null, WorkbenchResourceType.XML_FILE);
	}

	/**
	 * Restores saved state in two ways. When the widgets exist, it replays Go, then either the
	 * SOAP invoke or the operation selection with its parameters and invoke. When
	 * mUrlWebServiceText is null, no panel has been built, so it reads the stored properties and
	 * calls the service directly.
	 */
	protected void extendedLoadDefaultValues()
	{
		if (mUrlWebServiceText != null)
		{
			if (mUrlWebServiceText.getText().length() > 0)
			{
				// handleGoButton works synchronously here, so the operation list is already filled
				// when the code below checks it. Passing false keeps the stored operation name in
				// the combo text.
				handleGoButton(false);

				// Saved SOAP text takes priority over a saved operation.
				if (mSoapMessageText.getText().length() > 0)
				{
					mTabFolder.setSelection(TAB_SOAP);
					handleInvokeButton(TAB_SOAP);
				}
				else if (mWebOperationList.getItems().length > 0)
				{
					int index = 0;
					for (String operationName : mWebOperationList.getItems())
					{
						// The combo text still holds the stored operation name, and it is matched
						// case-insensitively against the loaded items.
						if (operationName.equalsIgnoreCase(mWebOperationList.getText()))
						{
							mWebOperationList.select(index);
							break;
						}
						index++;
					}
					if (mWebOperationList.getSelectionIndex() >= 0)
					{
						handleWebOperationList(mWebOperationList.getSelectionIndex());

						// Fills each new input with its stored value. Labels are neither Text nor
						// Button, so they are skipped.
						for (Control control : mParameterListComposite.getChildren())
						{
							String value;
							if (control instanceof Text)
							{
								Text text = (Text) control;
								value = getParameterValue(mWebOperationParameters.getText(), text.getToolTipText());
								// setText fires the Modify listener, which writes the value into
								// mParamValues.
								text.setText(value);
							}
							else if (control instanceof Button)
							{
								Button button = (Button) control;
								value = getParameterValue(mWebOperationParameters.getText(), button.getToolTipText());
								// Boolean.valueOf yields true only for "true", ignoring case, so a
								// missing value leaves the box unchecked.
								button.setSelection(Boolean.valueOf(value));
								// A programmatic setSelection does not fire the Selection
								// listener, so the value is recorded here by hand.
								handleParametrValues(button.getToolTipText(), (button.getSelection()?"true":"false"));
							}
						}
						// Runs the restored operation at once so the result tab and mResultMessage
						// are filled when the panel opens.
						handleInvokeButton(TAB_PARAMETER);
					}
				}
			}
			getMainComposite().layout();
		}
		else
		// support data set
		{
			String url = (String) getResourceProperties().getProperty(getPropertyName(WEB_SERVICE_URL));
			String operation = (String) getResourceProperties().getProperty(getPropertyName(WEB_OPERATION_NAME));
			String parametersAndValues = (String) getResourceProperties().getProperty(getPropertyName(WEB_OPERATION_PARAMETERS));
			String soapMessage = (String) getResourceProperties().getProperty(getPropertyName(SOAP_MESSAGE));
			
			// A call needs a URL plus either an operation or SOAP text. When both are stored, the
			// SOAP text wins.
			if (!isEmpty(url) && (!isEmpty(operation) || !isEmpty(soapMessage)))
			{
				try
				{
					WSDataSource dataSource;
					if (!isEmpty(soapMessage))
					{// soap call
						dataSource = new WSDataSource(url, soapMessage);
						mResultMessage = dataSource.callSoapMessage();
					}
					else
					{// web service call
						dataSource = new WSDataSource(url, operation, transformParam(parametersAndValues));
						mResultMessage = dataSource.callWebService();
					}
				} catch (Exception ex)
				{
					// Failures are only logged here, and mResultMessage keeps its earlier value.
					CommonPlugin.logError(getClass(), ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Splits the stored parameter string back into a map. String.split drops trailing empty items,
	 * so "a###1###b######" gives ["a","1","b"] and b gets "" from the length check.
	 * "a######b###x###" gives ["a","","b","x"], so a gets "".
	 */
	private Map<String, String> transformParam(String parametersAndValues)
	{
		Map<String, String> result = new HashMap<String, String>();
		
		if(parametersAndValues == null || parametersAndValues.length() == 0)
		{
			return result;
		}
		
		String[] arrayOfParamAndVal = parametersAndValues.split(PARAMETER_NAME_VALUE_SEPARATOR);
		for(int i =0; i < arrayOfParamAndVal.length; i += 2)
		{
			if(arrayOfParamAndVal.length <= i +1)
			{
				result.put(arrayOfParamAndVal[i], "");
			}
			else
			{
				result.put(arrayOfParamAndVal[i], arrayOfParamAndVal[i +1]);
			}
		}
		return result;
	}

	/**
	 * Finds the item equal to the parameter name, ignoring case, and returns the item after it.
	 * For example, in "p###5###q###7###" the name "q" yields "7". Values are scanned as well as
	 * names, so a value equal to a later parameter's name matches first.
	 */
	private String getParameterValue(String parametersAndValues, String toolTipText)
	{
		int index = 0;
		if(parametersAndValues == null || toolTipText == null)
		{
			return "";
		}
		
		String[] arrayOfParamAndVal = parametersAndValues.split(PARAMETER_NAME_VALUE_SEPARATOR);
		for(String text :arrayOfParamAndVal)
		{
			if(text.equalsIgnoreCase(toolTipText))
			{
				if(arrayOfParamAndVal.length <= index +1)
				{
					return "";
				}
				return arrayOfParamAndVal[index+1];
			}
			index ++;
		}
		return "";
	}

	@Override
	/** {@inheritDoc} **/
	public IDataSourceDefinitionAction createTitleLinkActivatedRunable()
	{
		return new IDataSourceDefinitionAction()
		{
			public void run()
			{
				String resultXml = mInvokeResultXml.getText();
				openInStringEditorInput(resultXml);
			}

			public boolean isEnabled()
			{
				String resultXml = mInvokeResultXml.getText();
				if(!StringUtilities.isEmpty(resultXml))
				{
					return true;
				}
				return false;
			}
		};
	}
	
	public void openInStringEditorInput(String content)
	{
		if(StringUtilities.isEmpty(content)){
			return;
		}
		
	    IWorkbench wb = PlatformUI.getWorkbench();
	    IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
	    IWorkbenchPage page = win.getActivePage();
	    // Asks the registry for the default editor of the name untitled.xml, so the reply opens in
	    // whatever editor is bound to that file name.
	    IEditorDescriptor desc = wb.getEditorRegistry().getDefaultEditor(FILE_NAME);
	    try {
			page.openEditor(getStylesheetInput(content), desc.getId());
		} catch (PartInitException e) {
			CommonPlugin.logError(getClass(), "Error opening editor with WS response.", e);
		}
	}

	private IEditorInput getStylesheetInput(String content) 
	{
		// The reply is wrapped as in-memory editor input under the fixed file name, so no
		// workspace file is created.
		StringEditorInput input = new StringEditorInput(FILE_NAME, content, true);
		return input;
		
	}
	
	private boolean isEmpty(String string)
	{
		if (string == null || string.length() == 0)
			return true;
		else
			return false;
	}
}
