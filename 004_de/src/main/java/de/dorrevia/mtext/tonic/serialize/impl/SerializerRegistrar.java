/*
 * Registers a serializer factory with the SerializerRegistry for the same 27 model types that
 * DeserializerRegistrar covers: FavouriteData, Action and 25 ui.common UI configuration types.
 * Every type goes through registerSerializerFactory, with no unbound variant and no
 * external-namespace registration. The class holds no state and does all its work in register.
 */
package de.dorrevia.mtext.tonic.serialize.impl;

import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.serialize.impl.editor.favourite.FavouriteDataSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.module.ActionSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ActionModificationSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ColorItemSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ColorPickerSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ComplexActionSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ContextMenuSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DialogModificationSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DialogUISerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DocumentListColumnSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DocumentListSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.EditorAreaSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.EditorAreasSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PortalUISerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PredefinedColorsSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyAreaSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyGroupModificationSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyGroupSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyPagesSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.SemanticsAnalysisConfigurationSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.SettingsSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ShortcutsSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.TextInsertionCheckOptionSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ToolbarSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ToolbarsSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UIModificationSerializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UISerializer;
import de.dorrevia.mtext.tonic.ui.common.ActionModification;
import de.dorrevia.mtext.tonic.ui.common.ColorItem;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.ContextMenu;
import de.dorrevia.mtext.tonic.ui.common.DialogModification;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;
import de.dorrevia.mtext.tonic.ui.common.DocumentList;
import de.dorrevia.mtext.tonic.ui.common.DocumentListColumn;
import de.dorrevia.mtext.tonic.ui.common.EditorArea;
import de.dorrevia.mtext.tonic.ui.common.EditorAreas;
import de.dorrevia.mtext.tonic.ui.common.PortalUI;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroup;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroupModification;
import de.dorrevia.mtext.tonic.ui.common.PropertyPages;
import de.dorrevia.mtext.tonic.ui.common.SemanticsAnalysisConfiguration;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.Shortcuts;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;
import de.dorrevia.mtext.tonic.ui.common.Toolbar;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.ui.common.UIModification;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Implements the interface of the same simple name from the serialize package, which is why that
 * name is written fully qualified.
 */
@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {
	/**
	 * Fills the given registry in place and returns nothing. Every call builds a new factory
	 * instance.
	 */
	@Override
	public void register(SerializerRegistry registry) {
		// FavouriteData lives in the editor package, and its factory is nested in
		// FavouriteDataSerializer.
		registry.registerSerializerFactory(FavouriteData.class, new FavouriteDataSerializer.Factory());
		
		// Action is registered with the same method as every other type here.
		// DeserializerRegistrar registers it through the unbound variant instead.
		registry.registerSerializerFactory(Action.class, new ActionSerializer.Factory());

		// From here the ui.common types follow in alphabetical order, matching
		// DeserializerRegistrar so the two lists can be compared line by line.
		registry.registerSerializerFactory(ActionModification.class, new ActionModificationSerializer.Factory());
		registry.registerSerializerFactory(ColorItem.class, new ColorItemSerializer.Factory());
		registry.registerSerializerFactory(ColorPicker.class, new ColorPickerSerializer.Factory());
		// ComplexAction uses the regular method here, although DeserializerRegistrar registers it
		// as unbound.
		registry.registerSerializerFactory(ComplexAction.class, new ComplexActionSerializer.Factory());
		registry.registerSerializerFactory(ContextMenu.class, new ContextMenuSerializer.Factory());
		registry.registerSerializerFactory(DialogModification.class, new DialogModificationSerializer.Factory());
		// DialogUI is likewise registered normally here but is unbound on the deserializer side.
		registry.registerSerializerFactory(DialogUI.class, new DialogUISerializer.Factory());
		registry.registerSerializerFactory(DocumentList.class, new DocumentListSerializer.Factory());
		registry.registerSerializerFactory(DocumentListColumn.class, new DocumentListColumnSerializer.Factory());
		registry.registerSerializerFactory(EditorArea.class, new EditorAreaSerializer.Factory());
		registry.registerSerializerFactory(EditorAreas.class, new EditorAreasSerializer.Factory());
		// PortalUI, UI and UIModification get no namespace entry on this side, while
		// DeserializerRegistrar ties them to a URN.
		registry.registerSerializerFactory(PortalUI.class, new PortalUISerializer.Factory());
		registry.registerSerializerFactory(PredefinedColors.class, new PredefinedColorsSerializer.Factory());
		registry.registerSerializerFactory(PropertyArea.class, new PropertyAreaSerializer.Factory());
		registry.registerSerializerFactory(PropertyGroup.class, new PropertyGroupSerializer.Factory());
		registry.registerSerializerFactory(PropertyGroupModification.class, new PropertyGroupModificationSerializer.Factory());
		registry.registerSerializerFactory(PropertyPages.class, new PropertyPagesSerializer.Factory());
		registry.registerSerializerFactory(SemanticsAnalysisConfiguration.class, new SemanticsAnalysisConfigurationSerializer.Factory());
		registry.registerSerializerFactory(Settings.class, new SettingsSerializer.Factory());
		registry.registerSerializerFactory(Shortcuts.class, new ShortcutsSerializer.Factory());
		registry.registerSerializerFactory(TextInsertionCheckOption.class, new TextInsertionCheckOptionSerializer.Factory());
		registry.registerSerializerFactory(Toolbar.class, new ToolbarSerializer.Factory());
		registry.registerSerializerFactory(Toolbars.class, new ToolbarsSerializer.Factory());
		// The list ends with UI and UIModification, as in DeserializerRegistrar. Each Serializer
		// factory here has a Deserializer factory of the matching name there.
		registry.registerSerializerFactory(UI.class, new UISerializer.Factory());
		registry.registerSerializerFactory(UIModification.class, new UIModificationSerializer.Factory());
	}
}
