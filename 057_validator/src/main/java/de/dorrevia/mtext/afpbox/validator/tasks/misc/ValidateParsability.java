/*
 * Checks that structured fields in an AFP node tree can be turned into their parsed form, and
 * reports each one that cannot. Every @AFPValidation method pairs the hex identifier in its
 * @WithAFPNodes annotation with one parsed structured-field class and passes its node straight to
 * tryParse, so all the checks share one path. tryParse takes the raw accessor from the node (the
 * Begin field for object nodes, the field itself for leaves), runs the parsed class's accessor
 * constructor reflectively, and then discards the instance. Only whether construction succeeds
 * matters. Failures thrown inside that constructor become errors logged through the injected
 * validation context, which is the only state the class holds.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeData;
import de.dorrevia.mtext.afpbox.bcoca.sf.BarCodeDataDescriptor;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.sf.BeginCodePage;
import de.dorrevia.mtext.afpbox.foca.sf.BeginCodedFont;
import de.dorrevia.mtext.afpbox.foca.sf.BeginFont;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageControl;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsData;
import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.BeginIMImageObject;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageCellPosition;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageRasterData;
import de.dorrevia.mtext.afpbox.ioca.sf.ImageDataDescriptor;
import de.dorrevia.mtext.afpbox.ioca.sf.ImagePictureData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginActiveEnvGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginBarCodeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocumentEnvGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginFormMap;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginGraphicsObject;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginImageObject;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginMediumMap;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginNamedPageGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectEnvGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPresentationTextObject;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPrintFile;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceEnvGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.ContainerDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePage;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap;
import de.dorrevia.mtext.afpbox.sf.parsed.MapBarCodeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.MapContainerData;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.sf.parsed.MapGraphicsObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapImageObject;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.TagLogicalElement;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.lang.reflect.InvocationTargetException;

/**
 * The methods share no mutable state besides reading the context, so no call order among them is
 * needed. To add a check for another field, write a new annotated method with its identifier and a
 * parsed class that has a public constructor taking a StructuredFieldAccessor, because tryParse
 * looks up exactly that constructor.
 */
public class ValidateParsability
{

   /**
    * Set by injection rather than by a constructor. tryParse's error branch is its only reader, so
    * it must be set before any parse can fail, or logging would throw a NullPointerException.
    */
   @InjectAFPValidationContext
   private AFPValidationContext mContext;

   /**
    * Declared with the general AFPNode type, so the node may be either an object node or a leaf,
    * and tryParse chooses the accessor at run time. For an object node only its Begin field is
    * parsed, not its children.
    */
   @AFPValidation
   public void validateBeginActiveEnvGroup( @WithAFPNodes( 0xD3A8C9 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginActiveEnvGroup.class );
   }


   @AFPValidation
   public void validateMapContainerData( @WithAFPNodes( 0xD3AB92 ) AFPNode node ) throws Exception
   {
      tryParse( node, MapContainerData.class );
   }


   /**
    * Each method checks its node against one format's parser only. PagePositionFormat2 here has no
    * Format1 counterpart in this class.
    */
   @AFPValidation
   public void validatePagePositionFormat2( @WithAFPNodes( 0xD3B1AF ) AFPNode node ) throws Exception
   {
      tryParse( node, PagePositionFormat2.class );
   }


   /**
    * Format1 and Format2 of the coded-font map are separate parsed classes with different
    * identifiers. This method only tries the Format1 parser; the Format2 check is its own method
    * further down.
    */
   @AFPValidation
   public void validateMapCodedFontFormat1( @WithAFPNodes( 0xD3B18A ) AFPNode node ) throws Exception
   {
      tryParse( node, MapCodedFontFormat1.class );
   }


   @AFPValidation
   public void validateBeginPresentationTextObject( @WithAFPNodes( 0xD3A89B ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginPresentationTextObject.class );
   }


   @AFPValidation
   public void validateMapGraphicsObject( @WithAFPNodes( 0xD3ABBB ) AFPNode node ) throws Exception
   {
      tryParse( node, MapGraphicsObject.class );
   }


   @AFPValidation
   public void validateBeginObjectContainer( @WithAFPNodes( 0xD3A892 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginObjectContainer.class );
   }


   @AFPValidation
   public void validateBeginGraphicsObject( @WithAFPNodes( 0xD3A8BB ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginGraphicsObject.class );
   }


