/*
 * Supplies the property-sheet entry for a model object's default value. When the model's root
 * document has translations, editing uses a resource-bundle editor that turns dialog text back
 * into a FieldValue and shows translated text. Otherwise, or when the translation lookup fails, it
 * uses a dialog cell editor built by a shared factory. Both the label provider and the bundle
 * editor pass values through translateDisplayValue, which swaps a FieldValue for its bundle text
 * when a resource key can be read from it.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;
import de.dorrevia.mtext.workbench.common.property.IResourceBundleStringEditorHelper;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleObjectPropertyCellEditor;
import de.dorrevia.mtext.workbench.common.syntax.FieldValue;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DefaultValuePropertyDescriptor 
	extends PropertyDescriptor
{
	private AbstractModelObject	mModelObject;
	private IResourceBundleStringEditorHelper	mHelper;
	private ICellEditorFactory	mCellEditorFactory;
	
	public DefaultValuePropertyDescriptor( Object id, String displayName, 
		AbstractModelObject modelObject, IResourceBundleStringEditorHelper helper)
	{
		super( id, displayName);
		
		mModelObject = modelObject;
		mHelper = helper;
		
		// The factory is kept in a field so one construction path serves as the plain fallback and
		// as the nested editor handed to the bundle-aware editor.
		mCellEditorFactory = new ICellEditorFactory()
		{
			public CellEditor createCellEditor( Composite prnt)
			{
				DefaultValueDialogCellEditor editor = 
					new DefaultValueDialogCellEditor( prnt, mModelObject);
				
				// The validator is read each time an editor is created, so a validator set after
				// this constructor still applies.
				if( getValidator() != null)
					editor.setValidator( getValidator());
				return editor;
			}
		};
	}

	public CellEditor createPropertyEditor(Composite parent) 
	{
		// check whether we have translations for the model
		DocumentName documentName = mModelObject.getDialogFactoryProvider().getRootSyntax().getDocumentName();
		try
		{
			// Only a non-empty translation set selects the bundle editor; an empty set or a
			// CoreException falls through to the factory editor below.
			if( mHelper.getAvailableTranslations( documentName).size() > 0)
			{
				return new ResourceBundleObjectPropertyCellEditor( parent, 4, documentName, mHelper, mCellEditorFactory)
				{
					protected Object convertDialogResult( String value)
					{
						return FieldValue.fromString( value);
					}

					protected void updateContents( Object element)
					{
						super.updateContents( DefaultValuePropertyDescriptor.this.translateDisplayValue( element));
					}
				};
			}
		}
		catch ( CoreException e)
		{
			// The failure is logged and not rethrown, so the property remains editable through the
			// fallback editor.
			ModelDesignerPlugin.logError( getClass(), e.getLocalizedMessage(), e);
		}
		
		return mCellEditorFactory.createCellEditor( parent);
	}

	public ILabelProvider getLabelProvider()
	{
		return new LabelProvider()
		{
			public String getText( Object element) 
			{
				return super.getText( translateDisplayValue( element));
			}
		};
	}
	
	/**
	 * Returns the element unchanged unless it is a FieldValue, the provider has a bundle, and the
	 * label built from fv.toFullString() has a resource key; only then is the bundle text
	 * returned, and a key missing from the bundle also yields the element itself.
	 */
	protected Object translateDisplayValue( Object element)
	{
		// check whether we can translate the display value
		if( element instanceof FieldValue)
		{
			FieldValue fv = (FieldValue)element;

			ResourceBundle bundle = mModelObject.getDialogFactoryProvider().getResourceBundle();
			if( bundle != null)
			{
				InternationalLabel tr = new InternationalLabel( fv.toFullString());

				if( tr.getResourceKey() != null)
				{
					try
					{
						return bundle.getString( tr.getResourceKey());
					}
					catch ( MissingResourceException e)
					{
						return element;
					}
				}
			}
		}
		return element;
	}
}
