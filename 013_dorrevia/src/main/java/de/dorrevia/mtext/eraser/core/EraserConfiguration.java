package de.dorrevia.mtext.eraser.core;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Collection;
import java.util.HashMap;

/**
 * Represents the eraser configuration. It is initialized via {@link EraserConfigurationParser}.
 */
public class EraserConfiguration {

    /**
     * Keyed by EraserDefinition.getName, which is upper case whenever set through setName. A later
     * definition with the same name replaces the earlier one.
     */
    private HashMap<String, EraserDefinition> mErasersMap = new HashMap<>();

    /**
     * Gets an eraser definition specified by name.
     *
     * @param name the eraser name
     * @return an eraser definition
     */
    public EraserDefinition getEraserDefinitionByName(String name) {
        // Returns null for an unknown name. Lookups must use the upper-case form, since keys are
        // stored that way.
        return mErasersMap.get(name);
    }

    /**
     * Adds an eraser definition
     *
     * @param eraser the eraser
     */
    public void addEraserDefinition(EraserDefinition eraser) {
        mErasersMap.put(eraser.getName(), eraser);
    }

    /**
     * Loads the configuration document from the given resource provider and parses its eraser definitions.
     *
     * @param resourceProvider the provider to load the configuration document from
     * @return the {@link EraserConfiguration}
     * @throws EraserConfigurationException if the configuration cannot be loaded or parsed
     */
    public static EraserConfiguration loadConfiguration(IResourceProvider resourceProvider)
            throws EraserConfigurationException {
        DocumentName documentName = ConfigurationResourceUtils.MTEXT_CONFIGURATION_DOCUMENT_NAME;
        try {
            IResource res = resourceProvider
                    .loadResource(documentName.getFolderName(), documentName, ResourceType.CONFIGURATION,
                            null, null, null);
            EraserConfigurationParser parser = new EraserConfigurationParser();
            // The parser accepts only DOMSource or StreamSource; any other source type raises
            // IllegalArgumentException.
            return parser.parse(res.getSource());
        } catch (ProviderException e) {
            throw new EraserConfigurationException("Cannot create an EraserConfiguration", e);
        }
    }

    public Collection<EraserDefinition> getErasers() {
        // This is a live view of the map values, in no defined order.
        return mErasersMap.values();
    }
}
