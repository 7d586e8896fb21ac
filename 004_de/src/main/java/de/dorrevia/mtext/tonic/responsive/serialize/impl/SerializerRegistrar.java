/*
 * Registers a serializer factory for each of the nine responsive layout model classes with a
 * SerializerRegistry. The registry receives factories rather than serializer instances; each
 * factory shown here builds a new serializer on every call. Only serializer factories are
 * registered here.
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
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Registrar for serializers in this package.
 */
@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar
{
    /**
     * Default constructor.
     */
    public SerializerRegistrar()
    {
    }

    // ======================================================================
    // de.dorrevia.mtext.tonic.serialize.SerializerRegistrar Implementation
    // ======================================================================

    /**
     * Register the serializers from this package to the given serializer registry.
     *
     * @param registry The serializer registry where the factories shall be registered.
     */
    public void register(SerializerRegistry registry)
    {
        // Each line pairs a model class with the factory for its serializer; a class left out here
        // gets no serializer from this registrar.
        registry.registerSerializerFactory(Grid.class, new GridSerializer.Factory());
        registry.registerSerializerFactory(GridColumn.class, new GridColumnSerializer.Factory());
        registry.registerSerializerFactory(GridRow.class, new GridRowSerializer.Factory());
        registry.registerSerializerFactory(MediaQuery.class, new MediaQuerySerializer.Factory());
        registry.registerSerializerFactory(RegionCell.class, new RegionCellSerializer.Factory());
        registry.registerSerializerFactory(RegionRow.class, new RegionRowSerializer.Factory());
        // ResponsiveLayout and ResponsiveLayouts are separate classes, each mapped to its own
        // factory.
        registry.registerSerializerFactory(ResponsiveLayout.class, new ResponsiveLayoutSerializer.Factory());
        // This factory's serializer writes layouts as children, so ResponsiveLayout must also be
        // registered for those children.
        registry.registerSerializerFactory(ResponsiveLayouts.class, new ResponsiveLayoutsSerializer.Factory());
        // ResponsiveRegion's serializer writes the element name Region, which is distinct from the
        // RegionRow and RegionCell mappings above.
        registry.registerSerializerFactory(ResponsiveRegion.class, new ResponsiveRegionSerializer.Factory());
    }
}
