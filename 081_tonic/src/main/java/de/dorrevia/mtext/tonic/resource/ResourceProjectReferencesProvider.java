/*
 * Tells a project walker which projects a given project references, loading the project definition
 * through the resource loader. A static block registers a representation factory under the
 * PROJECT_INFO key when the class is initialized. That factory parses a resource's CONTENT
 * representation with ProjectInfoParser. getReferencedProjects loads the project resource, asks it
 * for that representation and returns the referenced names. It returns an empty list when the
 * resource is missing or yields no project info.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.ProjectWalker;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ProjectInfo;
import de.dorrevia.mtext.tonic.resource.loader.AbstractRepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/**
 * This provider loads the project definition by the project name to get access to the project references. This is used
 * to use the resource loader for the ProjectWalker.
 */
public class ResourceProjectReferencesProvider implements ProjectWalker.ProjectReferencesProvider {

  private static class ProjectInfoRepresentationFactory extends AbstractRepresentationFactory<ProjectInfo> {

    ProjectInfoRepresentationFactory() {
      super(PROJECT_INFO, true, true);
    }

    @Override
    public ProjectInfo createRepresentation(DocumentName resourceName,
        RepresentationFactory.ResourceRepresentations resourceRepresentations) throws ResourceLoaderException {
      try {
        // A new parser is created for each call, because ProjectInfoParser keeps its state in
        // fields. Empty content makes parse return null, which getReferencedProjects treats as
        // having no references.
        final ProjectInfo projectInfo = new ProjectInfoParser()
            .parse(resourceRepresentations.getRepresentation(Resource.CONTENT));
        return projectInfo;
      } catch (SerializationException e) {
        // Parse failures are wrapped as loader errors, which getReferencedProjects then rethrows
        // as ProviderException.
        throw new ResourceLoaderException(e);
      }
    }
  }

  public final static Resource.RepresentationKey<ProjectInfo> PROJECT_INFO = 
      new Resource.RepresentationKey<ProjectInfo>("project_info");

  static {
    // Registration runs once, when this class is initialized, so the PROJECT_INFO representation
    // exists only after something has touched this class, such as creating a provider.
    RepresentationFactoryRegistry.getInstance().register(
        new ProjectInfoRepresentationFactory());
  }

  private final de.dorrevia.mtext.tonic.resource.loader.ResourceLoader mResourceLoader;


  public ResourceProjectReferencesProvider(de.dorrevia.mtext.tonic.resource.loader.ResourceLoader resourceLoader) {
    mResourceLoader = resourceLoader;
  }

  @Override
  public Iterable<String> getReferencedProjects(DocumentName projectName, Date validAt) throws ProviderException {
    try {
      // Only the project name is passed to the loader; the two null arguments are given as they
      // stand.
      Resource projectDefinition = mResourceLoader.loadResource(null, projectName, null);
      ProjectInfo projectInfo = projectDefinition.getRepresentation(PROJECT_INFO);
      // The raw EMPTY_LIST fits Iterable<String> only through an unchecked conversion.
      // Arrays.asList wraps the referenced-projects array in a fixed-size list view.
      return projectInfo == null ? Collections.EMPTY_LIST : Arrays.asList(projectInfo.getReferencedProjects());
    } catch (ResourceNotFoundException e) {
      //no more info available => no referenced projects
      return Collections.EMPTY_LIST;
    } catch (ResourceLoaderException e) {
      // Any other loader failure becomes a ProviderException, the only checked exception this
      // method declares.
      throw new ProviderException(e);
    }
  }

}
