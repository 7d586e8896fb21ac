/*
 * Holds the short context ids of the forms designer's help topics and attaches them to SWT
 * controls. Each constant is stored without a prefix; setHelpContextId turns it into a full id
 * through qualifiedContextId and registers it with the workbench help system, so the control is
 * linked to that topic.
 */
package de.dorrevia.mtext.workbench.forms;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Defines the symbolic context ids available for help when using the forms designer.
 */
public class HelpIds {

	/**
	 * Ends in a dot so that plain concatenation with a short id yields a dotted qualified id; the
	 * prefix is the product plugin's namespace, not this forms plugin's PLUGIN_ID.
	 */
	private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";
	
	public static final String FORMS_DESIGNER_GRAPHICAL_EDITOR = "ID_FormsDesignerGraphicalEditor";
	
	public static final String LINE_PROPERTIES = "ID_LineProperties";
	
	public static final String RECTANGLE_PROPERTIES = "ID_RectangleProperties";
	
	public static final String POLYLINE_PROPERTIES = "ID_PolylineProperties";
	
	public static final String POLYGON_PROPERTIES = "ID_PolygonProperties";
	
	public static final String ELLIPSE_PROPERTIES = "ID_EllipseProperties";
	
	public static final String TEXT_FIELD_PROPERTIES = "ID_TextFieldProperties";
	
	public static final String TEXT_FIELD_CONTENTS_DIALOG = "ID_TextFieldContentsDialog";
	
	public static final String BITMAP_PROPERTIES = "ID_BitmapProperties";
	
	public static final String URL_BITMAP_PROPERTIES = "ID_UrlBitmapProperties";
	
	public static final String INLINE_BARCODE_PROPERTIES = "ID_InlineBarcodeProperties";
	
	public static final String BARCODE_PROPERTIES = "ID_BarcodeProperties";
	
	public static final String GROUP_PROPERTIES = "ID_GroupProperties";
	
	public static final String VIRTUAL_GROUP_PROPERTIES = "ID_VirtualGroupProperties";
	
	public static final String COMB_PROPERTIES = "ID_CombProperties";
	
	public static final String POLY_POINTS_DIALOG = "ID_PolyPointsDialog";
	
	public static final String NEW_FORM_WIZARD_MAIN_PAGE = "ID_NewFormWizardMainPage";
	
	public static final String FORMS_DEFAULTS_PROPERITES = "ID_FormsDefaultsProperties";
	
	public static final String VECTOR_GRAPHICS_PROPERTIES = "ID_VectorGraphicsProperties";
	
	public static final String TEXT_FRAME_PROPERTIES = "ID_TextFrameProperties";
	
	public static final String EDIT_FIELD_PROPERTIES = "ID_EditFieldProperties";
	
	public static final String BUTTON_PROPERTIES = "ID_ButtonProperties";
	
	public static final String COMBOBOX_PROPERTIES = "ID_ComboboxProperties";
	
	public static final String CHECKBOX_PROPERTIES = "ID_CheckboxProperties";
	
	public static final String RADIO_BUTTON_PROPERTIES = "ID_RadiobuttonProperties";

	public static final String SIGNATURE_PROPERTIES = "ID_SignatureProperties";
	
	/*
	 * Just to make the code look cleaner, allows the constants to be defined without the 
	 * plugin id prefix.
	 */
	public static String qualifiedContextId(String contextId) {
		// Plain concatenation, for example LINE_PROPERTIES becomes
		// "de.dorrevia.mtext.workbench.product.ID_LineProperties". A null contextId yields a literal
		// "null" suffix.
		return HELP_PLUGIN_ID + contextId;
	}
	
	/**
	 * Needs a running workbench, since PlatformUI.getWorkbench() is called whenever control is
	 * non-null.
	 */
	public static void setHelpContextId(Control control, String contextId) {
		// A null control makes the call a no-op, so callers need no null check of their own.
		if (control != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
		}
	}
}
