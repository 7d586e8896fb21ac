/*
 * Edits a responsive layout reference as a workspace file path. The cell editor holds the
 * reference's URI as a string: doSetValue unwraps a ResponsiveLayoutRef into it, and doGetValue
 * wraps the string back, turning an empty string into a null URI. The file dialog opens on the
 * current URI and returns a new ResponsiveLayoutRef built from the chosen file. canChangeValue
 * accepts a new value only when its URI differs from the current one.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.common.property.FileDialogCellEditor;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ResponsiveLayoutRefPropertyObject extends PropertyObject<ResponsiveLayoutRef> {

    /**
     * Create a new instance with given values.
     * 
     * @param parent parent object
     * @param property property type
     * @param propertyValue property (inherited) value or {@code null}
     */
    public ResponsiveLayoutRefPropertyObject(IStyleObject parent, Property property,
            ResponsiveLayoutRef propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    protected CellEditor constructCellEditor(Composite parent) {
        FileDialogCellEditor editor = new FileDialogCellEditor(parent,
                new WorkbenchResourceType[] {
                        WorkbenchResourceType.RESPONSIVE_LAYOUT },
                true, false, false, null) {
            @Override
            protected Object doGetValue() {
                String uri = (String) super.doGetValue();
                // An empty text yields a reference with a null URI, so clearing the field does not
                // store an empty string as the URI.
                if (Utils.isEmpty(uri)) {
                    uri = null;
                }
                return ResponsiveLayoutRef.builder().setUri(uri).build();
            }

            @Override
            protected void doSetValue(Object value) {
                // A null reference is shown as empty text.
                String responsiveLayoutValue = "";
                if (value != null) {
                    responsiveLayoutValue = ((ResponsiveLayoutRef) value).getUri();
                }
                super.doSetValue(responsiveLayoutValue);
            }

            @Override
            protected IResultDialog getCellEditorDialog(Control dialogParent) throws Exception {
                // CellEditor.getValue goes through doGetValue, so value here is a
                // ResponsiveLayoutRef, and its URI sets the dialog's initial file name.
                Object value = getValue();
                String fileName = null;
                if (value != null) {
                    fileName = ((ResponsiveLayoutRef) value).getUri();
                }
                // When mUseMTextFormattPath is set, the stored URI is converted by
                // PathUtil.fromDocumentName before the dialog shows it.
                if (mUseMTextFormattPath && fileName != null) {
                    fileName = PathUtil.fromDocumentName(fileName, null).toString();
                }
                IFileDialogFilter filter = getFileDialogFilter();
                return new WorkspaceFileDialog(Display.getDefault().getActiveShell(), filter, fileName, false,
                        false) {
                    @Override
                    public Object getDialogResult() {
                        String result = getFileText();
                        // A URL is returned as typed. For other input mResourceFileName is checked
                        // last, so its result replaces the mUseMTextFormattPath result when both
                        // flags are set.
                        if (!EclipseUtils.isUrl(result)) {
                            if (mUseMTextFormattPath) {
                                result = getResourceName().getFullName();
                            }
                            if (mResourceFileName) {
                                result = getResourceFileName(mAllowRelativePath);
                            }
                        }
                        return ResponsiveLayoutRef.builder().setUri(result).build();
                    }
                };
            }
        };
        return editor;
    }

    @Override
	public String getValueString() {
        // A missing reference and a reference without a URI both show as empty text.
        ResponsiveLayoutRef value = super.getValue();
        if (value == null) {
            return "";
        }
        String uri = value.getUri();
        return uri != null ? uri : "";
	}

    @Override
    public boolean canChangeValue(Object newValue) {
        // Worked cases: a null current URI and a null newValue give false; a newValue of any other
        // type gives false; a current "a/x" against a new reference with "a/x" gives false, and
        // against "a/y" gives true. The current URI may be null here.
        ResponsiveLayoutRef value = super.getValue();
        String valueUri = value != null ? value.getUri() : null;
        if (valueUri == null && newValue == null) {
            return false;
        }
        if (!(newValue instanceof ResponsiveLayoutRef)) {
            return false;
        }
        ResponsiveLayoutRef newRef = (ResponsiveLayoutRef) newValue;
        String newValueUri = newRef.getUri();
        if (!Utils.nullEqual(valueUri, newValueUri)) {
            return true;
        }
        return false;
    }
}
