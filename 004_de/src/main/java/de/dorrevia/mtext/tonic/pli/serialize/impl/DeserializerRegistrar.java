/*
 * Registers deserializer factories for the four page layout image types (Guideline,
 * PageLayoutImage, PageLayoutImageConfiguration and Region) with a DeserializerRegistry. It
 * implements the framework's registrar interface and is marked as a service, and it mirrors
 * SerializerRegistrar, which registers writers for the same types.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.pli.Region;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

    /**
     * Each model class is mapped to the factory that builds its deserializer, so a type left out
     * here gets no deserializer from this registrar.
     */
    public void register(DeserializerRegistry registry) {
        registry.registerDeserializerFactory(Guideline.class, new GuidelineDeserializer.Factory());
        registry.registerDeserializerFactory(PageLayoutImage.class, new PageLayoutImageDeserializer.Factory());
        registry.registerDeserializerFactory(PageLayoutImageConfiguration.class, new PageLayoutImageConfigurationDeserializer.Factory());
        registry.registerDeserializerFactory(Region.class, new RegionDeserializer.Factory());
    }
}
