/*
 * Builds the GEF palette for the forms designer: a toolbar with the selection and marquee tools, a
 * drawer of drawing objects and, unless restricted, a drawer of form field objects. Every creation
 * entry takes its label, hint and both icons from the plugin's Localizator under one action key,
 * and creates new model objects of a given class through a SimpleFactory. Lines and polygon-like
 * shapes get custom tool entries, while the other objects use CombinedTemplateCreationEntry, which
 * GEF lets the user either click to place or drag onto the canvas. The onlyMGraf flag leaves out
 * the text frame and barcode entries and the whole form field drawer.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.model.BarcodeObject;
import de.dorrevia.mtext.workbench.forms.model.ButtonObject;
import de.dorrevia.mtext.workbench.forms.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.forms.model.CombObject;
import de.dorrevia.mtext.workbench.forms.model.ComboBoxObject;
import de.dorrevia.mtext.workbench.forms.model.EditFieldObject;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;
import de.dorrevia.mtext.workbench.forms.model.LineObject;
import de.dorrevia.mtext.workbench.forms.model.PolygonObject;
import de.dorrevia.mtext.workbench.forms.model.PolylineObject;
import de.dorrevia.mtext.workbench.forms.model.RadioButtonObject;
import de.dorrevia.mtext.workbench.forms.model.RoundedRectangleObject;
import de.dorrevia.mtext.workbench.forms.model.SignatureObject;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;
import de.dorrevia.mtext.workbench.forms.model.UrlBitmapObject;
import de.dorrevia.mtext.workbench.forms.parts.LineCreationToolEntry;
import de.dorrevia.mtext.workbench.forms.parts.PolyCreationToolEntry;

import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.SimpleFactory;

/**
 * The palette factory for the form designer.
 * 
 */
public final class FormsDesignerEditorPaletteFactory
{

	/**
	 * Only static factory methods are offered, so the class is never instantiated.
	 */
	private FormsDesignerEditorPaletteFactory()
	{
	}

	/**
	 * Resource id "CREATE_ELLIPSE" becomes action key "ac_CREATE_ELLIPSE", which is used for all
	 * four Localizator lookups; the creation class is also passed as the template object that GEF
	 * uses for drag-and-drop creation.
	 */
	@SuppressWarnings("rawtypes")
	private static CombinedTemplateCreationEntry createTemplateCreationEntry(Localizator localizator, String resourceId,
	    Class creationClass)
	{
		String actionId = "ac_" + resourceId;
		return new CombinedTemplateCreationEntry(localizator.getLabel(actionId), localizator.getHint(actionId),
		    creationClass, new SimpleFactory(creationClass), localizator.getSmallIcon(actionId),
		    localizator.getLargeIcon(actionId));
	}

	/**
	 * Uses the same "ac_" key scheme, but yields a PolyCreationToolEntry that receives only the
	 * factory and no template.
	 */
	@SuppressWarnings("rawtypes")
	private static PolyCreationToolEntry createPolyCreationEntry(Localizator localizator, String resourceId,
	    Class creationClass)
	{
		String actionId = "ac_" + resourceId;
		return new PolyCreationToolEntry(localizator.getLabel(actionId), localizator.getHint(actionId),
		    localizator.getSmallIcon(actionId), localizator.getLargeIcon(actionId), new SimpleFactory(creationClass));
	}

	/**
	 * Same key scheme as the other helpers; the result is a LineCreationToolEntry built from the
	 * factory alone.
	 */
	@SuppressWarnings("rawtypes")
	private static LineCreationToolEntry createLineCreationEntry(Localizator localizator, String resourceId,
	    Class creationClass)
	{
		String actionId = "ac_" + resourceId;
		return new LineCreationToolEntry(localizator.getLabel(actionId), localizator.getHint(actionId),
		    localizator.getSmallIcon(actionId), localizator.getLargeIcon(actionId), new SimpleFactory(creationClass));
	}

