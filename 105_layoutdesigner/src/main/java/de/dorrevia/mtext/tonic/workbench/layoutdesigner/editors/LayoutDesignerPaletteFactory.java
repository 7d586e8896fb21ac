package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;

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
 * Single shared instance, so every editor that asks gets the same palette root.
 */
class LayoutDesignerPaletteFactory {

	private PaletteRoot mPaletteRoot;

	static LayoutDesignerPaletteFactory INSTANCE = new LayoutDesignerPaletteFactory();

	private LayoutDesignerPaletteFactory() {

	}

	/**
	 * Returns the palette root, creating it on first use.
	 * 
	 * @return the Palette root, never null
	 */
	public PaletteRoot getPalette() {
		// The palette is built on the first call only; later calls return the same root.
		if (mPaletteRoot == null) {
			mPaletteRoot = new PaletteRoot();
			// The tools group is added before the object drawer, so it appears first in the
			// palette.
			mPaletteRoot.add(createToolsGroup(mPaletteRoot));
			mPaletteRoot.add(createAddObjectDrawer());
		}
		return mPaletteRoot;
	}

	/**
	 * Create the "Tools" group.
	 */
	private PaletteContainer createToolsGroup(PaletteRoot palette) {
		PaletteToolbar toolbar = new PaletteToolbar(
				Messages.getString("LayoutDesignerPaletteFactory.Tools")); //$NON-NLS-1$

		// Add a selection tool to the group
		ToolEntry tool = new PanningSelectionToolEntry();
		toolbar.add(tool);
		// The selection tool is the default entry, so it becomes active whenever the default tool
		// loads.
		palette.setDefaultEntry(tool);

		// Add a marquee tool to the group
		toolbar.add(new MarqueeToolEntry());

		return toolbar;
	}

	/**
	 * Create the "Add object" drawer.
	 */
	private PaletteEntry createAddObjectDrawer() {
		PaletteDrawer componentsDrawer = new PaletteDrawer(
				Messages.getString("LayoutDesignerPaletteFactory.Objects")); //$NON-NLS-1$

		// Each drop creates a new RegionModel through SimpleFactory. The two nulls are the small
		// and large icons.
		componentsDrawer
				.add(new CombinedTemplateCreationEntry(
						Messages.getString("LayoutDesignerPaletteFactory.Region"), //$NON-NLS-1$
						Messages.getString("LayoutDesignerPaletteFactory.RegionHint"), //$NON-NLS-1$
						RegionModel.class, new SimpleFactory(RegionModel.class),
						null, null));
		return componentsDrawer;
	}
}
