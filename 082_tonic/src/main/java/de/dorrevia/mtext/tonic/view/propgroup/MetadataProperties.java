package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.OutputSettings;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadata;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;

import java.util.List;

/**
 * Accessor for metadata related properties.
 *
 * @see MetadataPropertyGroup
 */
public interface MetadataProperties {
    /**
     * As in the other groups, each property repeats this literal as its group name instead of
     * referring to ID, so both must change together.
     */
    String ID = "MetadataPropertyGroup";

    /**
     * Identifier of the style provided within the markup that defines this style.
     * Default: null
     */
    Property<String, MetadataPropertyGroup> IDENTIFIER = new Property("MetadataPropertyGroup",
        "Metadata.IDENTIFIER", String.class, null, "Identifier", null, 185);

    /**
     * Resolved identifier with all style ids inherited from superordinate styles.
     * Default: null
     */
    Property<String, MetadataPropertyGroup> RESOLVED_IDENTIFIER = new Property("MetadataPropertyGroup",
        "Metadata.RESOLVED_IDENTIFIER", String.class, null, "ResolvedIdentifier", null, 186);

    /**
     * The external URI of the style provided within the markup that defines this style.
     * Default: null
     */
    Property<String, MetadataPropertyGroup> URI = new Property("MetadataPropertyGroup",
        "Metadata.URI", String.class, null, "Uri", null, 187);

    /**
     * Base folder of the style of type {@link FolderName}.
     * Default: null
     */
    Property<FolderName, MetadataPropertyGroup> BASE = new Property("MetadataPropertyGroup",
        "Metadata.BASE", FolderName.class, null, "Base", null, 188);

    /**
     * Behavior depending on target.
     * Default: null
     */
    Property<Targets, MetadataPropertyGroup> TARGETS = new Property("MetadataPropertyGroup",
        "Metadata.TARGETS", Targets.class, null, "Targets", null, 189);

    /**
     * Definition of output parameters.
     * Default: null
     */
    Property<OutputSettings, MetadataPropertyGroup> OUTPUT_SETTINGS = new Property("MetadataPropertyGroup",
        "Metadata.OUTPUT_SETTINGS", OutputSettings.class, null, "OutputSettings", null, 190);

    /**
     * Name of the style as defined within the source.
     * Default: null
     */
    Property<String, MetadataPropertyGroup> STYLE_NAME = new Property("MetadataPropertyGroup",
        "Metadata.STYLE_NAME", String.class, null, "StyleName", null, 191);

    /**
     * Metadata containers for the renderers.
     * Default: null
     */
    Property<RendererMetadata, MetadataPropertyGroup> RENDERER_METADATA = new Property("MetadataPropertyGroup",
            "Metadata.RENDERER_METADATA", RendererMetadata.class, null, "RendererMetadata", null, 192);

    /**
     * List of annotation ids.
     * Default: null
     */
    Property<List, MetadataPropertyGroup> ANNOTATION_IDS = new Property("MetadataPropertyGroup",
        "Metadata.ANNOTATION_IDS", List.class, null, "AnnotationIds", null, 193);

    /**
     * Nine properties in declaration order, with trailing numbers 185 to 193 continuing after the
     * inline field group's 184. ANNOTATION_IDS uses raw List.class because a class literal cannot
     * express List<String>. The element type is narrowed only by the return type of
     * MetadataPropertyGroup.getAnnotationIds(). None of these properties passes a converter.
     */
    Property[] ALL = {
            IDENTIFIER,
            RESOLVED_IDENTIFIER,
            URI,
            BASE,
            TARGETS,
            OUTPUT_SETTINGS,
            STYLE_NAME,
            RENDERER_METADATA,
            ANNOTATION_IDS
    };
}
