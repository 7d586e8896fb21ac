/*
 * Keeps named finishing presets, each pointing by URI to a resource holding a Medium Finishing
 * Control structured field, and writes a chosen preset into an AFP medium map. On a write, the
 * preset's resource is parsed once and cached. Each of its structured fields is then copied into a
 * byte buffer, with Medium Finishing Control fields rewritten for begin or continue sheet
 * collection and medium map scope. The resulting bytes are attached to the medium map.
 */
package de.dorrevia.mtext.fop.render.afp;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumFinishingControl;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.format.extensions.afp.afpbox.AFPBytesToFOPAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.afp.modca.MediumMap;
import org.apache.fop.render.intermediate.IFException;

public final class AFPFinishingManager
{
   private final AFPDocumentHandler mDocumentHandler;
   /**
    * Preserves registration order; putting an existing name replaces its earlier preset.
    */
   private final Map<String, AFPFinishingPreset> mFinishingPresets = new LinkedHashMap<String, AFPFinishingPreset>();

   public AFPFinishingManager(AFPDocumentHandler documentHandler)
   {
      mDocumentHandler = documentHandler;
   }

   public void configureFinishingPreset(String name, String mediumFinishingControlURI)
   {
      AFPFinishingPreset finishingPreset = new AFPFinishingPreset(mediumFinishingControlURI);
      mFinishingPresets.put(name, finishingPreset);
   }

   /**
    * isFinishingStart selects whether the rewritten control begins a sheet collection or continues
    * the current one.
    */
   public void writeFinishingToMediumMap(MediumMap mediumMap, String finishingPresetName, final boolean isFinishingStart) throws IFException, IOException
   {
      // An unregistered name fails with IFException before any resource is read.
      AFPFinishingPreset finishingPreset = mFinishingPresets.get(finishingPresetName);
      if (finishingPreset == null)
         throw new IFException("AFP finishing preset not configured: " + finishingPresetName, null);

      // the finishing preset references a single "MediumFinishingControl" structured field -> modify it for our use
      AFPProcessor afpProcessor = AFPBoxDOMLayer.newProcessor(finishingPreset.getMediumFinishingControlDOM());
      
      // transfer modified characteristics as a new MFC SF to a byte array that we can hand over as binary object to FOP
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Uses the same limit that the configurator's record-size-limit setting sets on the factory,
      // so written fields respect that record size.
      final int maxStructuredFieldLength = mDocumentHandler.getResourceManager().getFactory().getRecordSizeLimit();
      // The writer is closed at the end of this block, before the buffer's bytes are taken and
      // attached to the medium map.
      try (final StructuredFieldWriter sfWriter = new StructuredFieldWriter(baos, maxStructuredFieldLength))
      {
         //... modify the Medium Finishing Control structured field accordingly 
         afpProcessor.processAll(new AbstractSFHandler()
         {
            @Override
            public void onStructuredField(int typeID, AFPProcessor processor) throws IOException
            {
               // 0xD3A088: Medium Finishing Control structured field
               if (typeID == 0xD3A088)
               {
                  MediumFinishingControl parsedMFC = new MediumFinishingControl(processor);
                  // For example, true yields BEGIN_SHEET_COLLECTION and false yields
                  // CONTINUE_SHEET_COLLECTION; the other fields of the parsed control are written
                  // back as read.
                  parsedMFC.mBoundaryConditionsForMediumMapLevel = (isFinishingStart
                     ? MediumFinishingControl.MFCBoundaryConditions.BEGIN_SHEET_COLLECTION
                     : MediumFinishingControl.MFCBoundaryConditions.CONTINUE_SHEET_COLLECTION);
                  parsedMFC.mScope = MediumFinishingControl.MFCScope.MEDIUM_MAP_COLLECTION_OF_MEDIA;
                  StructuredField rawMFC = parsedMFC.toRawStructuredField(new TripletContext());
                  sfWriter.write(rawMFC);
               }
               else
                  sfWriter.write(processor.current());
            }
         });
      }
      
      // Each call attaches a new adapter built from a fresh byte array, so repeated writes of one
      // preset add separate controls.
      mediumMap.addMediumFinishingControl(new AFPBytesToFOPAdapter(baos.toByteArray()));
   }
   
   private final class AFPFinishingPreset
   {
      public final String mMediumFinishingControlURI;
      /**
       * Null until the first successful parse, after which every later write of this preset reuses
       * the same DOM.
       */
      private AFPObjectNode mMediumFinishingControlDOM = null;
      
      public AFPFinishingPreset(String mediumFinishingControlURI)
      {
         mMediumFinishingControlURI = mediumFinishingControlURI;
      }
      
      public AFPObjectNode getMediumFinishingControlDOM() throws IFException, IOException
      {
         if (mMediumFinishingControlDOM != null)
            return mMediumFinishingControlDOM;
         
         Source mfcSource = mDocumentHandler.getUserAgent().resolveURI(mMediumFinishingControlURI,
               "mtx://Configuration");
         if (mfcSource == null)
            throw new IFException("Specified " + "Medium Finishing Control '" + mMediumFinishingControlURI
                  + "' not found", null);
         
         // Only a StreamSource is accepted, because the DOM is built from its input stream; other
         // Source kinds are rejected.
         if (!(mfcSource instanceof StreamSource))
            throw new IFException("Failed to obtain input stream from URI '" + mMediumFinishingControlURI + "'",
                  null);
         
         try (InputStream in = ((StreamSource)mfcSource).getInputStream())
         {
            // If building the DOM throws, the cache stays null, so the next call tries to resolve
            // and parse the resource again.
            mMediumFinishingControlDOM = AFPBoxDOMLayer.buildDOM(in);
            return mMediumFinishingControlDOM;
         }
      }
   }
}
