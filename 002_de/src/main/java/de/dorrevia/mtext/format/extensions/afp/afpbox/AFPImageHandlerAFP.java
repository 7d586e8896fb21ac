/*
 * Renders AFP images by baking them: bake() stores per-page data and resources in a
 * BakeEnvironment, and the stored page data later draws itself into the AFP output. A BakeWorker
 * first reads the image's resource group into named document resources with checksums, and stores
 * each one as an AFPBakedDocumentResource. It then turns every page into an ordered list of
 * overlay references and stores one AFPBakedImageAFP per page. Those references cover medium map
 * overlays, included page overlays, and synthetic overlays that hold the page's own content. At
 * draw time each reference is either inlined through AFPInlineOverlayWorker or included through
 * the FOP resource manager and placed with an Include Page Overlay. Referenced document and shared
 * resources are included and renamed first, and shared resources are found through the document
 * handler's resource mappers.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.dom.AFPTempObjectExpensive;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.EnumerateReferencesSFHandler;
import de.dorrevia.mtext.afpbox.helpers.references.ReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceChecksumUtil;
import de.dorrevia.mtext.afpbox.helpers.references.ResourceDependencyAnalyzer;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.MemoryTempStorage;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.fop.render.afp.AFPDocumentHandler;
import de.dorrevia.mtext.format.extensions.afp.afpbox.resources.AFPImageResourceUtil;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.fop.afp.AFPPaintingState;
import org.apache.fop.afp.AFPResourceLevel;
import org.apache.fop.afp.AFPResourceLevelDefaults;
import org.apache.fop.afp.AFPResourceManager;
import org.apache.fop.afp.DataStream;
import org.apache.fop.afp.Factory;
import org.apache.fop.afp.modca.PageObject;
import org.apache.fop.afp.util.ResourceAccessor;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.afp.AFPRenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakeKey;
import org.apache.fop.render.bake.BakedImage;
import org.apache.fop.render.bake.BakedImageData;
import org.apache.fop.render.bake.BakedImageDrawFailedException;
import org.apache.fop.render.bake.ImageBaker;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.util.TransformUtil;

/**
 * Images reach the output only through bake() and the draw() of the stored result; handleImage
 * refuses direct painting.
 */
