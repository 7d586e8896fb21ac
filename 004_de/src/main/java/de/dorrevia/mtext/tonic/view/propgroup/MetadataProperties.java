/*
 * Declares nine metadata properties keyed "Metadata." plus the constant name, numbered 185 to 193,
 * all with null defaults and no converter, and lists them in ALL in declaration order. Their value
 * types mix Strings with FolderName from the resource package, three types from view.proptypes and
 * a raw List.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.OutputSettings;
import de.dorrevia.mtext.tonic.view.proptypes.RendererMetadata;
import de.dorrevia.mtext.tonic.view.proptypes.Targets;

import java.util.List;

public interface MetadataProperties {
  String ID="MetadataPropertyGroup";

  Property<String,MetadataPropertyGroup> IDENTIFIER
    =new Property<String,MetadataPropertyGroup>(ID,"Metadata.IDENTIFIER",String.class,null,"Identifier",null,185);
  /**
   * A separate String key from IDENTIFIER above.
   */
  Property<String,MetadataPropertyGroup> RESOLVED_IDENTIFIER
    =new Property<String,MetadataPropertyGroup>(ID,"Metadata.RESOLVED_IDENTIFIER",String.class,null,"ResolvedIdentifier",null,186);
  Property<String,MetadataPropertyGroup> URI
    =new Property<String,MetadataPropertyGroup>(ID,"Metadata.URI",String.class,null,"Uri",null,187);
  /**
   * FolderName is imported from de.dorrevia.mtext.resource, outside the tonic packages the other
   * value types come from.
   */
  Property<FolderName,MetadataPropertyGroup> BASE
    =new Property<FolderName,MetadataPropertyGroup>(ID,"Metadata.BASE",FolderName.class,null,"Base",null,188);
  Property<Targets,MetadataPropertyGroup> TARGETS
    =new Property<Targets,MetadataPropertyGroup>(ID,"Metadata.TARGETS",Targets.class,null,"Targets",null,189);
  Property<OutputSettings,MetadataPropertyGroup> OUTPUT_SETTINGS
    =new Property<OutputSettings,MetadataPropertyGroup>(ID,"Metadata.OUTPUT_SETTINGS",OutputSettings.class,null,"OutputSettings",null,190);
  Property<String,MetadataPropertyGroup> STYLE_NAME
    =new Property<String,MetadataPropertyGroup>(ID,"Metadata.STYLE_NAME",String.class,null,"StyleName",null,191);
  Property<RendererMetadata,MetadataPropertyGroup> RENDERER_METADATA
    =new Property<RendererMetadata,MetadataPropertyGroup>(ID,"Metadata.RENDERER_METADATA",RendererMetadata.class,null,"RendererMetadata",null,192);
  /**
   * Raw List, so the stored ids are unchecked Objects that callers must cast.
   */
  Property<List,MetadataPropertyGroup> ANNOTATION_IDS
    =new Property<List,MetadataPropertyGroup>(ID,"Metadata.ANNOTATION_IDS",List.class,null,"AnnotationIds",null,193);

  /**
   * Placed after the constants because an initializer cannot name a field declared below it.
   */
  Property[] ALL=new Property[] {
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
