/*
 * Supplies the metadata definition for a base project by asking the wrapped resource loader for
 * it.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.MetadataDefinitionProvider;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * A metadata definition provider backed by a resource loader.
 */
public class ResourceLoaderMetadataDefinitionProvider implements MetadataDefinitionProvider {

  private final ResourceLoader mLoader;

  public ResourceLoaderMetadataDefinitionProvider(ResourceLoader loader) {
    mLoader = loader;
  }

  @Override
  public ParamDef provideDef(FolderName baseProject) throws SerializationException {
    try {
      return mLoader.loadDocumentMetadataDef(baseProject);
    } catch (ResourceLoaderException e) {
      ResourceLoaderException.globalHandler(e, true);
      return null;
    }
  }
}
