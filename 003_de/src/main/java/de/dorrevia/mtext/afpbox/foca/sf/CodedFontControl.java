/*
 * Reads and writes a Coded Font Control structured field, whose data is two fixed bytes (the
 * repeating-group length of the Coded Font Index and a retired byte that must be 0x01) followed by
 * triplets, of which only a Metric Adjustment Triplet is kept. The parsing constructor reads the
 * triplets first and then the fixed bytes from the same accessor. internalToRawStructuredField
 * writes the same layout back, so a parsed field re-serializes with the retired byte restored.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.MetricAdjustmentTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents a Coded Font Control structured field.
 */
public final class CodedFontControl extends AbstractParsedStructuredField
{
   /**
    * Number of octets in each repeating group in the Coded Font Index.
    */
   public int mCFIRepeatingGroupLength;

   /**
    * The Metric Adjustment Triplet of this Coded Font Control. Can be <code>null</code>, if no such triplet is present.
    */
   public MetricAdjustmentTriplet mMetricAdjustmentTriplet;

   /**
    * Creates a new <code>CodedFontControl</code> with some initial values.
    */
   public CodedFontControl()
   {
      super(13870986);
      // Default of 25 octets per Coded Font Index repeating group, with no triplet.
      mCFIRepeatingGroupLength = 0x19;
      mMetricAdjustmentTriplet = null;
   }

   /**
    * Creates a new <code>CodedFontControl</code> by parsing a raw structured field.
    * <p>
    * @param pFieldAccessor The structured field accessor.
    * @throws IOException If an I/O error occurs.
    * @throws AFPDataException If the data structure is invalid.
    */
   public CodedFontControl(StructuredFieldAccessor pFieldAccessor) throws IOException
   {
      super(13870986, pFieldAccessor);

      // The field data is consumed twice, once for the triplets and once for the fixed bytes, so
      // both reads go through this one wrapper.
      final RepeatableSFAccessor canAccess = RepeatableSFAccessor.fromAccessor(pFieldAccessor);

      try
      {
         final ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(canAccess);

         // Other triplet types are dropped; if several Metric Adjustment Triplets occur, the last
         // one is kept.
         for (AbstractParsedTriplet triplet : tripletInfo.mTriplets)
         {
            if (triplet instanceof MetricAdjustmentTriplet)
            {
               mMetricAdjustmentTriplet = (MetricAdjustmentTriplet)triplet;
            }
         }

         try (final InputStream is = canAccess.getSegmentedDataAsStream())
         {
            final byte[] rawData = new byte[2];
            // The buffer caps the read at two bytes, so only a short field fails here; bytes after
            // the first two are not checked.
            final int len = StreamUtil.readUntilDone(is, rawData);

            if (len != 2)
            {
               throw new AFPDataException("Error reading Coded Font Control: Invalid length.");
            }

            mCFIRepeatingGroupLength = ByteArrayUtil.getByte(rawData, 0);
            final int reserved = ByteArrayUtil.getByte(rawData, 1);

            // Any value other than 0x01 in the retired byte rejects the whole field.
            if (reserved != 0x01)
            {
               throw new AFPDataException("Error reading Coded Font Control: Invalid value of retired parameter.");
            }
         }
      }
      catch (EOFException ex)
      {
         // A premature end of data while reading triplets or bytes surfaces as a data error rather
         // than an I/O error.
         throw new AFPDataException(ex);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected StructuredField internalToRawStructuredField(TripletContext pTriplets) throws AFPException
   {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The two fixed bytes must come first, because parsing reads them from the start of the
      // data.
      baos.write(mCFIRepeatingGroupLength);
      // Always writes 0x01, the only value the parsing constructor accepts.
      baos.write(0x01);

      try (RawTripletWriter tripletWriter = new RawTripletWriter(baos))
      {
         if (mMetricAdjustmentTriplet != null)
         {
            // With no triplet, the field data is just the two fixed bytes.
            tripletWriter.write(mMetricAdjustmentTriplet.toRawTriplet(pTriplets));
         }
      }
      catch (IOException e)
      {
         throw new IllegalStateException("Corrupted code.", e);
      }

      return new StructuredField(13870986, 0, null, baos.toByteArray());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder();
      sb.append("Coded Font Control [cfiRepeatingGroupLength = ").append(mCFIRepeatingGroupLength);

      if (mMetricAdjustmentTriplet != null)
      {
         sb.append(", ").append(mMetricAdjustmentTriplet);
      }

      sb.append("]");
      return sb.toString();
   }
}
