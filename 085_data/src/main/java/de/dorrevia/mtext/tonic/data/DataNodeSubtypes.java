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
 * A class for handling the contents of the resource file "data-node-subtypes.conf.xml", see
 * {@link #RESOURCE_URI}
 *
 */
public class DataNodeSubtypes
{
  /** the resource URI. */
  public static final String RESOURCE_URI = "//Configuration/data-node-subtypes.conf.xml";

  /** the list of child nodes. */
  private List<DataNodeSubtype> mChildren = new ArrayList<DataNodeSubtype>();

  /**
   * Creates a new instance with the given children. Used in {@link DataNodeSubtypesRepresentationFactory}.
   *
   * @param children the children ({@link DataNodeSubtype}).
   */
  public DataNodeSubtypes(Iterable<DataNodeSubtype> children)
  {
    // A null argument gives an empty list. The elements are copied into a list owned here, so
    // later changes to the given iterable have no effect.
    if (children != null)
    {
      children.forEach(mChildren::add);
    }
  }

  /**
   * Gets the child nodes.
   *
   * @return the child nodes.
   */
  public Iterable<DataNodeSubtype> getChildren()
  {
    // The internal list itself is returned, not a copy.
    return mChildren;
  }

  /**
   * Gets all sub types for a type.
   *
   * @param type the type.
   * @return the list of sub types of given type; can be empty but not {@code null}.
   */
  public List<DataNodeSubtype> findSubtypesByType(DataType type)
  {
    List<DataNodeSubtype> result = new ArrayList<>();
    mChildren.forEach(c ->
    {
      // Every subtype must have a non-null type; a null argument matches none.
      if (c.getType().equals(type))
      {
        result.add(c);
      }
    });
    return result;
  }

  /**
   * Find subtype by name.
   *
   * @param name the name of the subtype
   * @return the corresponding subtype or null if not found
   */
  public DataNodeSubtype findSubtypeByName(String name)
  {
    // On duplicate names the first entry wins; every subtype must have a non-null name.
    Optional<DataNodeSubtype> result =
        mChildren.stream().filter(s -> s.getName().equals(name)).findFirst();
    return result.isPresent() ? result.get() : null;
  }

  /**
   * Loads the subtypes from the config file. Note that the current {@link ResourceLoaderContext}
   * is used.
   *
   * @return the subtypes, or {@code null} if there is no such context or loading failed.
   */
  public static DataNodeSubtypes loadSubtypes()
  {
    try
    {
      ResourceLoaderContext resourceLoader = ContextRegistry.getInstance()
          .get(ResourceLoaderContext.class);
      DocumentName docName = DocumentName.fromResourceName(RESOURCE_URI);
      Resource resource = null;
      // No loader in the context gives null without reporting an error.
      if (resourceLoader == null)
      {
        return null;
      }
      resource = resourceLoader.loadResource(null, docName);
      // Built by the factory registered in the static block; nothing is cached here, so each call
      // asks the loader again.
      DataNodeSubtypes subtypes = resource.getRepresentation(SUBTYPES);
      return subtypes;
    }
    catch (ResourceLoaderException e)
    {
      // The failure is reported through the global handler; the method then returns null.
      ResourceLoaderException.globalHandler(e, true);
    }
    return null;
  }

  /** the representation key. */
  public static final Resource.RepresentationKey<DataNodeSubtypes> SUBTYPES =
      new Resource.RepresentationKey<>("datanode_subtypes");

  /**
   * The {@link RepresentationFactory} for {@link DataNodeSubtypes}.
   *
   */
  private static class DataNodeSubtypesRepresentationFactory
      extends DeserializedObjectRepresentationFactory<DataNodeSubtypes>
  {
    /**
     * Creates a new instance.
     *
     * @param deserializedObjectClass the class of the deserialized object.
     * @param key the representation key.
     */
    public DataNodeSubtypesRepresentationFactory(Class<DataNodeSubtypes> deserializedObjectClass,
        Resource.RepresentationKey<DataNodeSubtypes> key)
    {
      super(deserializedObjectClass, key);
    }

    @Override
    public DataNodeSubtypes createRepresentation(DocumentName resourceName,
        RepresentationFactory.ResourceRepresentations resourceRepresentations)
        throws ResourceLoaderException
    {
      // Tracks whether this call pushed a resolver, so the finally block pops only its own push.
      boolean created = false;
      // prepare a translation resolver for the resource
      ResourceLoaderContext resourceLoader = ContextRegistry.getInstance()
          .get(ResourceLoaderContext.class);
      if (resourceLoader != null)
      {
        LegacyTranslationResolver resolver = new LegacyTranslationResolver(resourceLoader,
            resourceName);
        // Available only while this resource is deserialized, and created for this resource name.
        ContextRegistry.getInstance().push(LegacyTranslationResolver.class, resolver);
        created = true;
      }

      try
      {
        return super.createRepresentation(resourceName, resourceRepresentations);
      }
      finally
      {
        // remove the translation resolver for the resource
        if (created)
        {
          ContextRegistry.getInstance().pop(LegacyTranslationResolver.class);
        }
      }
    }
  }

  static
  {
    // Runs after SUBTYPES is initialized, because that field appears earlier in the class; moving
    // this block above it would register a null key.
    RepresentationFactoryRegistry.getInstance()
        .register(new DataNodeSubtypesRepresentationFactory(DataNodeSubtypes.class, SUBTYPES));
  }
}
