/*
 * Tells the DeserializerRegistry which deserializer factory to use for 27 model types:
 * FavouriteData, Action and 25 ui.common UI configuration types. It also binds three of the UI
 * types to one external namespace. The class carries the @Service annotation, holds no state and
 * does all its work in register.
 */
package de.dorrevia.mtext.tonic.serialize.impl;

import de.dorrevia.mtext.tonic.editor.favourite.FavouriteData;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.serialize.impl.editor.favourite.FavouriteDataDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.module.ActionDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ActionModificationDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ColorItemDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ColorPickerDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ComplexActionDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ContextMenuDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DialogModificationDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DialogUIDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DocumentListColumnDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.DocumentListDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.EditorAreaDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.EditorAreasDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PortalUIDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PredefinedColorsDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyAreaDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyGroupDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyGroupModificationDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.PropertyPagesDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.SemanticsAnalysisConfigurationDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.SettingsDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ShortcutsDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.TextInsertionCheckOptionDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ToolbarDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.ToolbarsDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UIDeserializer;
import de.dorrevia.mtext.tonic.serialize.impl.ui.common.UIModificationDeserializer;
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
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {
	/**
	 * Fills the given registry in place. Every call builds a new factory instance, so no factory
	 * is shared between types or with SerializerRegistrar.
	 */
	public void register(DeserializerRegistry registry) {
		// FavouriteData comes from the editor package, unlike the ui.common types below; its
		// factory is nested in FavouriteDataDeserializer.
		registry.registerDeserializerFactory(FavouriteData.class, new FavouriteDataDeserializer.Factory());
		
		// Action, ComplexAction and DialogUI go through registerUnboundDeserializerFactory instead
		// of registerDeserializerFactory. SerializerRegistrar uses a single method for all three.
		registry.registerUnboundDeserializerFactory(Action.class, new ActionDeserializer.Factory());

		// From here the ui.common types follow in alphabetical order by class name.
		// SerializerRegistrar uses the same order, so the two lists can be compared line by line.
		registry.registerDeserializerFactory(ActionModification.class, new ActionModificationDeserializer.Factory());
		registry.registerDeserializerFactory(ColorItem.class, new ColorItemDeserializer.Factory());
		registry.registerDeserializerFactory(ColorPicker.class, new ColorPickerDeserializer.Factory());
		// ComplexAction is unbound here, while its neighbours use the regular method.
		registry.registerUnboundDeserializerFactory(ComplexAction.class, new ComplexActionDeserializer.Factory());
		registry.registerDeserializerFactory(ContextMenu.class, new ContextMenuDeserializer.Factory());
		registry.registerDeserializerFactory(DialogModification.class, new DialogModificationDeserializer.Factory());
		// DialogUI is the third unbound type; DialogModification stays on the regular method.
		registry.registerUnboundDeserializerFactory(DialogUI.class, new DialogUIDeserializer.Factory());
		registry.registerDeserializerFactory(DocumentList.class, new DocumentListDeserializer.Factory());
		registry.registerDeserializerFactory(DocumentListColumn.class, new DocumentListColumnDeserializer.Factory());
		registry.registerDeserializerFactory(EditorArea.class, new EditorAreaDeserializer.Factory());
		registry.registerDeserializerFactory(EditorAreas.class, new EditorAreasDeserializer.Factory());
		// PortalUI gets a regular factory here and is also tied to the external namespace at the
		// end.
		registry.registerDeserializerFactory(PortalUI.class, new PortalUIDeserializer.Factory());
		registry.registerDeserializerFactory(PredefinedColors.class, new PredefinedColorsDeserializer.Factory());
		registry.registerDeserializerFactory(PropertyArea.class, new PropertyAreaDeserializer.Factory());
		registry.registerDeserializerFactory(PropertyGroup.class, new PropertyGroupDeserializer.Factory());
		registry.registerDeserializerFactory(PropertyGroupModification.class, new PropertyGroupModificationDeserializer.Factory());
		registry.registerDeserializerFactory(PropertyPages.class, new PropertyPagesDeserializer.Factory());
		registry.registerDeserializerFactory(SemanticsAnalysisConfiguration.class, new SemanticsAnalysisConfigurationDeserializer.Factory());
		registry.registerDeserializerFactory(Settings.class, new SettingsDeserializer.Factory());
		registry.registerDeserializerFactory(Shortcuts.class, new ShortcutsDeserializer.Factory());
		registry.registerDeserializerFactory(TextInsertionCheckOption.class, new TextInsertionCheckOptionDeserializer.Factory());
		registry.registerDeserializerFactory(Toolbar.class, new ToolbarDeserializer.Factory());
		registry.registerDeserializerFactory(Toolbars.class, new ToolbarsDeserializer.Factory());
		// UI and UIModification also get regular factories and are mapped to the external
		// namespace below.
		registry.registerDeserializerFactory(UI.class, new UIDeserializer.Factory());
		registry.registerDeserializerFactory(UIModification.class, new UIModificationDeserializer.Factory());
		
		// The same URN string is registered once for each of three classes, so that one namespace
		// is associated with UI, UIModification and PortalUI.
		registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:ui", UI.class);
		registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:ui", UIModification.class);
		// PortalUI is the third class. No other type in this method gets a namespace entry.
		registry.registerExternalNamespace("urn:dorrevia:mtext:tonic:ui", PortalUI.class);
	}
}
