/*
 * Registers serializer factories for Guideline, PageLayoutImage, PageLayoutImageConfiguration and
 * Region with a SerializerRegistry. It mirrors DeserializerRegistrar, which registers readers for
 * the same four types.
 */
package de.dorrevia.mtext.tonic.pli.serialize.impl;

import de.dorrevia.mtext.tonic.pli.Guideline;
import de.dorrevia.mtext.tonic.pli.PageLayoutImage;
import de.dorrevia.mtext.tonic.pli.PageLayoutImageConfiguration;
import de.dorrevia.mtext.tonic.pli.Region;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

    /**
     * Each factory shown creates a new serializer per request, so separate uses never share a
     * serializer object.
     */
    public void register(SerializerRegistry registry) {
        registry.registerSerializerFactory(Guideline.class, new GuidelineSerializer.Factory());
        registry.registerSerializerFactory(PageLayoutImage.class, new PageLayoutImageSerializer.Factory());
        registry.registerSerializerFactory(PageLayoutImageConfiguration.class, new PageLayoutImageConfigurationSerializer.Factory());
        registry.registerSerializerFactory(Region.class, new RegionSerializer.Factory());
    }
}
