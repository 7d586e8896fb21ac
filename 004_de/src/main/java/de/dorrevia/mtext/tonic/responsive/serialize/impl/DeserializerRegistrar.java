/*
 * Registers a deserializer factory for each responsive layout model class with a
 * DeserializerRegistry, so the registry can map each class to the factory that creates its
 * deserializer. The class keeps no state, and register may be called for any registry passed in.
 * The fully qualified interface name is needed because this class has the same simple name as the
 * interface it implements.
 */
package de.dorrevia.mtext.tonic.responsive.serialize.impl;

import de.dorrevia.mtext.tonic.responsive.Grid;
import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.RegionCell;
import de.dorrevia.mtext.tonic.responsive.RegionRow;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.responsive.ResponsiveRegion;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Helper class to register deserializers to a DeserializerRegistry.
 */
@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar
{
   // =======================================================================
   
   @Override
   public void register(DeserializerRegistry registry)
   {
      // Nine classes are mapped here, one factory each. A model class not listed here gets no
      // factory from this registrar. PixelValue is absent because the gap and width processors
      // build converter deserializers themselves.
      registry.registerDeserializerFactory(Grid.class, new GridDeserializer.Factory());
      registry.registerDeserializerFactory(GridColumn.class, new GridColumnDeserializer.Factory());
      registry.registerDeserializerFactory(GridRow.class, new GridRowDeserializer.Factory());
      registry.registerDeserializerFactory(MediaQuery.class, new MediaQueryDeserializer.Factory());
      registry.registerDeserializerFactory(RegionCell.class, new RegionCellDeserializer.Factory());
      registry.registerDeserializerFactory(RegionRow.class, new RegionRowDeserializer.Factory());
      registry.registerDeserializerFactory(ResponsiveLayout.class, new ResponsiveLayoutDeserializer.Factory());
      registry.registerDeserializerFactory(ResponsiveLayouts.class, new ResponsiveLayoutsDeserializer.Factory());
      registry.registerDeserializerFactory(ResponsiveRegion.class, new ResponsiveRegionDeserializer.Factory());
   }
}
