/*
 * Shows an image field's height, width, stretch flag and image file in the property sheet, added
 * to the parent's properties. Descriptors are registered under string ids. getPropertyValue and
 * setPropertyValue map each id onto the ImageFieldSyntax element and pass unknown ids to the
 * parent. Every change is applied to the element before a PropertyChangeEvent is fired on the
 * model object.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.DialogUnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.ImageFieldSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

public class ImagePropertySource extends AbstractModelObjectPropertySource 
{
    /**
     * These ids are the keys the descriptors are registered under and compared against in
     * getPropertyValue and setPropertyValue, so each must stay distinct.
     */
    protected static final String PROPERTY_HEIGHT = "height";
    protected static final String PROPERTY_WIDTH = "width";
    protected static final String PROPERTY_STRETCH = "stretch";
    protected static final String PROPERTY_FILE = "file";
    
    public ImagePropertySource(AbstractModelObject item) 
    {
        super(item);
    }

	protected String getHelpContextId()
	{
		return "ID_ImageProperties";
	}
    
	void setupPropertyDescriptors()
	{
		super.setupPropertyDescriptors();
		
		addPropertyDescriptor(new Object[] { PROPERTY_HEIGHT, CATEGORY_POSITION, 
				new DialogUnitValuePropertyDescriptor(PROPERTY_HEIGHT, mLocalizator.getString("HEIGHT"), DialogUnitValue.DialogUnit.RowsWidth,
						DialogUnitValue.ONE_ROW_WIDTH, null, true)});

		addPropertyDescriptor(new Object[] { PROPERTY_WIDTH, CATEGORY_POSITION, 
				new DialogUnitValuePropertyDescriptor(PROPERTY_WIDTH, mLocalizator.getString("WIDTH"), DialogUnitValue.DialogUnit.ColsWidth,
						DialogUnitValue.ONE_COL_WIDTH, null, true)});

		addPropertyDescriptor(new Object[] { PROPERTY_STRETCH, CATEGORY_BASIC, 
				new BooleanPropertyDescriptor(PROPERTY_STRETCH, mLocalizator.getString("STRETCH")) });

		// The file chooser offers only resources of the IMAGE type.
		addPropertyDescriptor(new Object[] { PROPERTY_FILE, CATEGORY_BASIC, 
				new FileDialogPropertyDescriptor(PROPERTY_FILE, mLocalizator.getString("FILE"), true,
						new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true)});
	}
	
	public Object getPropertyValue(Object id) 
	{
        // The model element must be an ImageFieldSyntax. Each lookup reads the current element, so
        // no value is cached here.
        ImageFieldSyntax image = (ImageFieldSyntax) mModelObject.getElement();
        if (id.equals(PROPERTY_HEIGHT)) return image.getHeight();
        if (id.equals(PROPERTY_WIDTH)) return image.getWidth();
        if (id.equals(PROPERTY_FILE)) return image.getFileName();
        // Stretch is exchanged as an Integer, not a Boolean: 0 means stretched and 1 means not.
        // setPropertyValue reads the same code, so both sides must change together.
        if (id.equals(PROPERTY_STRETCH)) 
        {
            if(image.isStretched())
                return 0;
            else 
                return 1;
        }

        return super.getPropertyValue(id);
    }

    public void setPropertyValue(Object id, Object value) 
    {
        ImageFieldSyntax image = (ImageFieldSyntax) mModelObject.getElement();
        
        if (id.equals(PROPERTY_HEIGHT)) 
        {
            image.setHeight((DialogUnitValue) value);
            mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } 
        else if (id.equals(PROPERTY_WIDTH)) 
        {
            image.setWidth((DialogUnitValue) value);
            mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } 
        else if (id.equals(PROPERTY_FILE)) 
        {
            image.setFileName((String)value);
            mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } 
        else if (id.equals(PROPERTY_STRETCH)) 
        {
        	// Only 0 turns stretching on; any other number, such as 1, turns it off. A value that
        	// is not an Integer fails with a ClassCastException.
        	boolean stretch = ((Integer)value).intValue() == 0;

            image.setStretched(stretch);
            mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
        } 
        else
            super.setPropertyValue(id, value);
    }
}
