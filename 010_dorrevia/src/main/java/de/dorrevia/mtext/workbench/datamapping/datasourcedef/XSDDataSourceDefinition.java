/*
 * Data source definition that, for a file accepted as an XSD, loads the schema, offers its element
 * names in a read-only combo and builds an XSDDataSource for the chosen root element; other files
 * fall back to the CSV definition it extends. showHideControls creates or disposes the label and
 * combo as the file type changes. The chosen root element is written to the resource properties
 * under the prefix plus .XSD_ROOT_ELEMENT. loadDefaultConfigValues has to run before
 * createPartControl for the stored choice to be preselected.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.resource.IProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.XSDUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.XSDTypeFileDialogFilter;
import de.dorrevia.mtext.workbench.datamapping.util.SourceModelLoader;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;

public class XSDDataSourceDefinition extends CSVDataSourceDefinition
{
	/**
	 * Property-name suffix that the constructor installs as the file-name property, so XSD
	 * settings are stored under their own key.
	 */
	private static String XSD_FILE_NAME_RESOURCE_PROPERTY = ".XSD_FILE_NAME";
	/**
	 * Appended to the properties prefix to store the chosen root element; for example, prefix ds1
	 * gives ds1.XSD_ROOT_ELEMENT.
	 */
	private static String XSD_ROOT_ELEMENT_PROPERTY = ".XSD_ROOT_ELEMENT";

	/**
	 * Null whenever the file is not an XSD or the part control has not been built, so every use is
	 * guarded by a null check or follows showHideControls.
	 */
	private Combo mComboXSDRootElementName;
	/**
	 * Schema loaded on the last XSD file-name change; set to null when the file is not found in
	 * the workspace.
	 */
	private XSDSchema mXSDSchema;
	private Label mLabel;

	/**
	 * Root element name read from the resource properties by loadDefaultConfigValues; used for
	 * preselection and as the name when no combo exists.
	 */
	private String mDefaultRootElementName;
	
	public XSDDataSourceDefinition()
	{
		setFileNameResourceProperty(XSD_FILE_NAME_RESOURCE_PROPERTY);
	}
	
	@Override
	public DataSource createDataSource(Object input) throws Exception
	{
		boolean isXSD = isXSD();
		if (isXSD)
		{
			String rootElementName = getRootElementName();
			
			// The root name comes from the combo when it exists, otherwise from the stored
			// default.
			XSDElementDeclaration rootElement = XSDUtils.getRootElementDeclaration(mXSDSchema, rootElementName);
			if (rootElement != null)
			{
				XSDDataSource dataSource = new XSDDataSource(rootElement);
				return dataSource;
			}
			
			// When no matching declaration is found, null is returned instead of a data source.
			return null;
		}
		
		return super.createDataSource(input);
	}
	
	private boolean isXSD()
	{
		return acceptFile(WorkbenchResourceType.XSD_FILE);
	}

	@Override
	public Composite createPartControl(Composite parent)
	{
		super.createPartControl(parent);
		
		boolean isXSD = isXSD();
		
		// Controls are created before onFileNameChanged runs, so the combo exists and can be
		// filled.
		showHideControls();

		onFileNameChanged();
		
		// Preselection runs after onFileNameChanged has filled the combo and overrides its
		// automatic choice; a stored name not in the list is ignored.
		if (isXSD && mDefaultRootElementName != null)
		{
			int indexOf = mComboXSDRootElementName.indexOf(mDefaultRootElementName);
			if (indexOf >= 0)
			{
				mComboXSDRootElementName.select(indexOf);
			}
		}
		
		return getMainComposite();
	}

	@Override
	protected int getMainCompositeColumnCount()
	{
		return 5;
	}	

	@Override
	public void loadDefaultConfigValues(String propertiesPrefix, IProperties properties)
	{
		super.loadDefaultConfigValues(propertiesPrefix, properties);
		
		// Reads the stored root element after the base class has loaded its values; when there are
		// no resource properties, the previous default is kept.
		IProperties resourceProperties = getResourceProperties();
		if (resourceProperties != null)
		{
			String propertyName = getXSDRootElementPropertyName();
			String value = (String) resourceProperties.getProperty(propertyName);
			
			mDefaultRootElementName = value;
		}
	}

	@Override
	protected IFileDialogFilter createFileDialogFilter(WorkbenchResourceType[] types)
	{
		return new XSDTypeFileDialogFilter(null, types);
	}

	/**
	 * Writes the combo text into the resource properties only when it differs from the stored
	 * value, then fires a change; an empty text does neither.
	 */
	private void onRootElementChanged()
	{
		String rootElementName = mComboXSDRootElementName.getText();
		
		if (!StringUtilities.isEmpty(rootElementName))
		{
			// take over value to resource properties
			String rootElementPropertyName = getXSDRootElementPropertyName();
			String propertyValue = (String) getResourceProperties().getProperty(rootElementPropertyName);
			
			if (!rootElementName.equals(propertyValue))
			{
				getResourceProperties().setProperty(rootElementPropertyName, null, rootElementName);
			}
					
			fireConfigChanged();
		}
	}
	
	@Override
	protected void onFileNameChanged()
	{
		// Only a non-empty XSD name whose schema loads while the combo exists is handled here.
		// Every other case, including an XSD missing from the workspace, falls through to the CSV
		// handling below.
		String filename = getFileName();
		if (!StringUtilities.isEmpty(filename))
		{
			boolean isXSD = isXSD();
			
			showHideControls();
			
			if (isXSD)
			{
				// The file name is converted to a workspace path before lookup; findMember returns
				// null when no such resource exists.
				String workspacePath = PathUtil.toWorkspacePath(filename);
				IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(workspacePath);
				
				if (resource != null)
				{
					mXSDSchema = XSDUtils.loadXSDSchema(resource);
				}
				else
				{
					mXSDSchema = null;
				}
				
				if (mXSDSchema != null && mComboXSDRootElementName != null)
				{
					String[] elementNames = SourceModelLoader.resolveElementNames(mXSDSchema);
					
					// Items are replaced, not merged, so names from a previously chosen schema
					// disappear.
					mComboXSDRootElementName.removeAll();
					mComboXSDRootElementName.setItems(elementNames);
					
					mComboXSDRootElementName.getParent().layout();
					
					// Compares against an empty name, so a change fires here only when the combo
					// still shows non-empty text.
					refreshSourceModelTree("");
					
					// A schema with exactly one element selects it automatically; with several,
					// for example three names, the combo is left empty for the user to choose.
					if (elementNames.length == 1)
					{
						mComboXSDRootElementName.select(0);
					}
					else
					{
						mComboXSDRootElementName.deselectAll();
					}
					
					if (!mComboXSDRootElementName.getVisible())
					{
						mComboXSDRootElementName.setVisible(true);
					}
					
					// An empty name list leaves the combo disabled.
					if ((mXSDSchema != null) && (mComboXSDRootElementName.getItemCount() > 0))
					{
						mComboXSDRootElementName.setEnabled(true);
					}
					else
					{
						mComboXSDRootElementName.setEnabled(false);						
					}
					
					// Stores the automatically selected name and fires a change; with nothing
					// selected it does nothing.
					onRootElementChanged();
					
					// Returning here skips the CSV handling in the superclass for a loaded schema.
					return;
				}
			}
		}
				
		super.onFileNameChanged();
	}
	
	private void showHideControls()
	{
		// Does nothing until the main composite exists, that is, before createPartControl.
		Composite mainComposite = getMainComposite();
		if (mainComposite == null)
			return;
		
		boolean isXSD = isXSD();
		
		FormToolkit formToolkit = getFormToolkit();

		// check if we already have widgets for root element name
		if (mLabel != null && !isXSD)
		{
			// Switching away from an XSD disposes both widgets and nulls the fields, so later code
			// sees no combo and getRootElementName falls back to the stored default.
			mLabel.dispose();
			mLabel = null;
			mComboXSDRootElementName.dispose();
			mComboXSDRootElementName = null;
			
			// Lays out the whole shell, nested composites included, after the set of widgets
			// changed.
			mainComposite.getShell().layout(true, true);
		}
		
		// Switching to an XSD creates the label and a read-only combo, disabled until
		// onFileNameChanged fills it; selecting an item runs onRootElementChanged.
		if (mLabel == null && isXSD)
		{
			mLabel = formToolkit.createLabel(mainComposite, Messages.getString("XSD_DATA_SOURCE_DEF_ROOT_ELEMENT"));

			mComboXSDRootElementName = new Combo(mainComposite, SWT.READ_ONLY);
			formToolkit.adapt(mComboXSDRootElementName);
			mComboXSDRootElementName.setEnabled(false);
			mComboXSDRootElementName.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					onRootElementChanged();
				}
			});

			mainComposite.getShell().layout(true, true);
		}
	}
	
	private void refreshSourceModelTree(String oldValue)
	{
		String rootElementName = getRootElementName();
		// Fires when the old and current names differ, with null and non-null counted as
		// different; for example, old "" and current "a" fires, while old "" and current "" does
		// not.
		if (oldValue == null && rootElementName != null || oldValue != null && !oldValue.equals(rootElementName))
		{
			fireConfigChanged();
		}
	}
	
	private String getRootElementName()
	{
		// Without a combo, the name loaded from the properties is returned.
		if (mComboXSDRootElementName == null)
			return mDefaultRootElementName;
		
		String comboXSDRootElementName = mComboXSDRootElementName.getText();
		return comboXSDRootElementName;
	}


	/**
	 * Null until an XSD file name has been handled and its schema found.
	 */
	public XSDSchema getXSDSchema()
	{
		return mXSDSchema;
	}

	private String getXSDRootElementPropertyName()
	{
		return getPropertiesPrefix() + XSD_ROOT_ELEMENT_PROPERTY;
	}
}
