/*
 * A JFace dialog that asks for a repository URL and a set of run options, and fills in one value
 * for each caller-supplied custom property. The choices are kept between openings in a properties
 * file under the plugin's state location. The constructor turns the given map into CustomProperty
 * entries, and createDialogArea builds the widgets. loadProperties then restores the saved values
 * into the fields and checkboxes, and selection listeners keep the m* fields in step with the
 * widgets. okPressed stores the state before closing, and callers read the getters afterwards; OK
 * is enabled only while the URL is non-empty.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.DeletableHistoryComboComposite;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.DialogUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class RepositoryUrlSelectionDialog extends Dialog
{
  /**
   * Starts as the constructor's default and then follows the combo text through its modify
   * listener; updateUI and getSelectedUrl read it.
   */
  private String                 mUrl;
  private boolean                mTestRun;
  private boolean                mShowResults;
  private boolean                mCompletePackage;
  private boolean                mMirrorProjectDeletions;
  private boolean                mRemoteCleanup;
  /**
   * One entry per map entry, in the map's iteration order; the count also adds height in
   * getInitialSize.
   */
  private final List<CustomProperty>    mCustomProperties    = new ArrayList<CustomProperty>();
  /**
   * When false, the complete-package and remote-cleanup checkboxes are never created, so every use
   * of those buttons is guarded by this flag. In that case isCompletePackage and isRemoteCleanup
   * return false.
   */
  private boolean                mUseActivationPackages;
  private Spinner mSpinnerRemoveOlderResources;
  private Button mBtnRemoveOlderResources;
  /**
   * Null means the remove-older-resources option is off; otherwise it holds a day count from the
   * spinner, in the range 1 to 9999.
   */
  protected Integer mRmResVersionOlderThan = null;

  @Override
  protected void okPressed()
  {
    // A failed save is reported, but the dialog still closes with OK, and the chosen values stay
    // in the fields for the getters.
    try {
      saveState();
    }
    catch (IOException e) {
      CommonPlugin.errorMessage(getClass(), null, "", e.getLocalizedMessage(), e); //$NON-NLS-1$
    }
    super.okPressed();
  }

  private DeletableHistoryComboComposite    mRepositorySelectionComboComp;
  private Button                 mBtnShowResults;
  private Button                 mBtnTestMode;
  private Button                 mBtnCompletePackage;
  private Button                 mBtnMirrorProjectDeletions;
  private Button                 mBtnRemoteCleanup;

  public RepositoryUrlSelectionDialog( Shell parentShell, String defaultUrl,
    boolean useActivationPackages, Map<String, String> customProps)
  {
    super(parentShell);
    mUrl = defaultUrl;
    mUseActivationPackages = useActivationPackages;
    // customProps is dereferenced, so it must not be null; its iteration order fixes the order of
    // the property rows.
    for( Map.Entry<String, String> prop : customProps.entrySet()) {
      CustomProperty customProperty = new CustomProperty(prop.getKey(), prop.getValue());
      mCustomProperties.add( customProperty);
    }
  }

  /**
   * Remote cleanup only applies together with complete package. When complete package is off, both
   * the field and the checkbox are cleared, and the checkbox is enabled only while complete
   * package is on. The field is cleared even when the buttons do not exist.
   */
  private void checkEnableCleanupButtons()
  {
    if( !mCompletePackage) 
    {
      if( mUseActivationPackages) mBtnRemoteCleanup.setSelection( false);
      mRemoteCleanup = false;
    }
    if( mUseActivationPackages) mBtnRemoteCleanup.setEnabled( mCompletePackage);
  }

  @Override
  protected Control createDialogArea( Composite parent)
  {
    getShell().setText( Messages.getString( "RepositoryUrlSelectionDialog.title")); //$NON-NLS-1$
    Composite parentComposite = (Composite)super.createDialogArea( parent);
    final Composite container = new Composite(parentComposite, SWT.NONE);
    final GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.marginWidth = 0;
    container.setLayout(gridLayout);
    container.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    final Label label = new Label(container, SWT.NONE);
    label.setText( Messages.getString( "RepositoryUrlSelectionDialog.SELECT_REPOSITORY")); //$NON-NLS-1$
    // An empty string is passed where each custom property passes its own property name; all these
    // composites save into the same Properties object.
    mRepositorySelectionComboComp = new DeletableHistoryComboComposite(container, "", mUrl, SWT.NONE); //$NON-NLS-1$
    final GridLayout comboLayout = new GridLayout();
    comboLayout.marginHeight = 0;
    mRepositorySelectionComboComp.setLayout( comboLayout);
    mRepositorySelectionComboComp.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    final Combo combo = mRepositorySelectionComboComp.getCombo();
    // Each custom property adds a label and a history combo as one more row of the two-column
    // container.
    for( CustomProperty prop : mCustomProperties) {
      prop.createControl( container);
    }
    final Group optionsGroup = new Group(parentComposite, SWT.SHADOW_ETCHED_IN);
    optionsGroup.setText( Messages.getString( "RepositoryUrlSelectionDialog.OPTIONS")); //$NON-NLS-1$
    final GridLayout layout = new GridLayout(1, false);
    optionsGroup.setLayout(layout);
    optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    mBtnShowResults = new Button(optionsGroup, SWT.CHECK);
    mBtnShowResults.setText( Messages.getString( "RepositoryUrlSelectionDialog.ShowResultButtonCaption")); //$NON-NLS-1$
    mBtnTestMode = new Button(optionsGroup, SWT.CHECK);
    mBtnTestMode.setText( Messages.getString( "RepositoryUrlSelectionDialog.TestRunButtonCaption")); //$NON-NLS-1$
    
    if (mUseActivationPackages) {
      mBtnCompletePackage = new Button(optionsGroup, SWT.CHECK);
      mBtnCompletePackage.setText( Messages.getString( "RepositoryUrlSelectionDialog.COMPLETE_PACKAGE_MODE")); //$NON-NLS-1$
      mBtnCompletePackage.setVisible( mUseActivationPackages);
      mBtnRemoteCleanup = new Button(optionsGroup, SWT.CHECK);
      mBtnRemoteCleanup.setText( Messages.getString( "RepositoryUrlSelectionDialog.SERVER_AUTO_CLEANUP")); //$NON-NLS-1$
      GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
      // Indents the cleanup checkbox by 20 pixels beneath the complete-package option it depends
      // on.
      gridData.horizontalIndent = 20;
      mBtnRemoteCleanup.setLayoutData( gridData);
      mBtnRemoteCleanup.setVisible(mUseActivationPackages);
      mBtnCompletePackage.addSelectionListener( new SelectionAdapter(){
        @Override
        public void widgetSelected( SelectionEvent e)
        {
          mCompletePackage = mBtnCompletePackage.getSelection();
          checkEnableCleanupButtons();
        }});
      mBtnRemoteCleanup.addSelectionListener( new SelectionAdapter(){
        @Override
        public void widgetSelected( SelectionEvent e)
        {
          mRemoteCleanup = mBtnRemoteCleanup.getSelection();
        }});
    }

    mBtnMirrorProjectDeletions = new Button(optionsGroup, SWT.CHECK);
    mBtnMirrorProjectDeletions.setText( Messages.getString( "RepositoryUrlSelectionDialog.MIRROR_PROJECT_DELETIONS")); //$NON-NLS-1$

    // The row has three columns: checkbox, spinner and the days label.
    final Composite removeOlderResourcesContaner = new Composite(optionsGroup, SWT.NONE);
    final GridLayout gridLayout_1  = new GridLayout();
    gridLayout_1.numColumns = 3;
    gridLayout_1.marginWidth = 0;
    gridLayout_1.makeColumnsEqualWidth=false;
    removeOlderResourcesContaner.setLayout(gridLayout_1);
    removeOlderResourcesContaner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    mBtnRemoveOlderResources = new Button(removeOlderResourcesContaner, SWT.CHECK);
    mBtnRemoveOlderResources.setText( Messages.getString( "RepositoryUrlSelectionDialog.REMOVE_RESOURCES_OLDER_THAN")); //$NON-NLS-1$

    mSpinnerRemoveOlderResources = new Spinner(removeOlderResourcesContaner, SWT.BORDER);
    mSpinnerRemoveOlderResources.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
    mSpinnerRemoveOlderResources.setMinimum(1);
    mSpinnerRemoveOlderResources.setMaximum(9999);
    // The default of 180 days is set before the modify listener is attached, so it does not assign
    // mRmResVersionOlderThan.
    mSpinnerRemoveOlderResources.setSelection(180);
    mSpinnerRemoveOlderResources.addModifyListener( new ModifyListener(){

      @Override
      public void modifyText( ModifyEvent e)
      {
        mRmResVersionOlderThan = mSpinnerRemoveOlderResources.getSelection();
      }} );
    // The spinner starts disabled, and the value stays null until the checkbox enables it.
    mSpinnerRemoveOlderResources.setEnabled(false);
    
    mBtnRemoveOlderResources.addSelectionListener(new SelectionAdapter()
    {

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        final boolean selection = mBtnRemoveOlderResources.getSelection();
        mSpinnerRemoveOlderResources.setEnabled(selection);
      // For example, checking the box with the spinner at 180 sets 180, and unchecking it sets
      // null again.
      if (selection) mRmResVersionOlderThan = mSpinnerRemoveOlderResources.getSelection();
        else mRmResVersionOlderThan = null;
      }
    });

    
    final Label dayslabel = new Label(removeOlderResourcesContaner, SWT.NONE);
    dayslabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
    dayslabel.setText( Messages.getString( "RepositoryUrlSelectionDialog.DAYS")); //$NON-NLS-1$

    removeOlderResourcesContaner.pack(true);

    
    
    mBtnTestMode.addSelectionListener( new SelectionListener(){
      @Override
      public void widgetDefaultSelected( SelectionEvent e)
      {
      }
      @Override
      public void widgetSelected( SelectionEvent e)
      {
        mTestRun = mBtnTestMode.getSelection();
      }});
    mBtnShowResults.addSelectionListener( new SelectionListener(){
      @Override
      public void widgetDefaultSelected( SelectionEvent e)
      {
      }
      @Override
      public void widgetSelected( SelectionEvent e)
      {
        mShowResults = mBtnShowResults.getSelection();
      }});
    mBtnMirrorProjectDeletions.addSelectionListener( new SelectionAdapter(){
      @Override
      public void widgetSelected( SelectionEvent e)
      {
        mMirrorProjectDeletions = mBtnMirrorProjectDeletions.getSelection();
      }});
    // This must run after every checkbox exists, because loadProperties sets their selection.
    try {
      loadProperties();
    }
    catch( IOException ioe) {
      CommonPlugin.errorMessage( getClass(), null, "", ioe.getLocalizedMessage(), ioe); //$NON-NLS-1$
    }
    // The listener is attached only after loading, so restoring the combo state neither overwrites
    // mUrl nor calls updateUI. updateUI needs the OK button, which JFace creates only after
    // createDialogArea returns.
    combo.addModifyListener( new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        mUrl = combo.getText();
        updateUI();
      }
    });
    parentComposite.layout();
    // Runs even without activation packages; there it only clears mRemoteCleanup when complete
    // package is off.
    checkEnableCleanupButtons();
    return parentComposite;
  }
  
  @Override
  protected void createButtonsForButtonBar(final Composite parent)
  {
    createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    // Sets the initial OK state from the default URL: a null or empty URL leaves OK disabled.
    updateUI();
  }

  @Override
  protected Point getInitialSize()
  {
    // For example, with activation packages and two custom properties the requested size is 600 by
    // 310 + 2 * 27 = 364.
    return DialogUtils.computeDefaultSize( getShell(), new Point(600, (mUseActivationPackages ? 310 : 275) + mCustomProperties.size() * 27));
  }

  /**
   * Overwrites the ini file with the combo histories, the custom property histories and four
   * flags. Mirror deletions and the older-than days are not stored, so they start fresh each time.
   */
  private void saveState() throws IOException
  {
    final Properties properties = new Properties();
    mRepositorySelectionComboComp.saveState( properties);
    for( CustomProperty prop : mCustomProperties) {
      prop.saveState( properties);
    }
    properties.put( "mBtnTestMode", Boolean.toString( mBtnTestMode.getSelection())); //$NON-NLS-1$
    properties.put( "mBtnShowResults", Boolean.toString( mBtnShowResults.getSelection())); //$NON-NLS-1$
    properties.put( "mBtnCompletePackage", Boolean.toString( mCompletePackage)); //$NON-NLS-1$
    properties.put( "mBtnRemoteCleanup", Boolean.toString( mRemoteCleanup)); //$NON-NLS-1$

    final File file = getIni();
    final FileOutputStream fileOutputStream = new FileOutputStream(file);
    try {
      properties.store(fileOutputStream, ""); //$NON-NLS-1$
    }
    finally {
      fileOutputStream.close();
    }
  }
  
  /**
   * A missing file leaves the Properties empty, so the defaults apply: show results is on and the
   * other flags are off. The combos load from the same empty set.
   */
  public void loadProperties() throws IOException
  {
    final Properties properties = new Properties();
    final File ini = this.getIni();
    if (ini.exists()) {
      final FileInputStream inStream = new FileInputStream(ini);
      try {
        properties.load(inStream);
      }
      finally {
        inStream.close();
      }
    }
    mRepositorySelectionComboComp.loadState( properties);
    for( CustomProperty prop : mCustomProperties) {
      prop.loadState( properties);
    }
    mShowResults = Boolean.parseBoolean( properties.getProperty( "mBtnShowResults", "true")); //$NON-NLS-1$ //$NON-NLS-2$
    mTestRun = Boolean.parseBoolean( properties.getProperty( "mBtnTestMode", "false")); //$NON-NLS-1$ //$NON-NLS-2$
    mCompletePackage = Boolean.parseBoolean( properties.getProperty( "mBtnCompletePackage", "false")); //$NON-NLS-1$ //$NON-NLS-2$
    mRemoteCleanup = Boolean.parseBoolean( properties.getProperty( "mBtnRemoteCleanup", "false")); //$NON-NLS-1$ //$NON-NLS-2$
    mMirrorProjectDeletions = false;      // this should be empty by default always
    mBtnShowResults.setSelection( mShowResults);
    mBtnTestMode.setSelection( mTestRun);
    mBtnMirrorProjectDeletions.setSelection( mMirrorProjectDeletions);
    // The complete-package and remote-cleanup buttons exist only in this mode; the checkbox states
    // are synced from the restored fields.
    if( mUseActivationPackages) {
      mBtnCompletePackage.setSelection( mCompletePackage);
      mBtnRemoteCleanup.setSelection( mRemoteCleanup);
      checkEnableCleanupButtons();
    }
  }

  private File getIni()
  {
    // The file name is fixed, so every instance of this dialog shares one saved state.
    return ControlCenterPlugin.getDefault().getStateLocation().append("RepositoryUrlSelectionDialog.ini").toFile(); //$NON-NLS-1$
  }

  public String getSelectedUrl()
  {
    return mUrl;
  }

  /**
   * Builds a new Properties object on each call. Each value is the last text typed into its combo,
   * or the constructor default if the combo was never edited.
   */
  public Properties getCustomProperties()
  {
    Properties result = new Properties();
    for( CustomProperty prop : mCustomProperties) {
      result.setProperty( prop.getProperty(), prop.getValue());
    }
    return result;
  }
  
  public boolean getTestRun()
  {
    return mTestRun;
  }

  public boolean getShowResults()
  {
    return mShowResults;
  }

  public boolean isCompletePackage()
  {
    return mUseActivationPackages ? mCompletePackage : false;
  }
  
  public boolean isMirrorProjectDeletions()
  {
    return mMirrorProjectDeletions;
  }
  
  /**
   * Must only be called after the button bar exists, because getButton(OK) is dereferenced.
   */
  void updateUI() {
    getButton(OK).setEnabled(mUrl != null && !mUrl.isEmpty());
  }

  public boolean isRemoteCleanup()
  {
    return mUseActivationPackages ? mRemoteCleanup : false;
  }

  public Integer getRemoveResourceVersionsOlderThan()
  {
    return mRmResVersionOlderThan;
  }
  
  /**
   * Holds one property name and its current value. mValue starts as the default and follows its
   * own history combo once createControl has run.
   */
  private static class CustomProperty {

    private final String mProperty;
    private DeletableHistoryComboComposite mEditComp;
    private String mValue;
    private String mDefaultValue;

    CustomProperty( String property, String defaultValue)
    {
      mProperty = property;
      mDefaultValue = defaultValue;
      mValue = defaultValue;
    }
    
    public String getProperty()
    {
      return mProperty;
    }

    public String getValue()
    {
      return mValue;
    }

    /**
     * Depends on createControl having run first, since mEditComp is null until then.
     */
    void saveState( Properties properties)
    {
      mEditComp.saveState( properties);
    }

    void loadState( Properties properties)
    {
      mEditComp.loadState( properties);
    }

    void createControl( Composite container)
    {
      Label propLabel = new Label(container, SWT.NONE);
      // The label shows only the text after the first dot, so "db.host" becomes "host"; a name
      // without a dot is shown whole.
      final int pref = mProperty.indexOf( '.');
      propLabel.setText( pref > -1 ? mProperty.substring( pref + 1) : mProperty);
      mEditComp = new DeletableHistoryComboComposite(container, mProperty, mDefaultValue, SWT.NONE);
      final GridLayout comboLayout = new GridLayout();
      comboLayout.marginHeight = 0;
      mEditComp.setLayout( comboLayout);
      mEditComp.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      mEditComp.getCombo().addModifyListener( e -> mValue = mEditComp.getCombo().getText());
    }
    
  }

  /**
   * @wbp.parser.entryPoint
   */
  @Override
  protected void initializeBounds()
  {
    // Centers the dialog after JFace has computed its default bounds.
    super.initializeBounds();
    SWTUtils.initializeBoundsCenterDialog( this);
  }

}