   @AFPValidation
   public void validateBeginResource( @WithAFPNodes( 0xD3A8CE ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginResource.class );
   }


   @AFPValidation
   public void validateContainerDataDescriptor( @WithAFPNodes( 0xD3A692 ) AFPNode node ) throws Exception
   {
      tryParse( node, ContainerDataDescriptor.class );
   }


   @AFPValidation
   public void validateMapDataResource( @WithAFPNodes( 0xD3ABC3 ) AFPNode node ) throws Exception
   {
      tryParse( node, MapDataResource.class );
   }


   @AFPValidation
   public void validateInvokeMediumMap( @WithAFPNodes( 0xD3ABCC ) AFPNode node ) throws Exception
   {
      tryParse( node, InvokeMediumMap.class );
   }


   @AFPValidation
   public void validateIncludePage( @WithAFPNodes( 0xD3AFAF ) AFPNode node ) throws Exception
   {
      tryParse( node, IncludePage.class );
   }


   @AFPValidation
   public void validateMediumDescriptor( @WithAFPNodes( 0xD3A688 ) AFPNode node ) throws Exception
   {
      tryParse( node, MediumDescriptor.class );
   }


   @AFPValidation
   public void validateBeginResourceEnvGroup( @WithAFPNodes( 0xD3A8D9 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginResourceEnvGroup.class );
   }


   @AFPValidation
   public void validateIncludePageSegment( @WithAFPNodes( 0xD3AF5F ) AFPNode node ) throws Exception
   {
      tryParse( node, IncludePageSegment.class );
   }


   @AFPValidation
   public void validateObjectAreaDescriptor( @WithAFPNodes( 0xD3A66B ) AFPNode node ) throws Exception
   {
      tryParse( node, ObjectAreaDescriptor.class );
   }


   @AFPValidation
   public void validateBeginOverlay( @WithAFPNodes( 0xD3A8DF ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginOverlay.class );
   }

   @AFPValidation
   public void validateObjectAreaPosition( @WithAFPNodes( 0xD3AC6B ) AFPNode node ) throws Exception
   {
      tryParse( node, ObjectAreaPosition.class );
   }


   @AFPValidation
   public void validateMapBarCodeObject( @WithAFPNodes( 0xD3ABEB ) AFPNode node ) throws Exception
   {
      tryParse( node, MapBarCodeObject.class );
   }


   @AFPValidation
   public void validateBeginMediumMap( @WithAFPNodes( 0xD3A8CC ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginMediumMap.class );
   }


   @AFPValidation
   public void validateBeginPageSegment( @WithAFPNodes( 0xD3A85F ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginPageSegment.class );
   }


   @AFPValidation
   public void validateBeginResourceGroup( @WithAFPNodes( 0xD3A8C6 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginResourceGroup.class );
   }


   @AFPValidation
   public void validateBeginNamedPageGroup( @WithAFPNodes( 0xD3A8AD ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginNamedPageGroup.class );
   }


   /**
    * As with the other Begin checks declared on AFPNode, an object node yields the accessor of its
    * Begin field, while a leaf node is read directly.
    */
   @AFPValidation
   public void validateBeginPage( @WithAFPNodes( 0xD3A8AF ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginPage.class );
   }


   @AFPValidation
   public void validateMapImageObject( @WithAFPNodes( 0xD3ABFB ) AFPNode node ) throws Exception
   {
      tryParse( node, MapImageObject.class );
   }


   @AFPValidation
   public void validateMapMediumOverlay( @WithAFPNodes( 0xD3B1DF ) AFPNode node ) throws Exception
   {
      tryParse( node, MapMediumOverlay.class );
   }


   @AFPValidation
   public void validateBeginBarCodeObject( @WithAFPNodes( 0xD3A8EB ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginBarCodeObject.class );
   }


   @AFPValidation
   public void validatePageDescriptor( @WithAFPNodes( 0xD3A6AF ) AFPNode node ) throws Exception
   {
      tryParse( node, PageDescriptor.class );
   }


   @AFPValidation
   public void validateBeginObjectEnvGroup( @WithAFPNodes( 0xD3A8C7 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginObjectEnvGroup.class );
   }


   @AFPValidation
   public void validateIncludeObject( @WithAFPNodes( 0xD3AFC3 ) AFPNode node ) throws Exception
   {
      tryParse( node, IncludeObject.class );
   }


