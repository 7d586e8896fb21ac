package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.view.proptypes.OutputSettings;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadata;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;

import java.util.List;

/**
 * {@link PropertyGroup} which contains metadata related properties.
 *
 * @see MetadataProperties
 */
public interface MetadataPropertyGroup extends PropertyGroup {
    /**
     * @return identifier of style defined in markup
     */
    String getIdentifier();

    /**
     * @return resolved identifier including inherited style ids
     */
    String getResolvedIdentifier();

    /**
     * @return URI of style in markup
     */
    String getUri();

    /**
     * @return base of style indicating the base folder for relative resources
     */
    FolderName getBase();

    /**
     * @return targets for which style is generated
     */
    Targets getTargets();

    /**
     * @return output settings
     */
    OutputSettings getOutputSettings();

    /**
     * @return style name
     */
    String getStyleName();

    /**
     * @return renderer metadata
     */
    RendererMetadata getRendererMetadata();

    /**
     * @return annotation ids
     */
    List<String> getAnnotationIds();
}
