/*
 * Builds the GEF palette for the model designer. The top holds a tools group with the panning
 * selection tool, which is the default, and the marquee tool. Below it comes a drawer of creation
 * tools, one per dialog object type. Each creation entry takes its label, hint and both icons from
 * the plugin Localizator under "ac_" plus a resource id. It creates objects through a
 * ModelObjectSimpleFactory bound to the given dialog factory provider, so every new object
 * receives that provider. All members are static.
 */
package de.dorrevia.mtext.workbench.modeldesigner.palette;

import de.dorrevia.mtext.workbench.modeldesigner.Localizator;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.BevelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.CheckBoxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ComboboxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.DateEditFieldObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.EditFieldObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ImageObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.LabelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ListboxObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.MemoObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.PushButtonObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.RadioGroupObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;

/**
 * Builds the modeldesigner palette.<br>
 */
public class ModelDesignerPaletteFactory
{
  /**
   * Private so the class is used only through its static methods.
   */
  private ModelDesignerPaletteFactory()
  {
  }

  /**
   * Creates the creation entry for a creation class
   * 
   * @param dialogFactoryProvider
   * @param localizator
   * @param resourceId
   * @param creationClass
   * @return the palette creation entry
   */
  private static CreationToolEntry createCreationEntry(ModelDialogFactoryProvider dialogFactoryProvider,
                                                       Localizator localizator, String resourceId,
                                                       Class creationClass)
  {
    // For example "CREATE_LABEL" becomes "ac_CREATE_LABEL", and that one key is used for the
    // label, hint, small icon and large icon.
    String actionId = "ac_" + resourceId;
    return new CreationToolEntry(localizator.getLabel(actionId), localizator.getHint(actionId),
        new ModelObjectSimpleFactory(dialogFactoryProvider, creationClass), localizator.getSmallIcon(actionId),
        localizator.getLargeIcon(actionId));
  }

  /**
   * Creates the drawer containing all dialog objects that can be created within
   */
  private static PaletteContainer createModelDesignerDrawer(ModelDialogFactoryProvider dialogFactoryProvider)
  {
    final Localizator localizator = ModelDesignerPlugin.getDefault().getLocalizator();

    PaletteDrawer componentsDrawer = new PaletteDrawer(localizator.getString("PALLETE_DRAWER_NEW_OBJECTS"));

    // The order of these eleven adds is the order of the tools in the drawer, from label to image.
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_LABEL", LabelObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_EDIT",
        EditFieldObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_PUSHBUTTON",
        PushButtonObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_BEVEL", BevelObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_MEMO", MemoObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_CHECKBOX",
        CheckBoxObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_LISTBOX",
        ListboxObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_COMBOBOX",
        ComboboxObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_RADIOGROUP",
        RadioGroupObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_DATEEDIT",
        DateEditFieldObject.class));
    componentsDrawer.add(createCreationEntry(dialogFactoryProvider, localizator, "CREATE_IMAGE", ImageObject.class));

    return componentsDrawer;
  }

  /**
   * Creates palette
   * 
   * @param dialogFactoryProvider
   */
  public static PaletteRoot createPalette(ModelDialogFactoryProvider dialogFactoryProvider)
  {
    PaletteRoot palette = new PaletteRoot();
    // The tools group is added first so it sits above the drawer; it receives the palette so it
    // can set the default entry.
    palette.add(createToolsGroup(palette));
    palette.add(createModelDesignerDrawer(dialogFactoryProvider));
    return palette;
  }

  /**
   * Creates the tools group to display at top of the palette.
   * 
   * @return the tools group to display in the palette
   */
  private static PaletteContainer createToolsGroup(PaletteRoot palette)
  {
    Localizator localizator = ModelDesignerPlugin.getDefault().getLocalizator();

    PaletteGroup controlGroup = new PaletteGroup(localizator.getString("TOOLS_PALLETE_GROUP"));

    List entries = new ArrayList();

    ToolEntry tool = new PanningSelectionToolEntry();
    entries.add(tool);
    // The panning selection tool becomes the palette's default entry, the tool GEF falls back to.
    palette.setDefaultEntry(tool);
    // The marquee is added directly and the entries list afterwards, so within the group the
    // marquee comes before the selection tool.
    controlGroup.add(new MarqueeToolEntry());

    controlGroup.addAll(entries);

    return controlGroup;
  }
}
