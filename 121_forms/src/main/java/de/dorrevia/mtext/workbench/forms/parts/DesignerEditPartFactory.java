/*
 * Maps each forms model object to its edit part by testing the model's type against a fixed chain
 * of classes. Every created part is marked read-only from the current editor input, and simple
 * object parts also receive the editor's model request listener. Bitmap parts get the editor input
 * itself, so setEditorInput should be called before parts are created for both to reflect the
 * opened resource. An unrecognised model raises a RuntimeException.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.model.AbstractBitmapObject;
import de.dorrevia.mtext.workbench.forms.model.BarcodeObject;
import de.dorrevia.mtext.workbench.forms.model.BitmapObject;
import de.dorrevia.mtext.workbench.forms.model.BitmapZeroPointObject;
import de.dorrevia.mtext.workbench.forms.model.ButtonObject;
import de.dorrevia.mtext.workbench.forms.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.forms.model.CombObject;
import de.dorrevia.mtext.workbench.forms.model.ComboBoxObject;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.EditFieldObject;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;
import de.dorrevia.mtext.workbench.forms.model.FormFieldContainerObject;
import de.dorrevia.mtext.workbench.forms.model.GroupObject;
import de.dorrevia.mtext.workbench.forms.model.LineObject;
import de.dorrevia.mtext.workbench.forms.model.PolygonObject;
import de.dorrevia.mtext.workbench.forms.model.PolylineObject;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;
import de.dorrevia.mtext.workbench.forms.model.RoundedRectangleObject;
import de.dorrevia.mtext.workbench.forms.model.SignatureObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;
import de.dorrevia.mtext.workbench.forms.model.UrlBitmapObject;
import de.dorrevia.mtext.workbench.forms.model.VectorGraphicObject;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;

public class DesignerEditPartFactory implements EditPartFactory
{
	/**
	 * Stays null until setEditorInput is called, in which case bitmap parts receive null and parts
	 * are editable.
	 */
	private IEditorInput mEditorInput = null;
	
    /**
     * The editor is kept only to fetch its model request listener for each new simple object part.
     */
    public DesignerEditPartFactory(FormsDesignerGraphicalEditor editor)
    {
    	mEditor = editor;
    }
     
    /**
     * The first matching instanceof branch wins, so if one listed model type extends another, its
     * position in the chain decides which part it gets.
     */
    public EditPart createEditPart(EditPart context, Object model)
    {
        DesignerEditorPart result = null;
        
        // The root model gets the canvas part, which also serves as the property source for
        // form-wide settings.
        if (model instanceof DesignerObjectRoot)
            result = new DesignerContentEditorPart((ContainerObject)model);
        
        else if (model instanceof VirtualGroupObject)
        	result = new VirtualGroupEditorPart((VirtualGroupObject)model);

        else if (model instanceof LineObject)
            result = new LineEditorPart((LineObject)model);
        
        else if (model instanceof RoundedRectangleObject)
            result = new RoundRectangleEditorPart((RoundedRectangleObject)model);

        else if (model instanceof EllipseObject)
            result = new EllipseEditorPart((EllipseObject)model);

        else if (model instanceof PolygonObject)
            result = new PolygonEditorPart((PolygonObject)model);
        
        else if (model instanceof PolylineObject)
            result = new PolylineEditorPart((PolylineObject)model);
        
        else if (model instanceof TextChunkObject)
            result = new TextChunkEditorPart((TextChunkObject)model);

        else if (model instanceof TextWindowObject)
            result = new TextWindowEditorPart((TextWindowObject)model);

        else if (model instanceof BitmapObject)
            result = new BitmapEditorPart((AbstractBitmapObject)model, mEditorInput);

        else if (model instanceof UrlBitmapObject)
            result = new UrlBitmapEditorPart((UrlBitmapObject)model, mEditorInput);

        else if (model instanceof GroupObject)
            result = new GroupEditorPart((GroupObject)model);

        else if (model instanceof BarcodeObject)
            result = new BarcodeEditorPart((BarcodeObject)model);

        else if (model instanceof VectorGraphicObject)
            result = new VectorGraphicEditorPart((VectorGraphicObject)model);

        else if (model instanceof TextFrameObject)
            result = new TextFrameEditorPart((TextFrameObject)model);

        else if (model instanceof BitmapZeroPointObject)
            result = new BitmapZeroPointEditorPart((BitmapZeroPointObject)model);
        
        else if (model instanceof ButtonObject)
            result = new ButtonEditorPart((ButtonObject)model);

        else if (model instanceof RadioButtonObject)
            result = new RadioButtonEditorPart((RadioButtonObject)model);

        else if (model instanceof CheckBoxObject)
            result = new CheckBoxEditorPart((CheckBoxObject)model);

        else if (model instanceof ComboBoxObject)
            result = new ComboBoxEditorPart((ComboBoxObject)model);

        else if (model instanceof EditFieldObject)
            result = new EditFieldEditorPart((EditFieldObject)model);

        else if (model instanceof FormFieldContainerObject)
            result = new FormFieldZeroPointEditorPart((FormFieldContainerObject)model);

        else if (model instanceof SignatureObject)
            result = new SignatureEditorPart((SignatureObject)model);

        else if (model instanceof CombObject)
            result = new CombEditorPart((CombObject)model);

        // A model matching no branch leaves result null and ends in the exception below.
        if (result != null)
        {
			// Only SimpleObjectEditorPart instances receive the listener; other parts are created
			// without one.
			if (result instanceof SimpleObjectEditorPart)
				((SimpleObjectEditorPart)result).setModelRequestListener(mEditor.getModelRequestListener());
        	// The read-only flag is computed once per part at creation, so changing the input
        	// later does not update parts that already exist.
        	result.setReadOnly(isEditorInputReadOnly());

			return result;
        }
    	else
    		throw new RuntimeException("No edit part found for " + model);

    }

	/**
	 * Replaces the input used by parts created from now on; existing parts keep what they were
	 * given.
	 */
	public void setEditorInput(IEditorInput editorInput)
	{
		mEditorInput = editorInput;
	}
	
	/**
	 * Only storage-backed inputs can be read-only: anything else, a null storage, or a
	 * CoreException counts as editable.
	 */
	private boolean isEditorInputReadOnly()
	{
		if (mEditorInput != null && mEditorInput instanceof IStorageEditorInput)
		{
			try
			{
				IStorage storage = ((IStorageEditorInput)mEditorInput).getStorage();
				// Missing storage gives nothing to check, so the input counts as editable.
				if (storage == null)
					return false;
				return storage.isReadOnly();
			}
			catch (CoreException e)
			{
				// sicherheitshalber false
				return false;
			}
		}
		
		// ansonsten: immer editierbar
		return false;
	}
	
    /**
     * Set once by the constructor and used for every part created.
     */
    private FormsDesignerGraphicalEditor mEditor;
}
