/*
 * Builds the GEF palette of the marking designer. createPalette makes a root holding a toolbar of
 * general tools followed by a drawer of creation tools. The toolbar holds a panning selection
 * tool, which also becomes the root's default entry, and a marquee tool. The drawer holds seven
 * creation entries, one per designer object class (barcode, output marking, text, image, change
 * font, hide area, move area). Each entry gets its own DesignerObjectFactory built from the shared
 * configuration handler and that class, and its icons come from the plugin's icons directory.
 */
package de.dorrevia.mtext.workbench.markingdesigner.palette;

import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.BarcodeDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ChangeFontDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.DesignerObjectFactory;
import de.dorrevia.mtext.workbench.markingdesigner.model.HideAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ImageDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.OutputMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.TextDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.gef.palette.CreationToolEntry;
import org.eclipse.gef.palette.MarqueeToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PaletteToolbar;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/** Factory class for palette elements */
public class PaletteFactory
{
  /** Base directory for palette icons */
  public static final String PATH = "icons/"; //$NON-NLS-1$

  /**
   * The tool's factory pairs the configuration handler with creationClass, so a tool from this
   * entry hands GEF objects produced by a DesignerObjectFactory for that one class. Every caller
   * passes the same descriptor as small and large icon.
   */
  private static CreationToolEntry createCreationEntry(String name, String desc, ImageDescriptor icon, ImageDescriptor lgicon, Class creationClass, MomsConfigurationHandler momsConfigurationHandler)
  {
    return new CreationToolEntry(
                name,
                desc,
                new DesignerObjectFactory(momsConfigurationHandler, creationClass),
                icon,
                lgicon);
  }

  public static ImageDescriptor createImageDescriptor(String filename)
  {
    // Resolves the name against PATH through the plugin, for example "text.gif" becomes
    // "icons/text.gif".
    return MarkingDesignerPlugin.getImageDescriptor(PATH + filename);
  }

  private static PaletteContainer createElementsDrawer(MomsConfigurationHandler momsConfigurationHandler)
  {
    // Entries appear in the drawer in the order they are added below.
    PaletteDrawer componentsDrawer = new PaletteDrawer(Messages.getString("PaletteFactory.MarkingDesigner")); //$NON-NLS-1$

    // The same gif serves as small and large icon; the label and description strings come from the
    // Messages bundle.
    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.Barcode"),
                                             Messages.getString("PaletteFactory.InsertBarcode"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("barcode.gif"), //$NON-NLS-1$
                                             createImageDescriptor("barcode.gif"), //$NON-NLS-1$
                                             BarcodeDesignerObject.class, momsConfigurationHandler));

    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.OMRMarking"),
                                             Messages.getString("PaletteFactory.InsertOMRMarking"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("marking.gif"),  //$NON-NLS-1$
                                             createImageDescriptor("marking.gif"),  //$NON-NLS-1$
                                             OutputMarkingDesignerObject.class, momsConfigurationHandler));

    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.Text"),
                                             Messages.getString("PaletteFactory.InsertText"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("text.gif"), //$NON-NLS-1$
                                             createImageDescriptor("text.gif"), //$NON-NLS-1$
                                             TextDesignerObject.class, momsConfigurationHandler));

    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.Image"),
                                             Messages.getString("PaletteFactory.InsertImage"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("image.gif"), //$NON-NLS-1$
                                             createImageDescriptor("image.gif"), //$NON-NLS-1$
                                             ImageDesignerObject.class, momsConfigurationHandler));

    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.ChangeFontOperation"),
                                             Messages.getString("PaletteFactory.InsertChangeFontOperation"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("changeFont.gif"), //$NON-NLS-1$
                                             createImageDescriptor("changeFont.gif"), //$NON-NLS-1$
                                             ChangeFontDesignerObject.class, momsConfigurationHandler));

    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.HideAreaOperation"),
                                             Messages.getString("PaletteFactory.InsertHideAreaOperation"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("hideArea.gif"), //$NON-NLS-1$
                                             createImageDescriptor("hideArea.gif"), //$NON-NLS-1$
                                             HideAreaDesignerObject.class, momsConfigurationHandler));

    componentsDrawer.add(createCreationEntry(Messages.getString("PaletteFactory.MoveAreaOperation"),
                                             Messages.getString("PaletteFactory.InsertMoveAreaOperation"), //$NON-NLS-1$ //$NON-NLS-2$
                                             createImageDescriptor("moveArea.gif"), //$NON-NLS-1$
                                             createImageDescriptor("moveArea.gif"), //$NON-NLS-1$
                                             MoveAreaDesignerObject.class, momsConfigurationHandler));

    return componentsDrawer;
  }

  /**
   * Erzeugt die komplette Palette
   * @return Komplette Palette
   */
  public static PaletteRoot createPalette(MomsConfigurationHandler momsConfigurationHandler)
  {
    // The root is created first because createToolsGroup sets its default entry; the toolbar is
    // added before the drawer, so the general tools come first.
    PaletteRoot palette = new PaletteRoot();
    palette.add(createToolsGroup(palette));
    palette.add(createElementsDrawer(momsConfigurationHandler));
    return palette;
  }

  /**
   * Erzeugt eine Gruppe mit den allg. Werkzeugen der Palette
   * @param palette Wurzelknoten der Palette
   * @return Gruppe mit allg. Tools
   */
  private static PaletteContainer createToolsGroup(PaletteRoot palette)
  {
    PaletteToolbar toolbar = new PaletteToolbar(Messages.getString("PaletteFactory.Tools")); //$NON-NLS-1$
    // The panning selection tool is both placed in the toolbar and made the palette's default
    // entry, so the palette starts with it selected.
    ToolEntry tool = new PanningSelectionToolEntry();
    toolbar.add(tool);
    palette.setDefaultEntry(tool);
    // The marquee tool follows the selection tool as the toolbar's second entry and is not a
    // default.
    toolbar.add(new MarqueeToolEntry());
    return toolbar;
  }
}