   @AFPValidation
   public void validateBeginFormMap( @WithAFPNodes( 0xD3A8CD ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginFormMap.class );
   }


   @AFPValidation
   public void validateMediumCopyCount( @WithAFPNodes( 0xD3A288 ) AFPNode node ) throws Exception
   {
      tryParse( node, MediumCopyCount.class );
   }


   @AFPValidation
   public void validateIncludePageOverlay( @WithAFPNodes( 0xD3AFD8 ) AFPNode node ) throws Exception
   {
      tryParse( node, IncludePageOverlay.class );
   }


   @AFPValidation
   public void validateBeginImageObject( @WithAFPNodes( 0xD3A8FB ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginImageObject.class );
   }


   @AFPValidation
   public void validateBeginDocument( @WithAFPNodes( 0xD3A8A8 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginDocument.class );
   }


   @AFPValidation
   public void validateTagLogicalElement( @WithAFPNodes( 0xD3A090 ) AFPNode node ) throws Exception
   {
      tryParse( node, TagLogicalElement.class );
   }


   @AFPValidation
   public void validateBeginPrintFile( @WithAFPNodes( 0xD3A8A5 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginPrintFile.class );
   }


   @AFPValidation
   public void validateBeginDocumentEnvGroup( @WithAFPNodes( 0xD3A8C4 ) AFPNode node ) throws Exception
   {
      tryParse( node, BeginDocumentEnvGroup.class );
   }


   /**
    * This is the Format2 counterpart of the coded-font map check; a parse failure here says
    * nothing about whether the same bytes would satisfy Format1.
    */
   @AFPValidation
   public void validateMapCodedFontFormat2( @WithAFPNodes( 0xD3AB8A ) AFPNode node ) throws Exception
   {
      tryParse( node, MapCodedFontFormat2.class );
   }


   /**
    * From here on the parameter types are narrowed to AFPLeafNode or AFPObjectNode. The narrower
    * type does not change tryParse, which tests the runtime class, but it fixes which branch of
    * its accessor choice is taken.
    */
   @AFPValidation
   public void validateGraphicsData( @WithAFPNodes( 0xD3EEBB ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, GraphicsData.class );
   }


   @AFPValidation
   public void validateGraphicsDataDescriptor( @WithAFPNodes( 0xD3A6BB ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, GraphicsDataDescriptor.class );
   }


   /**
    * Taken as an AFPObjectNode, so tryParse parses the field returned by getBegin() rather than
    * any raster or descriptor fields under it, which have their own leaf methods below.
    */
   @AFPValidation
   public void validateBeginIMImageObject( @WithAFPNodes( 0xD3A87B ) AFPObjectNode node ) throws Exception
   {
      tryParse( node, BeginIMImageObject.class );
   }


   @AFPValidation
   public void validateIMImageCellPosition( @WithAFPNodes( 0xD3AC7B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, IMImageCellPosition.class );
   }


   @AFPValidation
   public void validateIMImageOutputControl( @WithAFPNodes( 0xD3A77B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, IMImageOutputControl.class );
   }


   @AFPValidation
   public void validateIMImageInputDescriptor( @WithAFPNodes( 0xD3A67B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, IMImageInputDescriptor.class );
   }


   @AFPValidation
   public void validateIMImageRasterData( @WithAFPNodes( 0xD3EE7B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, IMImageRasterData.class );
   }


   @AFPValidation
   public void validatePresentationTextData( @WithAFPNodes( 0xD3EE9B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, PresentationTextData.class );
   }


   /**
    * The two presentation text descriptor formats are checked by separate methods with separate
    * parsers, so each node is tried against one format only.
    */
   @AFPValidation
   public void validatePresentationTextDataDescriptorFormat1( @WithAFPNodes( 0xD3A69B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, PresentationTextDataDescriptorFormat1.class );
   }


   @AFPValidation
   public void validatePresentationTextDataDescriptorFormat2( @WithAFPNodes( 0xD3B19B ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, PresentationTextDataDescriptorFormat2.class );
   }


   @AFPValidation
   public void validateImageDataDescriptor( @WithAFPNodes( 0xD3A6FB ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, ImageDataDescriptor.class );
   }


   @AFPValidation
   public void validateImagePictureData( @WithAFPNodes( 0xD3EEFB ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, ImagePictureData.class );
   }


