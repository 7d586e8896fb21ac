/*
 * Exposes a radio group's settings as properties in the Eclipse properties view: size, caption,
 * return mode, column count, items, font, color and default value. `setupPropertyDescriptors`
 * registers one descriptor per property id, grouped into position and basic categories.
 * `getPropertyValue` reads from the `RadioGroupSyntax` behind `mModelObject`, and
 * `setPropertyValue` writes back to it. Most branches of `setPropertyValue` fire a
 * `PropertyChangeEvent` so the designer redraws. Return mode and default value are coupled: in
 * index mode the stored default is a 1-based item position, while the view shows the item's return
 * value, so both methods translate between the two forms. Ids not handled here go to the
 * superclass.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.SystemColorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.FieldValue;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.RadioGroupSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.util.List;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class RadioGroupPropertySource extends VariableDialogItemPropertySource
{
    public final static String PROPERTY_WIDTH = "width";
    public final static String PROPERTY_HEIGHT = "height";
    public final static String PROPERTY_CAPTION = "caption";
    public final static String PROPERTY_ITEMS = "items";
    protected final static String PROPERTY_COLUMNS = "columns";
    protected final static String PROPERTY_RETURN = "return";
    protected final static String PROPERTY_FONT = "font";
    protected final static String PROPERTY_COLOR = "color";

    /**
     * Combo labels for the return property: position 0 means return by index and position 1 means
     * return by text, the same mapping that both the getter and the setter use.
     */
    String[] RETURN_LABELS = new String[] { mLocalizator.getString("INDEX"), mLocalizator.getString("TEXT") };

    public RadioGroupPropertySource(AbstractModelObject modelObject)
    {
        super(modelObject, false);
    }

    @Override
    protected String getHelpContextId()
    {
        return "ID_RadioGroupProperties";
    }

    /**
     * Setup the description array
     */
    void setupPropertyDescriptors() 
    {
    	// The superclass registers its descriptors first, so the removal below can find one it
    	// added.
    	super.setupPropertyDescriptors();
    	
         // Take the checking property out, if available
        removePropertyDescriptor("checking");

        ModelDialogFactoryProvider dialogFactoryProvider = mModelObject.getDialogFactoryProvider();
        // The root document's name is the bundle name that the caption and item translations are
        // stored under.
        MTextDocumentSyntax document = dialogFactoryProvider.getRootSyntax();     

        DocumentName modelName = document.getDocumentName();
        
        // Add generic properties  
        addPropertyDescriptor(new Object[] { PROPERTY_HEIGHT, CATEGORY_POSITION, new DialogUnitValuePropertyDescriptor(PROPERTY_HEIGHT,
                mLocalizator.getString("HEIGHT"), DialogUnitValue.DialogUnit.RowsWidth, DialogUnitValue.ONE_ROW_WIDTH, null)});
        
        addPropertyDescriptor(new Object[] { PROPERTY_WIDTH, CATEGORY_POSITION, new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH,
                mLocalizator.getString("WIDTH"), DialogUnitValue.DialogUnit.ColsWidth, DialogUnitValue.ONE_COL_WIDTH, null)});
        
        // Property for caption
        addPropertyDescriptor(new Object[] { PROPERTY_CAPTION, CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_CAPTION, mLocalizator.getString("CAPTION"), modelName,
                        new ModelTranslationKeyProvider(document, getCaptionTarget((RadioGroupSyntax) mModelObject.getElement()),
                                mModelObject.getDialogFactoryProvider().getResourceBundle()), true) });

        // Property for return value
        addPropertyDescriptor(new Object[] { PROPERTY_RETURN, CATEGORY_BASIC,
                new ComboBoxPropertyDescriptor(PROPERTY_RETURN, mLocalizator.getString("RETURN"), RETURN_LABELS) });

        // Property for columns
        addPropertyDescriptor(new Object[] { PROPERTY_COLUMNS, CATEGORY_BASIC,
                new IntegerPropertyDescriptor(PROPERTY_COLUMNS, mLocalizator.getString("COLUMNS"), 0, 50) });
        
        // The item key provider has no caption target, unlike the caption's, and overrides
        // `editorValueApplied` to refresh the model after an item edit.
        addPropertyDescriptor(new Object[] { PROPERTY_ITEMS, CATEGORY_BASIC, 
                new ListItemPropertyDescriptor(PROPERTY_ITEMS, mLocalizator.getString("ITEMS"), modelName, 
                        new ModelTranslationKeyProvider(document, null, dialogFactoryProvider.getResourceBundle()) {						
			@Override
			public void editorValueApplied()
			{
				// We have to refresh the model object, because the caption
				// of a list item might have changed!
				if (getCurrentLocale() != null)
					RadioGroupPropertySource.this.mModelObject.fireModelEvent(new PropertyChangeEvent(RadioGroupPropertySource.this.mModelObject));
			}							
		}, true) });

        // Property for font
        addPropertyDescriptor(new Object[] { PROPERTY_FONT, CATEGORY_BASIC,
                new FontPropertyDescriptor(PROPERTY_FONT, mLocalizator.getString("FONT")) });

        // Property for color
        addPropertyDescriptor(new Object[] { PROPERTY_COLOR, CATEGORY_BASIC,
                new SystemColorPropertyDescriptor(PROPERTY_COLOR, mLocalizator.getString("COLOR")) });
    }  

    /**
     * Returns a property value
     */
    public Object getPropertyValue(Object id)
    {       
        // Every branch below assumes the model element is a `RadioGroupSyntax`; any other element
        // makes this cast throw.
        RadioGroupSyntax radio = (RadioGroupSyntax) mModelObject.getElement();

        if (PROPERTY_HEIGHT.equals(id))
            return radio.getHeight();
        if (PROPERTY_WIDTH.equals(id))
            return radio.getWidth();
        if (PROPERTY_CAPTION.equals(id))
            return extractTranslatableCaption(radio.getCaption());
        if (PROPERTY_RETURN.equals(id))
        {
            // Maps the boolean mode onto the combo positions of `RETURN_LABELS`.
            if (radio.isReturnIndex())
                return Integer.valueOf(0);
            return Integer.valueOf(1);
        }
        if (PROPERTY_ITEMS.equals(id)) 
            return ListItemsPropertySourceHelper.getValueList(radio);        
        if (PROPERTY_COLUMNS.equals(id))
            return Integer.valueOf(radio.getColumns()).toString();
        if (PROPERTY_FONT.equals(id))
            return getFontData(radio);
        if (PROPERTY_COLOR.equals(id))
            return getColorData(radio);
        if ("defaultvalue".equals(id))
        {
        	FieldValue val = radio.getDefaultValue();
        	// Conversion only applies in index mode and for a plain expression with no from/length
        	// part. For example, expression "2" with three items gives idx 1, and the shown value
        	// becomes item 1's return value.
        	if (val != null && radio.isReturnIndex() && StringUtilities.isEmpty(val.getFrom()) && StringUtilities.isEmpty(val.getLength()))
        	{
        		// Here we have to convert the stored index into the item's return value
        		String idxVal = val.getExpression();
        		if (!StringUtilities.isEmpty(idxVal))
        		{
        			try
        			{
        				// Stored indexes are 1-based, while `getItem` is 0-based. Values "0" or
        				// anything above the item count fall outside the range check and are shown
        				// unchanged.
        				int idx = Integer.valueOf(idxVal).intValue() - 1;
        				if (idx > -1 && idx < radio.getItemCount())
        				{
        					val = new FieldValue(radio.getItem(idx).getReturnValue());
        				}
        			}
        			catch (NumberFormatException e) { /* not an index, keep the value */ }
        		}
        	}
        	// This is either the converted value, the stored value, or null when no default is
        	// set.
        	return val;
        }

        return super.getPropertyValue(id);
    }

    /**
     * Sets the property value
     */
    public void setPropertyValue(Object id, Object value)
    {
        RadioGroupSyntax radio = (RadioGroupSyntax) mModelObject.getElement();

        if (PROPERTY_HEIGHT.equals(id))
        {
        	radio.setHeight((DialogUnitValue) value);
        	mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (PROPERTY_WIDTH.equals(id))
        {
        	radio.setWidth((DialogUnitValue) value);
        	mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));        	        	
        }
        else if (PROPERTY_CAPTION.equals(id))
            storeTranslatableCaption((String)value, getCaptionTarget(radio));
        else if (PROPERTY_RETURN.equals(id))
        {
            // Combo position 0 selects index return, matching `getPropertyValue`.
            boolean returnIndex = ((Integer) value).intValue() == 0;
            radio.setReturnIndex(returnIndex);
            FieldValue val = radio.getDefaultValue();
            // A plain default expression is rewritten into the new mode's form, so the stored
            // default stays consistent with how the group returns its value.
            if (val != null && StringUtilities.isEmpty(val.getFrom()) && StringUtilities.isEmpty(val.getLength()))
            {
            	// set the default value too
            	String expr = val.getExpression();
            	if (returnIndex)
            	{
            		// convert from return value to index
            		for (int i = 0; i < radio.getItemCount(); ++i)
            		{
            			// Example: items returning "A", "B" and "C" with default "B" become
            			// default "2". If no item matches, the default stays as it was.
            			if (expr.equals(radio.getItem(i).getReturnValue()))
            			{
            				radio.setDefaultValue(new FieldValue(String.valueOf(i+1)));
            				break;
            			}
            		}
            	}
            	else
            	{
            		// convert from index to return value
        			try
        			{
        				// Reverse of the loop above: "2" gives idx 1, and the default becomes item
        				// 1's return value, for example "B". Non-numeric or out-of-range text is
        				// kept.
        				int idx = Integer.valueOf(expr).intValue() - 1;
        				if (idx > -1 && idx < radio.getItemCount())
        				{
        					radio.setDefaultValue(new FieldValue(radio.getItem(idx).getReturnValue()));
        				}
        			}
        			catch (NumberFormatException e) { /* not an index, keep the value */ }           		
            	}
            }
        	// Fired whether or not the default value was rewritten.
        	mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (PROPERTY_ITEMS.equals(id))
        {
        	ListItemsPropertySourceHelper.setListValues(mModelObject, (List) value);
            mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (PROPERTY_COLUMNS.equals(id))
        {
            // The string from the integer descriptor is parsed here, so non-numeric text throws
            // `NumberFormatException` out of this method.
            radio.setColumns(Integer.valueOf((String) value));
        	mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (id.equals(PROPERTY_FONT))
        {
        	DialogFont dialogFont = (DialogFont) value;
        	radio.setFont(dialogFont);
        	mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if (PROPERTY_COLOR.equals(id))
        {
        	Color color = (Color) value;
        	radio.setColor(color);
        	mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        }
        else if ("defaultvalue".equals(id))
        {
        	// Clearing the default skips conversion and goes straight to the superclass.
        	if (value == null)
        	{
        		super.setPropertyValue(id, value);
        	}
        	else
        	{
        		FieldValue val = (FieldValue) value;        		
        		// Inverse of the getter: in index mode, a return value typed in the view is stored
        		// as its 1-based position. For example, "B" at position 1 is stored as "2". Text
        		// matching no item is stored as given.
        		if (radio.isReturnIndex() && StringUtilities.isEmpty(val.getFrom()) && StringUtilities.isEmpty(val.getLength()))
        		{
        			// If we have index return, we have to convert the value to an index
        			for (int i = 0; i < radio.getItemCount(); ++i)
        			{
        				IDialogListItems.ListItem e = radio.getItem(i);
        				if (val.getExpression().equals(e.getReturnValue()))
        				{
        					val = new FieldValue(String.valueOf(i+1));
        					break;
        				}
        			}        			
        		}
        		super.setPropertyValue(id, val);
        	}
        }
        else
        	super.setPropertyValue(id, value);
    }

    /**
     * Builds an adapter that captures `radio` and forwards caption reads and writes to it. A new
     * adapter is made on each call.
     */
    private IDefaultLanguageCaptionTarget getCaptionTarget(final RadioGroupSyntax radio)
    {
        return new IDefaultLanguageCaptionTarget() {
            public void setCaption(String caption)
            {
                radio.setCaption(caption);
            }

            public String getCaption()
            {
                return radio.getCaption();
            }
        };
    }
}
