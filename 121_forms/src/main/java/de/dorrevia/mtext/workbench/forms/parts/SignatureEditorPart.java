/*
 * Exposes a signature form field's properties to the Eclipse properties view and writes edits back
 * through SignatureCommand. getPropertyValue reads the SignatureObject model, turns its nullable
 * Boolean flags into combo indices, and wraps the reason list together with the active editor's
 * file. Ids it does not handle fall through to the superclass. setPropertyValue runs a
 * SignatureCommand for the signature-specific ids, then always forwards the same id and value to
 * the superclass. Every method casts getModel() to SignatureObject, so this part must be
 * constructed with such a model.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.forms.model.SignatureObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.command.SignatureCommand;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Editor part for signatures.
 */
public class SignatureEditorPart extends AbstractFormFieldEditorPart {

    public SignatureEditorPart(SimpleObject model) {
        super(model);
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        IPropertyDescriptor[] descriptors = super.getPropertyDescriptors();
        setupMutablePropertyDescriptors(descriptors);

        return descriptors;
    }

    protected PropertySourceDescriptors getPropertySourceDescriptors() {
        return PropertySourceDescriptors.SignaturePropertyDescriptors.INSTANCE;
    }

    public Object getPropertyValue(Object id) {
        SignatureObject model = (SignatureObject)getModel();
        // Maps the tri-state flag to a combo index by shifting by one: null gives -1+1=0 (the
        // empty first entry), true gives 1, false gives 2.
        if ("TRANSPARENT_PROPERTY".equals(id) == true) {
            // first value = no selection
            int value;

            Boolean transparent = model.getTransparent();
            if (transparent == null)
                value = -1;
            else if (transparent.booleanValue() == true)
                value = 0;
            else
                value = 1;

            return value + 1;
        }
        // Same index mapping as for transparency: null is 0, true is 1, false is 2.
        if ("REASON_OPTIONAL_PROPERTY".equals(id) == true) {
            // first value = no selection
            int value;

            Boolean reasonOptional = model.getReasonOptional();
            if (reasonOptional == null)
                value = -1;
            else if (reasonOptional.booleanValue() == true)
                value = 0;
            else
                value = 1;

            return value + 1;
        }
        if ("REASONS_PROPERTY".equals(id) == true) {
            String[] reasons = model.getReasons();

            // find IFile for current editor
            IWorkbenchPage page = Workbench.getInstance().getActiveWorkbenchWindow().getActivePage();
            // With no active page or editor, currentFile ends up null and is passed on as null.
            IEditorPart editor = page == null ? null : page.getActiveEditor(); 
            IFile currentFile = editor == null ? null : (IFile)editor.getEditorInput().getAdapter(IFile.class);

            return new AutoCompleteTextPropertyValue(reasons, model.getElement(), currentFile);
        }
        if ("FORM_FIELD_FONT_PROPERTY".equals(id) == true)
            return model.getFont();

        return super.getPropertyValue(id);
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
        SignatureObject model = (SignatureObject)getModel();

        if (("TRANSPARENT_PROPERTY".equals(id) == true)
            || ("REASON_OPTIONAL_PROPERTY".equals(id) == true)
            || ("FORM_FIELD_FONT_PROPERTY".equals(id) == true)
            ) {
            // The value goes to the command as the property editor delivered it, for example the
            // combo index rather than a Boolean.
            SignatureCommand command = new SignatureCommand(model, value, id);
            command.execute();
        }
        if (("REASONS_PROPERTY".equals(id) == true)) {
            // Assumes the edited value is the AutoCompleteTextPropertyValue built in
            // getPropertyValue; only its lines are stored.
            AutoCompleteTextPropertyValue textPropertyValue = (AutoCompleteTextPropertyValue)value;

            SignatureCommand command = new SignatureCommand(model, textPropertyValue.getLines(), id);
            command.execute();
        }
         
        // Runs for every id, including those already handled above, so the superclass also
        // receives them.
        super.setPropertyValue(id, value);
    }

    protected boolean isTransparent() {
        SignatureObject model = (SignatureObject)getModel();

        Boolean transparent = model.getTransparent();
        // A null flag counts as not transparent.
        if (transparent != null && transparent.booleanValue() == true)
            return true;

        return false;
    }
}
