/*
 * Holds the configured list of data-node sub-types and loads it from the resource at RESOURCE_URI.
 * Loading goes through the resource loader found in the context registry, which asks the factory
 * registered under SUBTYPES to deserialize the resource. While that factory runs, a
 * LegacyTranslationResolver for the resource is pushed onto the context registry and popped again
 * afterwards. The lookup methods scan the children in their configured order.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * <p>
 * Represents the data-node-sub-types. This is the configuration that defines data sub-types.
 * </p>
 * 
 */
public class DataNodeSubtypes {

  private static class DataNodeSubtypesRepresentationFactory extends DeserializedObjectRepresentationFactory<DataNodeSubtypes> {

    public DataNodeSubtypesRepresentationFactory(Class<DataNodeSubtypes> deserializedObjectClass, Resource.RepresentationKey<DataNodeSubtypes> representationType) {
      super(deserializedObjectClass, representationType);
    }

    @Override
    public DataNodeSubtypes createRepresentation(DocumentName nameOfResourceToLoad, RepresentationFactory.ResourceRepresentations otherRepresentations) throws ResourceLoaderException {
      // Records whether a resolver was pushed, so the finally block pops only what was pushed and
      // the registry stays balanced when no loader context exists.
      boolean added = false;

      ResourceLoaderContext resourceLoaderContext = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
      if (resourceLoaderContext != null) {
        LegacyTranslationResolver legacyTranslationResolver = new LegacyTranslationResolver(resourceLoaderContext, nameOfResourceToLoad);
        ContextRegistry.getInstance().push(LegacyTranslationResolver.class, legacyTranslationResolver);
        added = true;
      }
      try {
        return super.createRepresentation(nameOfResourceToLoad, otherRepresentations);
      } finally {
        if (added) {
          ContextRegistry.getInstance().pop(LegacyTranslationResolver.class);
        }
      }
    }

  }

  private List<DataNodeSubtype> mChildren = new ArrayList<>();

  public static final String RESOURCE_URI = "//Configuration/data-node-subtypes.conf.xml";

  public static final Resource.RepresentationKey<DataNodeSubtypes> SUBTYPES = new Resource.RepresentationKey<DataNodeSubtypes>("datanode_subtypes");

  static {
    // Runs when the class is initialized, which happens before loadSubtypes executes, so the
    // factory is already registered when getRepresentation asks for SUBTYPES.
    RepresentationFactoryRegistry.getInstance().register(new DataNodeSubtypesRepresentationFactory(DataNodeSubtypes.class, SUBTYPES));
  }

  /**
   * Copies the given children into this instance's own list; a null argument leaves the list
   * empty.
   */
  public DataNodeSubtypes(Iterable<DataNodeSubtype> children) {
    if (children != null)
      children.forEach(mChildren::add);
  }

  public Iterable<DataNodeSubtype> getChildren() {
    return this.mChildren;
  }

  /**
   * Returns every sub-type whose type equals the given one, in list order, or an empty list if
   * none matches.
   */
  public List<DataNodeSubtype> findSubtypesByType(DataType type) {
    List<DataNodeSubtype> res = new ArrayList<>();
    this.mChildren.forEach(c -> {
      if (c.getType().equals(type))
        res.add(c);
    });
    return res;
  }

  /**
   * Returns the first sub-type with the given name, or null when none matches.
   */
  public DataNodeSubtype findSubtypeByName(String name) {
    Optional<DataNodeSubtype> res = mChildren.stream().filter(s -> s.getName().equals(name)).findFirst();
    return res.isPresent() ? res.get() : null;
  }

  public static DataNodeSubtypes loadSubtypes() {
    try {
      ResourceLoaderContext loader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
      DocumentName docName = DocumentName.fromResourceName(RESOURCE_URI);
      Resource subTypes = null;
      // Without a loader context, null is returned instead of loading anything.
      if (loader != null)
        subTypes = loader.loadResource(null, docName);
      else
        return null;
      DataNodeSubtypes res = subTypes.getRepresentation(SUBTYPES);
      return res;
    } catch (ResourceLoaderException e) {
      ResourceLoaderException.globalHandler(e, true);
      // Load failures go to the global handler and reach the caller as null.
      return null;
    }
  }
}
