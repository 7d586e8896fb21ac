/*
 * Caches FOP PDF font dictionaries made from PDFBox COS font dictionaries, keyed by base font name
 * plus subtype. put stores an entry under that key. get returns an entry only if a recursive
 * structural comparison (equalObjects, equalDictionaries, equalArrays, equalNumber) finds it
 * matching the given COS dictionary entry by entry. Two different fonts with the same name and
 * subtype share one key, so a later put replaces the earlier entry.
 */
package org.apache.fop.render.pdf.apachepdfbox;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFName;
import org.apache.fop.pdf.PDFNumber;
import org.apache.fop.pdf.PDFStream;
import org.apache.fop.render.pdf.pdfbox.PDFBoolean;
import org.apache.fop.render.pdf.pdfbox.PDFString;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

/**
 * Stores the cloned font dictionaries, keyed by base font name and subtype.
 */
public class ClonedFontCache
{
    /**
     * Maps the key built by makeFontNameKey to the converted dictionary; one entry per key.
     */
    private final Map<String, PDFDictionary> mClonedFonts = new HashMap<String, PDFDictionary>();

    private boolean equalFont(COSDictionary f1, PDFDictionary f2)
    {

        return equalObjects(f1, f2);
    }

    /**
     * Compares a COS object with a FOP PDF object (or a raw Boolean or byte array) by walking both
     * structures; two nulls are equal, one null is not.
     */
    private boolean equalObjects(COSBase o1, Object o2)
    {
        if ( (o1 == null) || (o2 == null) )
        {
            if (o1 == o2)
            {
                return true;
            }
            return false;
        }

        // An indirect reference is unwrapped once, so its target, not the reference itself, is
        // compared.
        if (o1 instanceof COSObject)
        {
            // resolve an indirect object
            COSObject cosObj = (COSObject) o1;
            o1 = cosObj.getObject();
        }

        if (o1 instanceof COSArray)
        {
            if ( ! (o2 instanceof PDFArray) )
            {
                return false;
            }
            return equalArrays((COSArray) o1, (PDFArray) o2);
        }
        else if (o1 instanceof COSDictionary)
        {
            if ( ! (o2 instanceof PDFDictionary) )
            {
                return false;
            }
            return equalDictionaries((COSDictionary) o1, (PDFDictionary) o2);
        }
        else if (o1 instanceof COSNumber)
        {
            if ( ! (o2 instanceof PDFNumber) )
            {
                return false;
            }
            return equalNumber((COSNumber) o1, (PDFNumber) o2);
        }
        else if (o1 instanceof COSBoolean)
        {
            if (o2 instanceof PDFBoolean)
            {
                if ( ((COSBoolean) o1).getValue() == ((PDFBoolean) o2).getValue() )
                {
                    return true;
                }
                return false;
            }
            if (o2 instanceof Boolean)
            {
                if ( ((COSBoolean) o1).getValue() == ((Boolean) o2).booleanValue() )
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        else if (o1 instanceof COSStream)
        {
            if ( ! (o2 instanceof PDFStream) )
            {
                return false;
            }
            // Streams are matched by data length only; their bytes are not compared.
            if ( ((COSStream) o1).getLength() == ((PDFStream) o2).getDataLength() )
            {
                return true;
            }
            return false;
        }
        else if (o1 instanceof COSString)
        {
            // If o2 is neither a PDFString nor a byte array, b2 stays null and the comparison
            // yields false for any non-null COS bytes.
            byte[] b2 = null;
            if (o2 instanceof PDFString)
            {
                b2 = ((PDFString) o2).getBinary();
            }
            else if (o2 instanceof byte[])
            {
                b2 = (byte[]) o2;
            }
            return Arrays.equals(((COSString) o1).getBytes(), b2);
        }
        else if (o1 instanceof COSName)
        {
            if (o2 instanceof PDFName)
            {
                // The first character of the name's string form is dropped before matching the
                // bare COS name.
                return o2.toString().substring(1).equals( ((COSName) o1).getName() );
            }
            return false;
        }
        // Any COS type not handled above counts as equal to whatever o2 is.
        return true;
    }

    /**
     * Floats are compared as float values and integers as long values; any other COSNumber
     * subclass never matches.
     */
    private boolean equalNumber(COSNumber o1, PDFNumber o2)
    {
        if (o1 instanceof COSFloat)
        {
            if (((COSFloat) o1).floatValue() == o2.getNumber().floatValue())
            {
                return true;
            }
            return false;
        }
        else if (o1 instanceof COSInteger)
        {
            if (((COSInteger) o1).longValue() == o2.getNumber().longValue())
            {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean equalDictionaries(COSDictionary o1, PDFDictionary o2)
    {
        // With equal sizes, finding every key of o1 in o2 means both hold the same key set.
        if (o1.size() != o2.size())
        {
            return false;
        }

        for (Map.Entry<COSName, COSBase> e1: o1.entrySet())
        {
            // A missing key gives null and fails the match, so a key in o2 mapped to null also
            // fails.
            Object e2 = o2.get( e1.getKey().getName() );
            if (e2 == null)
            {
                return false;
            }
            if ( ! equalObjects(e1.getValue(), e2) )
            {
                return false;
            }
        }
        return true;
    }

    private boolean equalArrays(COSArray o1, PDFArray o2)
    {
        if (o1.size() != o2.length())
        {
            return false;
        }
        // Elements are compared pairwise by index, so the same items in a different order do not
        // match.
        for (int i = 0; i < o1.size(); i++)
        {
            if ( ! equalObjects(o1.get(i), o2.get(i)) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null both when nothing is stored under the key and when the stored dictionary
     * differs from dic.
     */
    public PDFDictionary get(COSDictionary dic)
    {
        String fontKey = makeFontNameKey(dic);
        PDFDictionary result = mClonedFonts.get(fontKey);
        if (result != null)
        {
            if (equalFont(dic, result))
            {
                return result;
            }
        }
        return null;
    }

    /**
     * Produce a key name for the PDF dictionary
     * based upon its base font name and its subtype.
     */
    protected String makeFontNameKey(COSDictionary dic)
    {
        String fontName = dic.getNameAsString(COSName.BASE_FONT);
        String subType = dic.getNameAsString(COSName.SUBTYPE);
        // The tab separates the two parts; for example, BaseFont Helvetica and Subtype Type1 give
        // "Helvetica\tType1", and a missing name appears as "null" after string concatenation.
        String fontKey = fontName + "\t" + subType;
        return fontKey;
    }

    public void put (COSDictionary dic, PDFDictionary newDict)
    {
        // An existing entry under the same key is overwritten without any comparison.
        mClonedFonts.put( makeFontNameKey(dic), newDict);
    }
}