public class AFPImageHandlerAFP implements ImageHandler, ImageBaker
  {
  /**
   * Allowed difference, in units per inch, between an overlay's page descriptor resolution and the
   * target resolution.
   */
  private static final double TOLERANCE = 1E-3;
  /**
   * Prefix for the resource manager keys of shared resources, so that a shared resource already
   * included is found again by URI and its included name is reused.
   */
  private static final String URI_PREFIX_AFP_IMAGE_SHARED="AFP_IMAGE_SHARED/";
  /**
   * Form maps found in the resource group are not recorded as document resources, so they are
   * never baked or included.
   */
  private static final Set<ResourceObjectTypeTriplet.ResourceObjectType> EXCLUDED_RESOURCE_TYPES=Sets.newUnmodifiableHashSet(ResourceObjectTypeTriplet.ResourceObjectType.FORM_MAP);
  /**
   * Order in which resource mappers are searched for a shared resource; getSharedResource and
   * resourceExists both stop at the first type whose mapper has a setup.
   */
  private static final List<AfpResourceType> SUPPORTED_RESOURCE_TYPES=Arrays.asList(AfpResourceType.GENERIC, AfpResourceType.PAGE_SEGMENT, AfpResourceType.OVERLAY, AfpResourceType.CONTAINER, AfpResourceType.IMAGE);
  /**
   * Placeholder name in the Begin Overlay of synthetic page-content overlays; includeThisResource
   * replaces it with a freshly generated name through setName.
   */
  private static final String MOCK_OVERLAY_NAME="<<<<>>>>";

  public AFPImageHandlerAFP()
    {
    }

  @Override
  public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position, Image actualImage)
    {
    // Any size difference makes the handler incompatible, because isSizeCompatible demands exact
    // equality of the intrinsic millipoint size and the target size, so scaled images go to other
    // handlers.
    if (!(targetContext instanceof AFPRenderingContext) || !isSizeCompatible(originalInfo.getSize().getDimensionMpt(), position.getSize()))
      return false;
    AffineTransform transform=targetContext.getTransform();
    // Transforms that are not axis aligned or not a direct similarity are rejected;
    // addIncludePageOverlay applies the same check again when the baked page is drawn.
    if (!TransformUtil.isAxisAligned(transform) || !TransformUtil.isDirectSimilarity(transform))
      return false;
    // A null image means only the info is checked; otherwise it must be an ImageAFP, since bake()
    // casts to that type.
    return actualImage == null || ((actualImage instanceof ImageAFP));
    }

  @Override
  public int getPriority()
    {
    return 50;
    }

  @Override
  public ImageFlavor[] getSupportedImageFlavors()
    {
    // Only the AFP flavor is accepted, which matches the ImageAFP cast in bake().
    ImageFlavor[] result={ImageAFP.IMAGE_FLAVOR_AFP};
    return result;
    }

  @Override
  public String getIsolatedBakeEnvironmentKey(ImageInfo info)
    {
    // Every page of one file gets the same isolated environment, keyed by the whole-file URI
    // derived from the image's original URI, so resources baked for one page are found by the
    // others.
    return AFPImageResourceUtil.makeWholeFileURI(info.getOriginalURI());
    }

  @Override
  public BakedImage bake(Image image, RenderingContext context, Rectangle position, BakeKey key, BakeEnvironment environment) throws IOException
    {
    // Page keys written by bakePage always carry the unrotated page size, so only dimensioned
    // requests produce a baked image.
    if (key.getDimension() == null) // do not bake resources explicitly
      return null;
    // A fresh worker is made per call. It bakes every page of the file, not just the requested
    // one, and returns the entry stored under the requested key.
    return new BakeWorker((ImageAFP)image, (AFPRenderingContext) context, environment).bake(key);
    }

  @Override
  public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException
    {
    throw new IllegalStateException("Call to handleImage() in ImageBaker() is not allowed.");
    }

  /**
   * A resource key is the whole-file key plus custom data naming the resource. A resource baked
   * once for a file is therefore found again by bakeDocumentResource, includeDocumentResource and
   * prepareInlineOverlayTask, whatever page they work for.
   */
  private static BakeKey deriveResourceBakeKey(BakeKey wholeFileBakeKey, String referencedResourceName)
    {
    return wholeFileBakeKey.deriveWithCustomData("Resource: "+referencedResourceName);
    }

  /**
   * Holds the state of one bake call. parseResourceGroup must run first, because resource baking
   * and page baking both read mDocumentResources and mResourceChecksums, and mOverlayInfos caches
   * overlay data across all pages of the file.
   */
  private static final class BakeWorker
    {
    private final ImageAFP mImage;
    private final AFPRenderingContext mContext;
    private final BakeEnvironment mEnvironment;
    /**
     * Base key for all resource and page keys of this file: the URI is replaced by the whole-file
     * URI, and the dimension and custom data are cleared.
     */
    private BakeKey mWholeFileBakeKey;
    /**
     * Quarter-turn angle between the key rotation and the painting-state rotation; stored with
     * every baked page and used at draw time to undo the rotation.
     */
    private int mBakedRotation;
    /**
     * Resource name to node, kept in resource-group order by the LinkedHashMap; nodes are read
     * back through get() when needed.
     */
    private Map<String, Expensive<AFPObjectNode>> mDocumentResources;
    /**
     * Checksums by resource name, as computed from the dependency analyzer over all collected
     * resources.
     */
    private Map<String, byte[]> mResourceChecksums;
    /**
     * Per-name cache of overlay size and origin, filled by getOverlayInfo and shared by all pages
     * of this bake.
     */
    private final Map<String, BakeWorkerOverlayInfo> mOverlayInfos=new HashMap<>();
    /**
     * In-memory storage behind the AFPTempObjectExpensive entries of mDocumentResources.
     */
    private final TempStorage mTempStorage=new MemoryTempStorage();

    public BakeWorker(ImageAFP image, AFPRenderingContext context, BakeEnvironment environment)
      {
      mImage=image;
      mContext=context;
      mEnvironment=environment;
      }

    public BakedImage bake(BakeKey key) throws IOException
      {
      mWholeFileBakeKey=key.deriveWithURI(AFPImageResourceUtil.makeWholeFileURI(key.getURI())).deriveWithDimension(null).deriveWithCustomData(null);
      // The order is required: resources and checksums must exist before bakeDocumentResources
      // reads the checksums, and before the pages look up page segments, overlays and overlay
      // checksums.
      parseResourceGroup(mImage.getResourceGroup());
      bakeDocumentResources();
      // For example, a key rotation of 90 with a painting-state rotation of 0 gives 90.
      mBakedRotation=calculateBakedRotation(mContext, mWholeFileBakeKey);
      // Every page of the file is baked, so later requests for other pages of the same file find
      // their data already in the environment.
      for (ImageAFP pageImage : mImage.getAllImages())
        {
        try
        {
        BakePageWorker helper=new BakePageWorker(pageImage);
        helper.bake();
        }
        catch (AFPException e)
          {
          // The AFP error is wrapped with the page URI so that a failing page can be identified.
          throw new AFPAssortedException(String.format("Error baking AFP page %s: %s", pageImage.getInfo().getOriginalURI(), e.getMessage()), e);
          }
        }
      // The result is read back from the environment. bakePage stored it under the whole-file key
      // with the page URI and the page size, and that key must match the requested one or this
      // throws IllegalStateException.
      AFPBakedImageAFP result=(AFPBakedImageAFP) mEnvironment.getData(key, AFPBakedImageAFP.class);
      if (result == null)
        throw new IllegalStateException(String.format("Image baked incorrectly: %s", key.getURI()));
      return result;
      }

    private void parseResourceGroup(AFPObjectNode resourceGroup) throws IOException
      {
      // The map is rebuilt on each call; a null resource group leaves it empty.
      mDocumentResources=new LinkedHashMap<>();
      if (resourceGroup == null)
        return;
      AFPProcessor processor=AFPBoxDOMLayer.newProcessor(resourceGroup);
      // Every structured field is visited, but only Begin Resource fields are used. Their subtree
      // becomes a DOM node stored under the resource name, and a duplicate name replaces the
      // earlier entry.
      processor.processAll(new AbstractSFHandler()
      {
      @Override
      public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
        {
        if (typeID != 13871310) // Begin Resource
          return;
        AFPObjectNode resourceNode=AFPBoxDOMLayer.buildDOM(processor);
        BeginResource beginResource=new BeginResource(resourceNode.getBegin().accessor());
        ResourceObjectTypeTriplet.ResourceObjectType resourceType=beginResource.getResourceType();
        if (EXCLUDED_RESOURCE_TYPES.contains(resourceType))
          return;
        String resourceName=beginResource.mName;
        mDocumentResources.put(resourceName, new AFPTempObjectExpensive(mTempStorage, resourceName, resourceNode));
        }
      });
      // The analyzer receives every collected resource at once, and the checksums are taken from
      // it, keyed by resource name.
      ResourceDependencyAnalyzer resourceDependencyAnalyzer=new ResourceDependencyAnalyzer(mDocumentResources.values());
      mResourceChecksums=ResourceChecksumUtil.computeChecksums(resourceDependencyAnalyzer);
      }

    private void bakeDocumentResources() throws IOException
      {
      // Every document resource is baked, in resource-group order, whether or not any page
      // references it.
      for (Map.Entry<String, Expensive<AFPObjectNode>> entry : mDocumentResources.entrySet())
        {
        String resourceName=entry.getKey();
        AFPObjectNode resource=entry.getValue().get();
        byte[] resourceChecksum=mResourceChecksums.get(resourceName);
        // The resource wrapper is stripped, so the baked node is the inner object and not the
        // Begin Resource envelope.
        AFPObjectNode resourceObject=AFPBoxDOMWrapperUtil.extractResourceObject(resource);
        bakeDocumentResource(resourceObject, resourceName, resourceChecksum);
        }
      }

    /**
     * Synthetic page-content overlays are also stored through this method, with a null checksum.
     */
    private void bakeDocumentResource(AFPObjectNode resourceObject, String resourceName, byte[] resourceChecksum) throws IOException
      {
      BakeKey resourceBakeKey=deriveResourceBakeKey(mWholeFileBakeKey, resourceName);
      if (mEnvironment.getData(resourceBakeKey, AFPBakedDocumentResource.class) != null) // avoid (expensive) re-baking
        return;
      // Only names that are document resources of this file are recorded; any other reference is
      // treated as shared at include time.
      Set<String> referencedDocumentResources=enumerateReferencedResources(resourceObject, mDocumentResources.keySet());
      Map<String, byte[]> mapReferencedResourceToChecksum=new LinkedHashMap<>();
      for (String referencedResource : referencedDocumentResources)
        mapReferencedResourceToChecksum.put(referencedResource, mResourceChecksums.get(referencedResource));
      // The node is stored inside a serializable wrapper, because baked data is kept in the
      // environment as serializable objects.
      AFPBakedDocumentResource bakedDocumentResource=new AFPBakedDocumentResource(mWholeFileBakeKey, resourceName, resourceChecksum,
        referencedDocumentResources, mapReferencedResourceToChecksum, new AFPObjectNodeSerializableWrapper(resourceObject));
      mEnvironment.putData(resourceBakeKey, bakedDocumentResource);
      }

    private static Set<String> enumerateReferencedResources(AFPObjectNode object, Set<String> availableNames) throws IOException
      {
      // EnumerateReferencesSFHandler walks the object with a resolver limited to availableNames,
      // and returns the referenced names it accepts.
      AFPProcessor processor=AFPBoxDOMLayer.newProcessor(object);
      ReferenceResolver referenceResolver=new DefaultReferenceResolver(availableNames);
      EnumerateReferencesSFHandler handler=new EnumerateReferencesSFHandler(referenceResolver);
      processor.processAll(handler);
      return handler.getReferences();
      }

    // An overlay is trivial if it holds only the environment group and includes of overlays, page segments and objects.
    private boolean isOverlayTrivial(AFPObjectNode pageOverlay) throws IOException
      {
      // Any other child type makes the overlay non-trivial; an overlay with no children counts as
      // trivial.
      for (AFPNode child : pageOverlay.getChildren())
        if (child.getTypeID() != 13871305 && child.getTypeID() != 13873112 &&
            child.getTypeID() != 13872991 && child.getTypeID() != 13873091)
          return false;
      return true;
      }

    private boolean isOverlayInliningPossible(AFPObjectNode pageOverlay) throws IOException
      {
      // An overlay already in the target resolution can always be inlined. Otherwise every Include
      // Page Segment must point to a segment whose object areas all sit at zero offset.
      if (isPageOverlayInTargetResolution(pageOverlay))
        return true;
      for (AFPNode child : pageOverlay.getChildren())
        if (child.getTypeID() == 13872991 && // Include Page Segment
            !hasIPSZeroOffsets((AFPLeafNode) child))
          return false;
      return true;
      }

    private boolean isPageOverlayInTargetResolution(AFPObjectNode pageOverlay) throws IOException, AFPException
      {
      // The first Page Descriptor found at any depth decides; an overlay without one is not
      // treated as in target resolution.
      AFPLeafNode pageDescriptorNode=(AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(pageOverlay, 13870767); // Page Descriptor
      if (pageDescriptorNode == null)
        return false;
      PageDescriptor pageDescriptor=new PageDescriptor(pageDescriptorNode.accessor());
      double resolutionX=AFPUnitUtil.unitsPerInch(pageDescriptor.mUnitBaseX, pageDescriptor.mUnitsPerUnitBaseX);
      double resolutionY=AFPUnitUtil.unitsPerInch(pageDescriptor.mUnitBaseY, pageDescriptor.mUnitsPerUnitBaseY);
      double targetResolution=mContext.getUserAgent().getTargetResolution();
      // Both axes must lie within TOLERANCE of the user agent's target resolution.
      return Math.abs(resolutionX - targetResolution) < TOLERANCE && Math.abs(resolutionY - targetResolution) < TOLERANCE;
      }

    private boolean hasIPSZeroOffsets(AFPLeafNode includePageSegmentNode) throws IOException
      {
      IncludePageSegment includePageSegment=new IncludePageSegment(includePageSegmentNode.accessor());
      // The segment is looked up among this file's document resources first, then as a shared
      // resource through the resource mappers.
      Expensive<AFPObjectNode> pageSegmentExpensive=mDocumentResources.get(includePageSegment.mPageSegmentName);
      AFPObjectNode pageSegmentNode=(pageSegmentExpensive != null) ? pageSegmentExpensive.get() : null;
      if (pageSegmentNode == null)
        pageSegmentNode=getSharedResource(mContext, includePageSegment.mPageSegmentName);
      if (pageSegmentNode == null)
        return false;
      // All Object Area Positions at any depth are checked; a segment that has none counts as
      // having zero offsets.
      List<AFPNode> objectAreaPositionNodes=AFPBoxDOMSearch.findDeepAll(pageSegmentNode, 13872235); // Object Area Position
      for (AFPNode objectAreaPositionNode : objectAreaPositionNodes)
        {
        AFPLeafNode objectAreaPositionLeaf=(AFPLeafNode) objectAreaPositionNode;
        ObjectAreaPosition objectAreaPosition=new ObjectAreaPosition(objectAreaPositionLeaf.accessor());
        if (objectAreaPosition.mObjectAreaOffsetX != 0 || objectAreaPosition.mObjectAreaOffsetY != 0)
          return false;
        }
      return true;
      }

    private static int calculateBakedRotation(AFPRenderingContext context, BakeKey key)
      {
      Integer keyRotation=key.getRotation();
      int contextRotation=context.getPaintingState().getRotation();
      // A missing key rotation counts as 0.
      if (keyRotation == null)
        keyRotation=0;
      // Adding 360 keeps the result non-negative for rotations in the range 0 to 359. For example,
      // key 0 with context 90 gives (0-90+360)%360 = 270.
      int bakedRotation=(keyRotation - contextRotation+360)%360;
      return bakedRotation;
      }

    /**
     * Builds the overlay references of one page in drawing order, then stores the page's
     * AFPBakedImageAFP. While the page's children are walked, the page content is cut into
     * synthetic overlays at each Include Page Overlay.
     */
    private final class BakePageWorker
      {
      private final ImageAFP mPageImage;
      private final int mPageIndex;
      private final AFPObjectNode mPage;
      private final AFPSummary.AFPSummaryPage mSummaryPage;
      /**
       * The most recent Active Environment Group seen on the page; flushPageOverlay needs it to
       * give each synthetic overlay its environment.
       */
      private AFPObjectNode mActiveEnvGroup;
      /**
       * References in the order draw() will handle them.
       */
      private List<AFPBakedOverlayReference> mOverlayReferences=new ArrayList<>();
      /**
       * Counter for synthetic overlay names, so the names stay unique within one page.
       */
      private int mCurrentOverlayIndex=0;
      /**
       * Synthetic overlay collecting page content since the start or since the last Include Page
       * Overlay.
       */
      private AFPObjectNode mCurrentPageOverlay;

      public BakePageWorker(ImageAFP pageImage)
        {
        mPageImage=pageImage;
        // The index is used zero-based: bakePage maps index 0 to the whole-file URI and index i to
        // page number i+1.
        mPageIndex=ImageUtil.needPageIndexFromURI(mPageImage.getInfo().getOriginalURI());
        mPage=mPageImage.getCurrentPage();
        mSummaryPage=mPageImage.getSummaryPage();
        }

      public void bake() throws IOException
        {
        // The order matters: each step appends to mOverlayReferences, and bakePage stores that
        // list as the page's draw order.
        bakeMediumMapOverlays();
        bakePageOverlays();
        bakePage();
        }

      private void bakeMediumMapOverlays() throws IOException
        {
        // Medium map overlays come first, then the preprinted form overlay if there is one, then
        // the page overlays listed in the summary.
        for (AFPSummary.AFPSummaryOverlay overlay : mSummaryPage.mMediumOverlays)
          addMediumMapOverlay(overlay);
        if (mSummaryPage.mMediumPreprintedFormOverlay != null)
          addMediumMapOverlay(mSummaryPage.mMediumPreprintedFormOverlay);
        for (AFPSummary.AFPSummaryOverlay overlay : mSummaryPage.mPageOverlays)
          addMediumMapOverlay(overlay);
        }

      private void addMediumMapOverlay(AFPSummary.AFPSummaryOverlay overlay) throws AFPDataException, IOException
        {
        // Summary offsets are multiplied by 1000 to give millipoints; for example, 10.5 becomes
        // 10500.
        addOverlayReference(overlay.mName, overlay.mPosition.mX*1000, overlay.mPosition.mY*1000, overlay.mPosition.mRotation);
        }

      private void bakePageOverlays() throws IOException
        {
        // Reset for each page; content that is flushed before any environment group has been seen
        // raises an error.
        mActiveEnvGroup=null;
        newPageOverlay();
        for (AFPNode node : mPageImage.getCurrentPage().getChildren())
          {
          if (node.getTypeID() == 13871305) // Active Environment Group
            {
            // The group is only remembered here, not copied into the overlay; flushPageOverlay
            // puts a cleaned clone of it at the front.
            mActiveEnvGroup=(AFPObjectNode) node;
            continue;
            }
          if (node.getTypeID() == 13873112) // Include Page Overlay
            {
            // Content gathered before the include becomes a separate overlay and a new one is
            // started, so content and includes keep their original order in the reference list.
            flushPageOverlay();
            newPageOverlay();
            IncludePageOverlay includePageOverlay=new IncludePageOverlay(((AFPLeafNode)node).accessor());
            String overlayName=includePageOverlay.mOverlayName;
            // Include offsets are in the group's page units; the unit size is given in
            // millipoints, so dividing by 1000 yields the summary scale, which addOverlayReference
            // multiplies back.
            double[] unitSize=getUnitSizeFromAEG(mActiveEnvGroup);
            AFPSummary.AFPSummaryPosition position=new AFPSummary.AFPSummaryPosition(
              includePageOverlay.mOffsetX * unitSize[0] / 1000,
              includePageOverlay.mOffsetY * unitSize[1] / 1000,
              (int) Math.toDegrees(AFPSpecialValues.replace(includePageOverlay.mOverlayOrientation, null, AFPRotation.ROTATION_0).toRadians())
            );
            // Include offsets are relative to the logical page, so they are composed with the
            // logical page position and rotation.
            position=concatenateAFPPositions(mSummaryPage.mLogicalPagePosition, position);
            addOverlayReference(overlayName, position.mX*1000, position.mY*1000, position.mRotation);
            continue;
            }
          // Every other child is cloned into the current synthetic overlay, which leaves the page
          // DOM itself unchanged.
          mCurrentPageOverlay.addLast(node.clone());
          }
        // Content after the last include is flushed here.
        flushPageOverlay();
        }

      private AFPSummary.AFPSummaryPosition concatenateAFPPositions(AFPSummary.AFPSummaryPosition a, AFPSummary.AFPSummaryPosition b)
        {
        // The transform translates by a, rotates by a's angle, then translates by b, so b's offset
        // is turned into a's frame. For example, a = (100, 200, 90) and b = (10, 0, 0) give (100,
        // 210, 90).
        AffineTransform transform=AffineTransform.getTranslateInstance(a.mX, a.mY);
        transform.rotate(Math.toRadians(a.mRotation));
        transform.translate(b.mX, b.mY);
        // The rotations are summed without reducing modulo 360; for example, 270 plus 180 gives
        // 450.
        return new AFPSummary.AFPSummaryPosition( transform.getTranslateX(), transform.getTranslateY(), a.mRotation + b.mRotation );
        }

      private void addOverlayReference(String overlayName, double offsetXMpt, double offsetYMpt, int rotationDegrees) throws AFPDataException, IOException
        {
        // The size comes from the per-file cache, so each overlay is measured only once.
        BakeWorkerOverlayInfo overlayInfo=getOverlayInfo(mContext, overlayName);
        // Offsets are rounded to whole millipoints.
        java.awt.Point position=new java.awt.Point((int) Math.round(offsetXMpt), (int) Math.round(offsetYMpt));
        java.awt.Dimension size=new java.awt.Dimension(overlayInfo.mSizeMpt.width, overlayInfo.mSizeMpt.height);
        // Shared overlays have no entry in the checksum map, so their checksum is null.
        byte[] overlayChecksum=mResourceChecksums.get(overlayName);
        // Named overlays are never marked for inlining; only synthetic page-content overlays can
        // be inlined, as decided in flushPageOverlay.
        AFPBakedOverlayReference overlayReference = new AFPBakedOverlayReference(overlayName, overlayChecksum, overlayInfo.mIsDocumentResource,
          position, rotationDegrees, size, false);
        mOverlayReferences.add(overlayReference);
        }

      private BakeWorkerOverlayInfo getOverlayInfo(AFPRenderingContext context, String overlayName) throws AFPDataException, IOException
        {
        BakeWorkerOverlayInfo overlayInfo=mOverlayInfos.get(overlayName);
        if (overlayInfo != null)
          return overlayInfo;
        Expensive<AFPObjectNode> overlayExpensive=mDocumentResources.get(overlayName);
        boolean isDocumentResource=overlayExpensive != null;
        // Document overlays are unwrapped from their resource envelope. Shared ones come from
        // getSharedResource, which already returns the child object.
        AFPObjectNode overlay=(overlayExpensive != null) ? AFPBoxDOMWrapperUtil.extractResourceObject(overlayExpensive.get()) : getSharedResource(context, overlayName);
        if (overlay == null)
          throw new AFPDataException(String.format("Missing overlay %s.", overlayName));
        try
        {
        PageDescriptor pageDescriptor=findPageDescriptor(overlay);
        // The size is taken from the clip rectangle of the page descriptor's presentation space,
        // at 72000 units per inch, which gives millipoints. Its bounds are whole numbers.
        Dimension sizeMpt=pageDescriptor.toAFPPresentationSpace().getTransformedClipRect(new AffineTransform(), 72000.0).getBounds().getSize();
        overlayInfo=new BakeWorkerOverlayInfo(isDocumentResource, sizeMpt);
        mOverlayInfos.put(overlayName, overlayInfo);
        return overlayInfo;
        }
        catch (AFPDataException e)
          {
          // The data error is rethrown with the overlay's name added.
          throw new AFPDataException(String.format("Invalid overlay %s: %s", overlay.getName(), e.getMessage()), e);
          }
        }

      private double[] getUnitSizeFromAEG(AFPObjectNode activeEnvironmentGroup) throws IOException
        {
        // Returns the size of one page unit, in millipoints, for x and y; bakePageOverlays uses it
        // to scale Include Page Overlay offsets.
        PageDescriptor pageDescriptor=findPageDescriptor(activeEnvironmentGroup);
        return new double[ ]
          {
          AFPUnitUtil.unitSizePixels(pageDescriptor.mUnitBaseX, pageDescriptor.mUnitsPerUnitBaseX, 72000.0),
          AFPUnitUtil.unitSizePixels(pageDescriptor.mUnitBaseY, pageDescriptor.mUnitsPerUnitBaseY, 72000.0)
          };
        }

      private PageDescriptor findPageDescriptor(AFPObjectNode root) throws AFPDataException, IOException
        {
        // The first Page Descriptor found at any depth is used; if there is none, an
        // AFPDataException is thrown.
        AFPLeafNode pageDescriptorNode=(AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(root, 13870767); // Page Descriptor
        if (pageDescriptorNode == null)
          throw new AFPDataException("Missing Page Descriptor.");
        return new PageDescriptor(pageDescriptorNode.accessor());
        }

      private void flushPageOverlay() throws AFPDataException, IOException
        {
        // Empty overlays produce no reference, for example when the page starts with an include or
        // two includes follow each other.
        if (!mCurrentPageOverlay.hasChildren())
          return;
        if (mActiveEnvGroup == null)
          throw new AFPDataException("Missing Active Environment Group.");
        AFPObjectNode activeEnvGroupClone=makeOverlayActiveEnvGroup();
        // The environment group is placed first, ahead of the collected content.
        mCurrentPageOverlay.addFirst(activeEnvGroupClone);
        String name=nextBakedPageOverlayName();
        byte[] checksum=null; // Checksum is not known yet.
        // The synthetic overlay is stored as a document resource under its generated name. It can
        // then be included at draw time through the same derived key as real resources.
        bakeDocumentResource(mCurrentPageOverlay, name, checksum);
        // The overlay sits at the logical page position and has the logical page size, both
        // multiplied by 1000 and rounded to millipoints.
        Point pagePosition = new java.awt.Point((int) Math.round(mSummaryPage.mLogicalPagePosition.mX*1000), (int) Math.round(mSummaryPage.mLogicalPagePosition.mY*1000));
        Dimension pageSize = new java.awt.Dimension((int) Math.round(mSummaryPage.mLogicalPageSize.mWidth*1000), (int) Math.round(mSummaryPage.mLogicalPageSize.mHeight*1000));
        // The overlay is inlined only if inlining is configured or the overlay is trivial, and in
        // either case only if inlining is possible.
        boolean shouldInlineOverlay=(isOverlayInliningConfigured(mContext, mWholeFileBakeKey.getURI()) || isOverlayTrivial(mCurrentPageOverlay)) && isOverlayInliningPossible(mCurrentPageOverlay);
        AFPBakedOverlayReference overlayReference = new AFPBakedOverlayReference(name, checksum, true, pagePosition, mSummaryPage.mLogicalPagePosition.mRotation,
          pageSize, shouldInlineOverlay);
        mOverlayReferences.add(overlayReference);
        }

      private AFPObjectNode makeOverlayActiveEnvGroup() throws IOException
        {
        // Map Page Overlay children are dropped from the clone; the original group is left
        // unchanged.
        AFPObjectNode activeEnvGroupClone = mActiveEnvGroup.clone();
        for (AFPNode node : activeEnvGroupClone.getChildren())
          if (node.getTypeID() == 13872088) // Map Page Overlay
            activeEnvGroupClone.removeChild(node);
        return activeEnvGroupClone;
        }

      private String nextBakedPageOverlayName()
        {
        // The post-increment makes names count from 0 on each page; for example, the second
        // overlay of page index 2 is named "<Page Content Overlay (2,1)>".
        return String.format("<Page Content Overlay (%s,%s)>", mPageIndex, mCurrentOverlayIndex++);
        }

      private void newPageOverlay() throws IOException
        {
        // Each synthetic overlay starts as an object node holding only a Begin Overlay with the
        // placeholder name, built in the page's parent triplet context.
        BeginOverlay beginOverlay=new BeginOverlay(MOCK_OVERLAY_NAME);
        TripletContext tripletContext=mPage.getParentTripletContext();
        StructuredField rawBeginOverlay=beginOverlay.toRawStructuredField(tripletContext);
        mCurrentPageOverlay=new AFPObjectNode(tripletContext);
        mCurrentPageOverlay.setBegin(new AFPLeafNode(tripletContext, rawBeginOverlay));
        }

      private void bakePage() throws IOException
        {
        // The page size is in baked orientation, and rotating it back by -mBakedRotation swaps the
        // sides for quarter turns. For example, 200x100 with a baked rotation of 90 becomes
        // 100x200.
        java.awt.Dimension originalSizeMpt=rotateDimension(mPageImage.getSize().getDimensionMpt(), -mBakedRotation);
        AFPBakedOverlayReference[] overlayReferences=mOverlayReferences.toArray(new AFPBakedOverlayReference[mOverlayReferences.size()]);
        AFPBakedImageAFP bakedImage=new AFPBakedImageAFP(mWholeFileBakeKey, overlayReferences, originalSizeMpt, mBakedRotation);
        // Page index 0 uses the whole-file URI itself; any other index uses page number index+1.
        String pageURI=(mPageIndex == 0) ? mWholeFileBakeKey.getURI() : ImageUtil.setURIPageNumber(mWholeFileBakeKey.getURI(), mPageIndex + 1);
        // The page key carries the unrotated size, which bake() then matches against the caller's
        // key.
        BakeKey bakeKey=mWholeFileBakeKey.deriveWithURI(pageURI).deriveWithDimension(originalSizeMpt);
        mEnvironment.putData(bakeKey, bakedImage);
        }
      }
    }

  /**
   * Cached facts about one overlay: its size in millipoints, and whether it came from this file's
   * resource group (true) or from a shared resource (false).
   */
  private static class BakeWorkerOverlayInfo
    {
    public final Dimension mSizeMpt;
    public final boolean mIsDocumentResource;

    public BakeWorkerOverlayInfo(boolean isDocumentResource, Dimension sizeMpt)
      {
      mSizeMpt=sizeMpt;
      mIsDocumentResource=isDocumentResource;
      }
    }

  /**
   * Base of the baked data types, keeping the whole-file key. Its helpers first look a resource up
   * in the resource manager by its unique URI, and create an include only when none exists for
   * that URI.
   */
  private abstract static class AbstractAFPBakedResource implements BakedImageData
    {
    private static final long serialVersionUID=1L;
    public final BakeKey mWholeFileBakeKey;

    public AbstractAFPBakedResource(BakeKey wholeFileBakeKey)
      {
      mWholeFileBakeKey=wholeFileBakeKey;
      }

    /**
     * Determines if an equivalent resource is already included.
     * @return The resource name under which the resource is included, or <tt>null</tt> if it is not included.
     */
    protected String getIncludedResourceName(AFPRenderingContext context, String resourceName, byte[] resourceChecksum) throws IOException
      {
      // The URI combines the file, the resource name, the checksum and the key rotation, so
      // different contents or rotations get separate includes.
      URI uri=makeUniqueResourceURI(mWholeFileBakeKey, resourceName, resourceChecksum);
      AFPResourceManager resourceManager=context.getResourceManager();
      return resourceManager.getIncludedResourceNameByURI(uri);
      }

    protected String includeDocumentResource(AFPRenderingContext context, String referencedResourceName, byte[] referencedResourceChecksum,
      BakeEnvironment environment, Map<String, String> documentRenameMap) throws IOException
      {
      // Checks run in order: already renamed in this call, then already in the resource manager,
      // then include the baked resource, which also includes its dependencies.
      String includedResourceName=documentRenameMap.get(referencedResourceName);
      if (includedResourceName != null)
        return includedResourceName;
      includedResourceName=getIncludedResourceName(context, referencedResourceName, referencedResourceChecksum);
      if (includedResourceName != null)
        return includedResourceName;
      BakeKey referencedBakeKey=deriveResourceBakeKey(mWholeFileBakeKey, referencedResourceName);
      return includeBakedResourceByBakeKey(context, environment, referencedBakeKey);
      }

    private static String includeBakedResourceByBakeKey(AFPRenderingContext context, BakeEnvironment environment, BakeKey referencedResourceBakeKey) throws IOException
      {
      // The baked resource must have been stored by bakeDocumentResource during baking; otherwise
      // drawing fails.
      AFPBakedDocumentResource referencedBakedResource=(AFPBakedDocumentResource) environment.getData(referencedResourceBakeKey, AFPBakedDocumentResource.class);
      if (referencedBakedResource == null)
        throw new BakedImageDrawFailedException("Missing resource: "+referencedResourceBakeKey);
      // include() reuses an existing include, or includes this resource's dependencies and then
      // the resource itself.
      String includedResourceName=referencedBakedResource.include(context, environment);
      return includedResourceName;
      }

    protected static void includeReferencedSharedResources(AFPRenderingContext context, AFPObjectNode object, Set<String> allowedDocumentResources, Map<String, String> sharedRenameMap) throws IOException
      {
      // References are gathered first, then every name that is not an allowed document resource is
      // included as shared.
      Set<String> referencedNames=enumerateReferencedSharedResourceNames(context, object, allowedDocumentResources);
      includeSharedResourcesByName(context, referencedNames, allowedDocumentResources, sharedRenameMap);
      }

    protected static Set<String> enumerateReferencedSharedResourceNames(AFPRenderingContext context, AFPObjectNode object, Set<String> allowedDocumentResources) throws IOException
      {
      AFPDocumentHandler documentHandler=(AFPDocumentHandler) context.getUserAgent().getDocumentHandler();
      // The resolver accepts allowed document names and names that any resource mapper knows,
      // caching the answers per name.
      AFPImageHandlerResourceExistenceCallback resourceExistenceCallback=new AFPImageHandlerResourceExistenceCallback(documentHandler, allowedDocumentResources);
      AFPProcessor processor=AFPBoxDOMLayer.newProcessor(object);
      ReferenceResolver referenceResolver=new DefaultReferenceResolver(resourceExistenceCallback);
      EnumerateReferencesSFHandler handler=new EnumerateReferencesSFHandler(referenceResolver);
      processor.processAll(handler);
      Set<String> referencedNames=handler.getReferences();
      return referencedNames;
      }

    private static void includeSharedResourcesByName(AFPRenderingContext context, Set<String> referencedNames, Set<String> allowedDocumentResources, Map<String, String> sharedRenameMap) throws IOException
      {
      // Allowed document resources are skipped here, because includeReferencedDocumentResources
      // handles them. A shared name that cannot be loaded returns null and is left out of the map.
      for (String referencedName : referencedNames)
        if (!allowedDocumentResources.contains(referencedName))
          includeSharedResource(context, referencedName, sharedRenameMap);
      }

    /**
     * Includes a shared resource and all related resources (recursively) in the current resource under the given name.
     * @return The name under which the resource was included or <tt>null</tt> if the resource was not found.
     */
    protected static String includeSharedResource(AFPRenderingContext context, String referencedName, Map<String, String> sharedRenameMap) throws IOException
      {
      AFPResourceManager resourceManager=context.getResourceManager();
      // The key joins the prefix with the shared-resource URI, so one shared resource is included
      // once and its included name is reused by later images.
      URI keyInResourceManager=de.dorrevia.mtext.fop.afp.AFPResourceManager.createUri(URI_PREFIX_AFP_IMAGE_SHARED + AFPImageResourceUtil.makeSharedResourceURI(referencedName));
      String includedName=resourceManager.getIncludedResourceNameByURI(keyInResourceManager);
      if (includedName != null)
        {
        sharedRenameMap.put(referencedName, includedName);
        return includedName;
        }
      AFPObjectNode object=getSharedResource(context, referencedName);
      if (object == null)
        return null;
      // Dependencies are included first with an empty allowed set, so every reference is treated
      // as shared. Their new names go into sharedRenameMap, which the adapter uses to rewrite
      // references.
      includeReferencedSharedResources(context, object, Collections.EMPTY_SET, sharedRenameMap);
      ResourceObjectTypeTriplet.ResourceObjectType resourceObjectType=AFPBoxDOMWrapperUtil.deriveResourceObjectType(object);
      if (resourceObjectType == null)
        throw new AFPDataException(String.format("Missing resource type for shared resource: %s", referencedName));
      // A fresh name comes from the factory for the resource type and replaces the node's name.
      includedName=newResourceName(context, object, resourceObjectType, "Shared resource: "+referencedName);
      object.setName(includedName);
      AFPObjectNodeToFOPAdapter fopObject=new AFPObjectNodeToFOPAdapter(includedName, object, sharedRenameMap);
      // The resource is registered under the URI key so that later calls find it; the resource
      // type code is passed as a byte.
      resourceManager.createIncludedResource(includedName, keyInResourceManager, fopObject, (byte)resourceObjectType.mCode, fopObject.makeAdditionalTriplets());
      sharedRenameMap.put(referencedName, includedName);
      return includedName;
      }

    protected static URI makeUniqueResourceURI(BakeKey wholeFileKey, String resourceName, byte[] resourceChecksum)
      {
      try
      {
      // The key rotation is appended as a query parameter, so the same resource baked for
      // different rotations gets different URIs.
      return new URI(AFPImageResourceUtil.makeUniqueResourceURI(wholeFileKey.getURI(), resourceName, resourceChecksum) + "&rotation=" + wholeFileKey.getRotation());
      }
      catch (URISyntaxException e)
        {
        // A syntax error is turned into an unchecked exception.
        throw new IllegalStateException("Corrupted code: Unexpected error when creating URI.");
        }
      }

    protected static String newResourceName(AFPRenderingContext renderingContext, AFPObjectNode object, ResourceObjectTypeTriplet.ResourceObjectType type, String debugResourceName) throws IOException
      {
      Factory factory=renderingContext.getResourceManager().getFactory();
      // Each resource type has its own name factory; types not listed use the generic resource
      // name factory.
      switch (type)
        {
        case BAR_CODE: return factory.mBarCodeNameFactory.newName();
        case GRAPHICS: return factory.mGraphicsNameFactory.newName();
        case IMAGE: return factory.mImageNameFactory.newName();
        case OBJECT_CONTAINER: return factory.mObjectContainerNameFactory.newName();
        case OVERLAY: return factory.mOverlayNameFactory.newName();
        case PAGE_SEGMENT: return factory.mPageSegmentNameFactory.newName();
        case PRESENTATION_TEXT: return factory.mPresentationTextNameFactory.newName();
        case CHARACTER_SET:
          return newCharacterSetName(factory, object, debugResourceName);
        case CODE_PAGE: return factory.mCodePageNameFactory.newName();
        case CODED_FONT: return factory.mCodedFontNameFactory.newName();
        default: return factory.mResourceNameFactory.newName();
        }
      }

    private static String newCharacterSetName(Factory factory, AFPObjectNode fontObject, String debugResourceName) throws IOException
      {
      // The Font Control's pattern technology selects the factory: laser matrix uses the raster
      // character set names, and anything else uses the outline names.
      AFPLeafNode fontControlNode=(AFPLeafNode) AFPBoxDOMSearch.findDeepFirst(fontObject, 13870985); // Font Control
      if (fontControlNode == null)
        throw new AFPDataException(String.format("Missing Font Control: %s", debugResourceName));
      FontControl fontControl=new FontControl(fontControlNode.accessor());
      if (fontControl.mPatternTechnologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.LASER_MATRIX)
        return factory.mCharacterSetRasterNameFactory.newName();
      else
        return factory.mCharacterSetOutlineNameFactory.newName();
      }
    }

  /**
   * Baked data for one page. Drawing handles each overlay reference in order, either inlining it
   * or placing it with an Include Page Overlay.
   */
  private static final class AFPBakedImageAFP extends AbstractAFPBakedResource implements BakedImage
    {
    private static final long serialVersionUID=2L;
    /**
     * Overlay references in drawing order, as built by BakePageWorker.
     */
    public final AFPBakedOverlayReference[] mBakedOverlayReferences;
    /**
     * Page size in millipoints, in the orientation before baked rotation.
     */
    public final Dimension mOriginalSizeMpt;
    /**
     * Quarter-turn angle from bake time, undone at draw time by
     * calculateInverseBakedRotationTransform.
     */
    public final int mBakedRotation;

    public AFPBakedImageAFP(BakeKey wholeFileBakeKey, AFPBakedOverlayReference[] bakedOverlayReferences, Dimension originalSizeMpt, int bakedRotation)
      {
      super(wholeFileBakeKey);
      mBakedOverlayReferences=bakedOverlayReferences;
      mOriginalSizeMpt=originalSizeMpt;
      mBakedRotation=bakedRotation;
      }

    @Override
    public void draw(RenderingContext context, Rectangle position, BakeEnvironment environment) throws BakedImageDrawFailedException, IOException
      {
      // Drawing demands the same exact size equality as isCompatible.
      if (!isSizeCompatible(mOriginalSizeMpt, position.getSize()))
        throw new UnsupportedOperationException("Rescaling of AFP images is not supported.");
      AFPRenderingContext afpContext=(AFPRenderingContext) context;
      AFPInlineOverlayWorker worker=new AFPInlineOverlayWorker(afpContext);
      Map<AFPBakedOverlayReference, AFPInlineOverlayWorker.Task> tasks=new LinkedHashMap<>();
      // A task is prepared for every reference, including those that will not be inlined, so all
      // dependencies are included before any overlay is placed.
      for (AFPBakedOverlayReference reference : mBakedOverlayReferences)
        {
        AFPInlineOverlayWorker.Task task=prepareInlineOverlayTask(worker, afpContext, reference, environment);
        tasks.put(reference, task);
        }
      for (Map.Entry<AFPBakedOverlayReference, AFPInlineOverlayWorker.Task> entry : tasks.entrySet())
        {
        AFPBakedOverlayReference reference=entry.getKey();
        AFPInlineOverlayWorker.Task task=entry.getValue();
        if (reference.mShouldBeInlined)
          {
          try
          {
          // If inlining throws UnsupportedOperationException, the overlay is included and
          // referenced instead.
          task.run();
          }
          catch (UnsupportedOperationException e)
            {
            addOverlayReferenced(afpContext, reference, position, environment);
            }
          }
        else
          addOverlayReferenced(afpContext, reference, position, environment);
        }
      }

    private AFPInlineOverlayWorker.Task prepareInlineOverlayTask(AFPInlineOverlayWorker worker, AFPRenderingContext context, AFPBakedOverlayReference reference, BakeEnvironment environment) throws IOException
      {
      // Millipoint offsets are scaled back by 0.001; for example, 10500 becomes 10.5.
      AFPSummary.AFPSummaryPosition overlayPosition=new AFPSummary.AFPSummaryPosition(reference.mPosition.x*0.001, reference.mPosition.y*0.001, reference.mRotation);
      // The overlay transform is the painting-state transform relative to base, converted from
      // millipoints to points, followed by the overlay's position and rotation.
      AffineTransform transform=context.getPaintingState().getTransformRelativeToBase();
      transform=TransformUtil.convertMptToPt(transform);
      transform.concatenate(overlayPosition.makeTransform());
      if (reference.mIsDocumentResource)
        {
        BakeKey referencedBakeKey=deriveResourceBakeKey(mWholeFileBakeKey, reference.mOverlayName);
        AFPBakedDocumentResource bakedOverlay=(AFPBakedDocumentResource) environment.getData(referencedBakeKey, AFPBakedDocumentResource.class);
        if (bakedOverlay == null)
          throw new BakedImageDrawFailedException("Missing resource: "+referencedBakeKey);
        // The overlay's document and shared dependencies are included, and the rename map is
        // handed to the task for rewriting references.
        Map<String, String> renameMap=bakedOverlay.includeDependencies(context, environment);
        return worker.new Task(bakedOverlay.mObjectWrapper.mObject, transform, renameMap);
        }
      // Shared overlays are loaded again through the resource mappers at draw time, and their
      // dependencies are included as shared.
      AFPObjectNode overlay=getSharedResource(context, reference.mOverlayName);
      Map<String, String> renameMap=new HashMap<>();
      includeReferencedSharedResources(context, overlay, Collections.EMPTY_SET, renameMap);
      return worker.new Task(overlay, transform, renameMap);
      }

    private void addOverlayReferenced(AFPRenderingContext context, AFPBakedOverlayReference reference, Rectangle wholePagePosition, BakeEnvironment environment) throws IOException
      {
      // The overlay is included, or an existing include is reused, before the Include Page Overlay
      // refers to it by name.
      String pageOverlayName=includeOverlayReference(context, reference, environment);
      addIncludePageOverlay(context, pageOverlayName, wholePagePosition, reference);
      }

    private String includeOverlayReference(AFPRenderingContext afpContext, AFPBakedOverlayReference reference, BakeEnvironment environment) throws IOException
      {
      if (reference.mIsDocumentResource)
        {
        // A fresh rename map is used for each call.
        Map<String, String> documentRenameMap=new HashMap<>();
        return includeDocumentResource(afpContext, reference.mOverlayName, reference.mOverlayChecksum, environment, documentRenameMap);
        }
      Map<String, String> sharedRenameMap=new HashMap<>();
      return includeSharedResource(afpContext, reference.mOverlayName, sharedRenameMap);
      }

    private void addIncludePageOverlay(AFPRenderingContext context, String overlayName, Rectangle wholePagePosition, AFPBakedOverlayReference reference)
      {
      // The overlay rectangle is the page position shifted by the reference offset, with the
      // reference's size.
      java.awt.Rectangle overlayPosition=new java.awt.Rectangle(wholePagePosition.x+reference.mPosition.x, wholePagePosition.y+reference.mPosition.y, reference.mSize.width, reference.mSize.height);
      addIncludePageOverlay(context, overlayName, overlayPosition, reference.mRotation);
      }

    private void addIncludePageOverlay(AFPRenderingContext context, String overlayName, java.awt.Rectangle position, int overlayRotation)
      {
      AFPPaintingState paintingState=context.getPaintingState();
      AffineTransform transform=paintingState.getTransform();
      if (!TransformUtil.isAxisAligned(transform) ||
        !TransformUtil.isDirectSimilarity(transform))
        throw new UnsupportedOperationException("Unsupported transform.");
      // A rectangle of the overlay's size at the origin is mapped through the painting transform
      // translated to the overlay position and the inverse baked rotation; its bounds give the
      // placement.
      java.awt.Rectangle dimension=new java.awt.Rectangle(position.width, position.height);
      transform.translate(position.getX(), position.getY());
      transform.concatenate(calculateInverseBakedRotationTransform());
      position=transform.createTransformedShape(dimension).getBounds();

      // For example, a painting rotation of 90, overlay rotation 0 and baked rotation 270 give
      // -180, which the next line turns into 180.
      int rotation=paintingState.getRotation()+overlayRotation-mBakedRotation;
      rotation=(rotation+360)%360;

      AFPResourceManager resourceManager=context.getResourceManager();
      DataStream dataStream=resourceManager.getDataStream();
      PageObject currentPage=dataStream.getCurrentPage();
      // The position is rounded, and negative coordinates are clamped to 0.
      currentPage.createIncludePageOverlay(overlayName, Math.max(0, (int)Math.round(position.getMinX())), Math.max(0, (int)Math.round(position.getMinY())), rotation);
      }

    private AffineTransform calculateInverseBakedRotationTransform()
      {
      // Each matrix turns content back by the baked rotation within the original size. For
      // example, 90 maps (x, y) to (width - y, x), and any other angle throws.
      switch (mBakedRotation)
      {
      case 0: return new AffineTransform(1,0,0,1,0,0);
      case 90: return new AffineTransform(0,1,-1,0,mOriginalSizeMpt.width,0);
      case 180: return new AffineTransform(-1,0,0,-1,mOriginalSizeMpt.width,mOriginalSizeMpt.height);
      case 270: return new AffineTransform(0,-1,1,0,0,mOriginalSizeMpt.height);
      default: throw new IllegalStateException("Invalid baked rotation.");
      }
      }
    }

  /**
   * Baked data for one resource. include() reuses an include already made for its unique URI;
   * otherwise it includes the dependencies, then the resource itself, renamed.
   */
  private static final class AFPBakedDocumentResource extends AbstractAFPBakedResource implements BakedImageData
    {
    private static final long serialVersionUID=2L;
    public final String mResourceName;
    /**
     * Null for synthetic page-content overlays.
     */
    public final byte[] mResourceChecksum;
    /**
     * Names of this file's document resources that the object references, found at bake time.
     */
    public final Set<String> mReferencedDocumentResources;
    public final Map<String, byte[]> mMapReferencedResourceNameToChecksum;
    public final AFPObjectNodeSerializableWrapper mObjectWrapper;

    public AFPBakedDocumentResource(BakeKey wholeFileBakeKey, String resourceName, byte[] resourceChecksum,
      Set<String> referencedDocumentResources, Map<String, byte[]> mapReferencedResourceNameToChecksum,
      AFPObjectNodeSerializableWrapper objectWrapper)
      {
      super(wholeFileBakeKey);
      mResourceName=resourceName;
      mResourceChecksum=resourceChecksum;
      mReferencedDocumentResources=referencedDocumentResources;
      mMapReferencedResourceNameToChecksum=mapReferencedResourceNameToChecksum;
      mObjectWrapper=objectWrapper;
      }

    public String include(AFPRenderingContext context, BakeEnvironment environment) throws IOException
      {
      // An existing include with the same name, checksum and rotation is reused, which keeps the
      // resource from being included again.
      String includedResourceName=getIncludedResourceName(context, mResourceName, mResourceChecksum);
      if (includedResourceName != null)
        return includedResourceName;
      Map<String, String> documentRenameMap=includeDependencies(context, environment);
      return includeThisResource(context, documentRenameMap);
      }

    public Map<String, String> includeDependencies(AFPRenderingContext context, BakeEnvironment environment) throws IOException
      {
      // Document dependencies are included first, then shared ones. Where both use a name,
      // removeAll keeps the document mapping.
      Map<String, String> documentRenameMap=new HashMap<>();
      includeReferencedDocumentResources(context, environment, documentRenameMap);
      Map<String, String> sharedRenameMap=new HashMap<>();
      includeReferencedSharedResources(context, mObjectWrapper.mObject, mReferencedDocumentResources, sharedRenameMap);
      sharedRenameMap.keySet().removeAll(documentRenameMap.keySet());
      documentRenameMap.putAll(sharedRenameMap);
      return documentRenameMap;
      }

    private void includeReferencedDocumentResources(AFPRenderingContext context, BakeEnvironment environment, Map<String, String> documentRenameMap) throws IOException
      {
      for (String referencedResourceName : mReferencedDocumentResources)
        {
        byte[] checksum=mMapReferencedResourceNameToChecksum.get(referencedResourceName);
        String includedResourceName=includeDocumentResource(context, referencedResourceName, checksum, environment, documentRenameMap);
        // Each included name is recorded, so later references to it in this call reuse it without
        // another lookup.
        documentRenameMap.put(referencedResourceName, includedResourceName);
        }
      }

    private String includeThisResource(AFPRenderingContext context, Map<String, String> documentRenameMap) throws IOException
      {
      // The object is cloned because setName changes the node, and the baked object has to stay
      // unchanged for later draws.
      AFPObjectNode object=mObjectWrapper.mObject.clone();
      ResourceObjectTypeTriplet.ResourceObjectType resourceObjectType=AFPBoxDOMWrapperUtil.deriveResourceObjectType(object);
      if (resourceObjectType == null)
        throw new AFPDataException(String.format("Missing resource type: %s: %s", mWholeFileBakeKey.getURI(), mResourceName));
      String includedResourceName=newResourceName(context, object, resourceObjectType, mWholeFileBakeKey.getURI()+": "+mResourceName);
      object.setName(includedResourceName);
      AFPObjectNodeToFOPAdapter resourceContent=new AFPObjectNodeToFOPAdapter(includedResourceName, object, documentRenameMap);
      AFPResourceManager resourceManager=context.getResourceManager();
      // This is the same URI that getIncludedResourceName looks up, so later includes find this
      // one.
      URI resourceURI=makeUniqueResourceURI(mWholeFileBakeKey, mResourceName, mResourceChecksum);
      resourceManager.createIncludedResource(includedResourceName, resourceURI, resourceContent, (byte)resourceObjectType.mCode, resourceContent.makeAdditionalTriplets());
      return includedResourceName;
      }
    }

  /**
   * Serializable description of one overlay on a baked page. It holds the name, a checksum (null
   * for shared and synthetic overlays), the millipoint offset and size, the rotation in degrees,
   * whether it is a document resource, and whether to inline it.
   */
  private static final class AFPBakedOverlayReference implements Serializable
    {
    private static final long serialVersionUID=1L;
    public final String mOverlayName;
    public final byte[] mOverlayChecksum;
    public final boolean mIsDocumentResource;
    public final java.awt.Point mPosition;
    public final int mRotation;
    public final java.awt.Dimension mSize;
    public final boolean mShouldBeInlined;

    public AFPBakedOverlayReference(String overlayName, byte[] overlayChecksum, boolean isDocumentResrouce, java.awt.Point position, int rotation, java.awt.Dimension size, boolean shouldBeInlined)
      {
      mOverlayName=overlayName;
      mOverlayChecksum=overlayChecksum;
      mIsDocumentResource=isDocumentResrouce;
      mPosition=position;
      mRotation=rotation;
      mSize=size;
      mShouldBeInlined=shouldBeInlined;
      }
    }

  private static boolean isOverlayInliningConfigured(RenderingContext context, String uri)
    {
    // Returns true if the default resource level for AFP images is inline, or if force-inlining of
    // embedded resources is on and the URI is a session image.
    FOUserAgent userAgent=context.getUserAgent();
    AFPDocumentHandler afpDocumentHandler=(AFPDocumentHandler) userAgent.getDocumentHandler();
    AFPResourceManager resourceManager=afpDocumentHandler.getResourceManager();
    AFPResourceLevel resourceLevelIncludedAFP = resourceManager.getResourceLevelDefaults().getDefaultResourceLevel(AFPResourceLevelDefaults.AFPDefaultResourceLevelType.AFP_IMAGE);
    if (resourceLevelIncludedAFP.isInline())
      return true;
    boolean isForceInlineEmbeddedResources = resourceManager.isForceInlineEmbeddedResourcesEnabled();
    ImageManager.ImageUriCategorizer imageUriCagegorizer = userAgent.getFactory().getImageManager().getImageUriCategorizer();
    boolean isSessionImage = imageUriCagegorizer.isSessionImage(uri);
    return isForceInlineEmbeddedResources && isSessionImage;
    }

  public static java.awt.Dimension rotateDimension(java.awt.Dimension dimension, int angle)
    {
    // Only multiples of 90 are accepted. Odd quarter turns such as 90 or -90 swap width and
    // height, while 0, 180 and -180 return the same object.
    if (angle % 90 != 0)
      throw new IllegalArgumentException(String.format("Unsupported angle: %s", angle));
    if (angle % 180 == 0)
      return dimension;
    return new java.awt.Dimension(dimension.height, dimension.width);
    }

  private static AFPObjectNode getSharedResource(AFPRenderingContext context, String referencedName) throws IOException
    {
    AFPDocumentHandler documentHandler=(AFPDocumentHandler) context.getUserAgent().getDocumentHandler();
    // Mappers are tried in SUPPORTED_RESOURCE_TYPES order. The first one with a setup supplies the
    // content, which is parsed, unwrapped to its child object and returned, and the stream is
    // closed by try-with-resources; null means no mapper knows the name.
    for (AfpResourceType type : SUPPORTED_RESOURCE_TYPES)
      {
      AFPResourceMapper resourceHandler=documentHandler.getAFPResourceMapper(type);
      AbstractResourceMapper.ResourceSetupSearchResult resourceSetup=resourceHandler.getResourceSetup(AFPImageResourceUtil.makeSharedResourceURI(referencedName));
      if (resourceSetup != null)
        {
        try (InputStream in=getResourceContent(resourceHandler, referencedName))
          {
          AFPObjectNode object=AFPBoxDOMLayer.buildDOM(in);
          object=AFPBoxDOMWrapperUtil.extractChildObject(object);
          return object;
          }
        }
      }
    return null;
    }

  private static InputStream getResourceContent(AFPResourceMapper resourceHandler, String referencedName) throws IOException, FileNotFoundException
    {
    String referencedURI=AFPImageResourceUtil.makeSharedResourceURI(referencedName);
    // The setup is searched again, and its mapped name is used as the URI opened through the
    // mapper's accessor.
    AbstractResourceMapper.ResourceSetupSearchResult resourceSetup=resourceHandler.getResourceSetup(referencedURI);
    ResourceAccessor accessor=resourceHandler.getResourceAccessor(referencedURI);
    try
    {
    URI uri=new URI(resourceSetup.getMappedName());
    return accessor.createInputStream(uri);
    }
    catch (URISyntaxException e)
      {
      // A mapped name that is not a valid URI is reported as a missing file.
      throw new FileNotFoundException("Invalid resource name: "+referencedName+" ("+e.getMessage()+")");
      }
    }

  public static boolean isSizeCompatible(java.awt.Dimension expectedSizeMpt, java.awt.Dimension actualSizeMpt)
    {
    // Objects.equals treats two null sizes as compatible, and a null size against a non-null one
    // as incompatible.
    return Objects.equals(expectedSizeMpt, actualSizeMpt);
    }

  /**
   * Tells the reference resolver whether a name exists. Allowed document resources always do; any
   * other name exists if some resource mapper has a setup for it, and both outcomes are cached per
   * name.
   */
  private static final class AFPImageHandlerResourceExistenceCallback implements DefaultReferenceResolver.ResourceExistenceCallback
    {
    private final AFPDocumentHandler mDocumentHandler;
    private final Map<String, Boolean> mResultCache=new HashMap<>();
    private final Set<String> mAllowedDocumentResources;

    private AFPImageHandlerResourceExistenceCallback(AFPDocumentHandler documentHandler, Set<String> allowedDocumentResources)
      {
      mDocumentHandler=documentHandler;
      mAllowedDocumentResources=allowedDocumentResources;
      }

    @Override
    public boolean resourceExists(String referencedName)
      {
      if (mAllowedDocumentResources.contains(referencedName))
        return true;
      Boolean cachedResult=mResultCache.get(referencedName);
      if (cachedResult != null)
        return cachedResult;
      for (AfpResourceType type : SUPPORTED_RESOURCE_TYPES)
        {
        AFPResourceMapper resourceHandler=mDocumentHandler.getAFPResourceMapper(type);
        AbstractResourceMapper.ResourceSetupSearchResult resourceSetup=resourceHandler.getResourceSetup(AFPImageResourceUtil.makeSharedResourceURI(referencedName));
        if (resourceSetup != null)
          {
          mResultCache.put(referencedName, true);
          return true;
          }
        }
      mResultCache.put(referencedName, false);
      return false;
      }
    }
  }
