/*
 * Gives JAXB a no-argument factory method for seven classes of this package; each returns a new,
 * empty instance whose fields stay null until unmarshalling or setters fill them.
 */
package de.dorrevia.moms.mdo.configuration.model.system;

import jakarta.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public SystemMasterData createSystemMasterData()
    {
        return new SystemMasterData();
    }

    public EnclosureColumnDefinitions createEnclosureColumnDefinitions()
    {
        return new EnclosureColumnDefinitions();
    }

    public EnclosureColumnDefinition createEnclosureColumnDefinition()
    {
        return new EnclosureColumnDefinition();
    }

    public PaperTypeMappings createPaperTypeMappings()
    {
        return new PaperTypeMappings();
    }

    public CommonPaperTypeMapping createCommonPaperTypeMapping()
    {
        return new CommonPaperTypeMapping();
    }

    public PaperTypeMapping createPaperTypeMapping()
    {
        return new PaperTypeMapping();
    }

    public Version createVersion()
    {
        return new Version();
    }

}
