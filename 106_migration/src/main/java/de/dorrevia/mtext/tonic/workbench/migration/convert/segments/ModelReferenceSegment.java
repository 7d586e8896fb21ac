/*
 * Root segment for a reference to another stored model: when built, it adds a container part
 * reference to the parent and uses the stored reference string unchanged as its URI. The resource
 * processor it keeps appears only in toString output here.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.workbench.migration.convert.ResourceProcessor;

public class ModelReferenceSegment implements RootSegment
{
  public final String mReference;
  private ResourceProcessor mResourceProcessor;
  private static final  Log  LOG     = LogFactory.getLog( ModelReferenceSegment.class );

  public ModelReferenceSegment( String referenceToTonicModel, ResourceProcessor resourceProcessor )
  {
    mReference = referenceToTonicModel;
    mResourceProcessor = resourceProcessor;
  }

  @Override
  public void build( ContainerElement parent )
  {
    LOG.trace(String.format("Build     >              Building %s", toString()));

    ContainerPartRef.builder( parent ).setUri( mReference ).build();
  }

  @Override
  public String toString()
  {
    return "ModelReferenceSegment [mReference=" + mReference + ", mResourceProcessor=" + mResourceProcessor + "]";
  }
}