   @AFPValidation
   public void validateFontPatterns( @WithAFPNodes( 0xD3EE89 ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, FontPatterns.class );
   }


   @AFPValidation
   public void validateFontControl( @WithAFPNodes( 0xD3A789 ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, FontControl.class );
   }


   @AFPValidation
   public void validateFontDescriptor( @WithAFPNodes( 0xD3A689 ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, FontDescriptor.class );
   }


   @AFPValidation
   public void validateCodePageDescriptor( @WithAFPNodes( 0xD3A687 ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, CodePageDescriptor.class );
   }


   @AFPValidation
   public void validateCodePageControl( @WithAFPNodes( 0xD3A787 ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, CodePageControl.class );
   }


   @AFPValidation
   public void validateCodedFontControl( @WithAFPNodes( 0xD3A78A ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, CodedFontControl.class );
   }


   /**
    * The three font-related Begin checks here all receive object nodes, so each parses only the
    * opening field of its object. Fields such as FontDescriptor and CodePageControl are covered by
    * their own leaf methods above.
    */
   @AFPValidation
   public void validateBeginFont( @WithAFPNodes( 0xD3A889 ) AFPObjectNode node ) throws Exception
   {
      tryParse( node, BeginFont.class );
   }


   @AFPValidation
   public void validateBeginCodePage( @WithAFPNodes( 0xD3A887 ) AFPObjectNode node ) throws Exception
   {
      tryParse( node, BeginCodePage.class );
   }


   @AFPValidation
   public void validateBeginCodedFont( @WithAFPNodes( 0xD3A88A ) AFPObjectNode node ) throws Exception
   {
      tryParse( node, BeginCodedFont.class );
   }


   @AFPValidation
   public void validateBarCodeData( @WithAFPNodes( 0xD3EEEB ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, BarCodeData.class );
   }


   @AFPValidation
   public void validateMediumModificationControl( @WithAFPNodes( 0xD3A788 ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, MediumModificationControl.class );
   }


   /**
    * Like every method here, this one returns normally after a logged parse failure. Only errors
    * from the reflective lookup itself propagate through throws Exception.
    */
   @AFPValidation
   public void validateBarCodeDataDescriptor( @WithAFPNodes( 0xD3A6EB ) AFPLeafNode node ) throws Exception
   {
      tryParse( node, BarCodeDataDescriptor.class );
   }


   /**
    * Constructs the parsed structured field from the node's raw data; any exception thrown by the
    * constructor is logged as a parse error for the node.
    */
   private void tryParse( AFPNode node, Class<? extends AbstractParsedStructuredField> parsedClass ) throws Exception
   {
      // Any AFPNode that is not an AFPObjectNode is cast to AFPLeafNode, so a node of some other
      // subtype fails here with ClassCastException before parsing starts. Object nodes contribute
      // the accessor of their Begin field, so for a Begin class the parse covers only that opening
      // field.
      final StructuredFieldAccessor accessor = (node instanceof AFPObjectNode)
            ? ((AFPObjectNode) node).getBegin().accessor()
            : ((AFPLeafNode) node).accessor();

      // Only exceptions raised inside the constructor arrive wrapped in InvocationTargetException
      // and are caught. NoSuchMethodException, IllegalAccessException or InstantiationException
      // from the lookup escape through throws Exception, so every class passed in needs a public
      // constructor taking exactly one StructuredFieldAccessor.
      try
      {
         // The new instance is discarded; the call exists only to see whether construction from
         // this accessor throws.
         parsedClass.getConstructor( StructuredFieldAccessor.class ).newInstance( accessor );
      }
      catch (InvocationTargetException e)
      {
         // getCause unwraps the exception the constructor actually threw, so the logged text names
         // the parse problem rather than the reflection wrapper.
         final Throwable cause = e.getCause();

         // An AFPDataException contributes just its message. Any other throwable uses toString,
         // which puts the class name before the message, so an ArrayIndexOutOfBoundsException is
         // logged as its fully qualified class name followed by its message. This keeps unexpected
         // failures distinguishable from data errors.
         final String msg = (cause instanceof AFPDataException) ? cause.getMessage() : cause.toString();

         // The node, not the accessor, is passed to logError, so the error is tied to the node in
         // the tree, and msg fills the single %s placeholder. Logging replaces the exception, so
         // tryParse completes normally after a parse failure.
         mContext.logError( node, "Parsing failed: %s", msg );
      }
   }
}