	/**
	 * Entry order is line, rounded rectangle, ellipse, polygon, polyline, text window, text frame,
	 * bitmap, barcode and comb, which gives 10 entries; with onlyMGraf set, text frame and barcode
	 * are skipped and 8 remain.
	 */
	private static PaletteContainer createFormsDesignerDrawer(boolean onlyMGraf)
	{
		Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
		PaletteDrawer componentsDrawer = new PaletteDrawer(localizator.getString("PALLETE_DRAWER_NEW_OBJECTS"));

		// The ToolEntry variable is reused for the line and poly entries, both of which are
		// assignable to ToolEntry.
		ToolEntry component = createLineCreationEntry(localizator, "CREATE_LINE", LineObject.class);
		componentsDrawer.add(component);

		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_ROUNDED_RECTANGLE",
		    RoundedRectangleObject.class));
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_ELLIPSE", EllipseObject.class));
		component = createPolyCreationEntry(localizator, "CREATE_POLYGON", PolygonObject.class);
		componentsDrawer.add(component);
		component = createPolyCreationEntry(localizator, "CREATE_POLYLINE", PolylineObject.class);
		componentsDrawer.add(component);
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_TEXT_WINDOW", TextWindowObject.class));
		// The text frame is offered only in the full palette.
		if (!onlyMGraf)
		{
			componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_TEXT_FRAME", TextFrameObject.class));
		}
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_BITMAP", UrlBitmapObject.class));
		// The barcode is likewise left out when only drawing objects are wanted.
		if (!onlyMGraf)
		{
			componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_BARCODE", BarcodeObject.class));
		}
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_COMB", CombObject.class));
		return componentsDrawer;
	}

	/**
	 * Creates the forms designer palette.
	 * @return the forms designer palette.
	 */
	public static PaletteRoot createPalette(boolean onlyMGraf)
	{
		// The tools group is added first so it appears at the top, and it receives the root so it
		// can set the default tool.
		PaletteRoot palette = new PaletteRoot();
		palette.add(createToolsGroup(palette));
		palette.add(createFormsDesignerDrawer(onlyMGraf));
		// The form field drawer exists only in the full palette; with onlyMGraf it is omitted
		// entirely.
		if (!onlyMGraf)
		{
			palette.add(createFormFieldsDrawer());
		}
		return palette;
	}

	private static PaletteEntry createFormFieldsDrawer()
	{
		Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
		// Holds the 6 field types, from edit field to signature, in the order they appear in the
		// drawer.
		PaletteDrawer componentsDrawer = new PaletteDrawer(localizator.getString("PALLETE_FIELDS_NEW_OBJECTS"));

		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_EDITFIELD", EditFieldObject.class));
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_CHECKBOX", CheckBoxObject.class));
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_COMBOBOX", ComboBoxObject.class));
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_RADIOBUTTON", RadioButtonObject.class));
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_BUTTON", ButtonObject.class));
		componentsDrawer.add(createTemplateCreationEntry(localizator, "CREATE_SIGNATURE", SignatureObject.class));
		return componentsDrawer;
	}

	/**
	 * Shorthand for the full palette, equivalent to createPalette(false).
	 */
	public static PaletteRoot createPalette()
	{
		return createPalette(false);
	}

	private static PaletteContainer createToolsGroup(PaletteRoot palette)
	{
		Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
		PaletteToolbar toolbar = new PaletteToolbar(localizator.getString("TOOLS_PALLETE_GROUP"));

		ToolEntry tool = new PanningSelectionToolEntry();
		toolbar.add(tool);
		// The panning selection tool becomes the palette's default entry, so it is the tool that
		// is active when no other tool has been chosen.
		palette.setDefaultEntry(tool);

		// The marquee tool adds rubber-band selection of several objects; it is not the default.
		toolbar.add(new MarqueeToolEntry());

		return toolbar;
	}
}
