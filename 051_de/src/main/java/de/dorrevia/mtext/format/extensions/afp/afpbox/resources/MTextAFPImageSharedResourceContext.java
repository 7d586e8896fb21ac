/*
 * Resolves AFP resources by name through a list of resource mappers, yielding either a parsed raw
 * object node or a compiled resource. Each name becomes a shared resource URI, and the mappers
 * whose type is compatible with the requested resource type are asked in list order. Compiled
 * lookups go through a JIT builder whose callback routes back into the raw lookup, and whose paint
 * context gets this object as its resource context.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.resources;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.fop.afp.util.ResourceAccessor;

/**
 * MTextAFPImageSharedResourceContext bridges from MText resources to shared resources on AFP side.
 */
public final class MTextAFPImageSharedResourceContext implements AFPPaintResourceContext {
  private final AFPPaintResourceJITBuilder mJITBuilder;
  private final List<AFPResourceMapper> mAFPResourceMappers;

  public MTextAFPImageSharedResourceContext(final List<AFPResourceMapper> resourceMappers, AFPColorManager colorManager,
                                            final double referenceDPI, final int flags) {
    mAFPResourceMappers = resourceMappers;
    // The anonymous callback forwards raw lookups to the outer instance, so the builder loads its
    // inputs through this class's mapper search.
    mJITBuilder = new AFPPaintResourceJITBuilder(0, new AFPPaintResourceJITBuilder.AFPPaintResourceJITBuilderCallBack() {
      public AFPObjectNode getRawResource(String name, ResourceObjectTypeTriplet.ResourceObjectType resourceType)
          throws IOException {
        return MTextAFPImageSharedResourceContext.this.getRawResource(name, resourceType);
      }
    }, new AFPPaintContext(this, colorManager, referenceDPI, flags));
  }

  /**
   * Succeeds as soon as any compatible mapper has a setup for the URI, without checking for an
   * accessor, so it can return true where getRawResource returns null.
   */
  public boolean resourceExists(String resourceName, ResourceObjectTypeTriplet.ResourceObjectType resourceType)
      throws IOException {
    String sharedURI = AFPImageResourceUtil.makeSharedResourceURI(resourceName);
    // TODO Use URI argument here or introduce ResourceSetupSearch arguments as class
    for (AFPResourceMapper resourceMapper : mAFPResourceMappers) {
      if (AFPImageResourceUtil.isCompatible(resourceMapper.getType(), resourceType) == false) {
        continue;
      }
      AbstractResourceMapper.ResourceSetupSearchResult searchResult = resourceMapper.getResourceSetup(sharedURI);
      if (searchResult != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public AFPObjectNode getRawResource(String resourceName, ResourceObjectTypeTriplet.ResourceObjectType resourceType)
      throws IOException {
    String sharedURI = AFPImageResourceUtil.makeSharedResourceURI(resourceName);
    // TODO Use URI argument here or introduce ResourceSetupSearch arguments as class
    for (AFPResourceMapper resourceMapper : mAFPResourceMappers) {
      if (AFPImageResourceUtil.isCompatible(resourceMapper.getType(), resourceType) == false) {
        continue;
      }
      AbstractResourceMapper.ResourceSetupSearchResult searchResult = resourceMapper.getResourceSetup(sharedURI);
      if (searchResult == null) {
        continue;
      }
      // A mapper with a setup but no accessor is skipped and the search continues with the next
      // mapper.
      ResourceAccessor resourceAccessor = resourceMapper.getResourceAccessor(sharedURI);
      if (resourceAccessor == null) {
        continue;
      }
      try {
        // The mapped name from the search result, not the shared URI, is the address that gets
        // opened.
        URI uri = new URI(searchResult.getMappedName());
        // The stream is closed once parsing finishes, and parse IOExceptions propagate to the
        // caller.
        try (InputStream inFormat = resourceAccessor.createInputStream(uri)) {
          AFPObjectNode internalInfraLayer = AFPBoxDOMLayer.buildDOM(inFormat);
          return AFPBoxDOMWrapperUtil.extractChildObject(internalInfraLayer);
        }
      } catch (URISyntaxException e) {
        // A malformed mapped name ends the whole search instead of moving on to later mappers.
        throw new FileNotFoundException("Invalid resource name: " + resourceName + " (" + e.getMessage() + ")");
      }
    }
    // Reached when the list is empty or no compatible mapper supplies both a setup and an
    // accessor.
    return null;
  }

  @SuppressWarnings("unchecked")
  public <C> C getCompiledResource(String resourceName, ResourceObjectTypeTriplet.ResourceObjectType resourceType)
      throws IOException {
    // The unchecked cast means a wrong C fails with ClassCastException at the caller's assignment.
    return (C) mJITBuilder.getCompiledResource(resourceName, resourceType);
  }

}
