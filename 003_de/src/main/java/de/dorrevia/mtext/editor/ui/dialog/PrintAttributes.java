/*
 * Builds javax.print request attribute sets for the editor's print preview and shows the Java
 * print dialog. A static default set (A4 media and a full-page printable area) is shared by all
 * calls and guarded by synchronizing on it; createDefaultAttributes starts from a copy of it and
 * adds page ranges, copies, collation and duplex from the preview and command parameters.
 * showPrintDialog adds the job name and, by reflection, optional native-dialog and dialog-owner
 * attributes, and after the user confirms it writes the chosen media size and printable area back
 * into the defaults, so the next createDefaultAttributes call begins from the user's last choice.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;
import de.dorrevia.mtext.editor.ui.PrintCommandParameters;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Frame;
import java.awt.print.PrinterJob;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

/**
 * Static methods for print attribute handling.
 */
public class PrintAttributes
{

    /** Default print request attributes. */
    private static final PrintRequestAttributeSet mDefaults = new HashPrintRequestAttributeSet ();

    /** What attributes should we keep for next print jobs. */
    private static final ArrayList mReuseAttributes = new ArrayList ();

    /**
     * Each reuse entry is an attribute category class, taken from the same objects placed in the
     * defaults, so the categories always match what the defaults hold.
     */
    static
    {
        // default: A4 pages, whole page printable
        mDefaults.add (MediaSizeName.ISO_A4);
        // Whole A4 sheet in millimetres: origin 0,0 with width 210 and height 297.
        MediaPrintableArea area = new MediaPrintableArea (0.00f, 0.00f, 210.00f, 297.00f, MediaPrintableArea.MM);
        mDefaults.add (area);

        // now initialize the list of attributes which we reuse
        // for next print jobs
        mReuseAttributes.add (MediaSizeName.ISO_A4.getCategory ());
        mReuseAttributes.add (area.getCategory ());
    }

    /**
     * Don't allow instance creation.
     */
    private PrintAttributes ()
    {
    }

    /**
     * Creates a default attribute set.
     */
    public static PrintRequestAttributeSet createDefaultAttributes (IPreview preview, PrintCommandParameters parameters)
    {
        // Works on a fresh set so the shared defaults are not altered by the additions below.
        PrintRequestAttributeSet result = new HashPrintRequestAttributeSet ();

        // add global default values
        synchronized (mDefaults)
        {
            result.addAll (mDefaults);
        }

        // check if parameters contain any page ranges
        if (parameters != null && parameters.getRangeCount () > 0)
        {
            // Each requested range is clamped to 1..page count; for example with 5 pages, 0-10
            // becomes 1-5 and 7-9 is dropped because 7 > 5. If every range is dropped, no
            // PageRanges attribute is added at all.
            ArrayList ranges = new ArrayList ();
            for (int i = 0; i < parameters.getRangeCount (); i++)
            {
                PrintCommandParameters.Range range = parameters.getRange (i);
                int start = Math.max (range.getStart (), 1);
                int end = Math.min (range.getEnd (), preview.getPageCount ());
                if (start <= end) ranges.add (new int[] { start, end });
            }
            if (!ranges.isEmpty ()) result.add (new PageRanges ((int[][]) ranges.toArray (new int[0][])));
        }
        else
        // add all pages            
        {
            // With no parameters or no ranges all pages are requested; PageRanges rejects an upper
            // bound below 1, so the preview needs at least one page here.
            result.add (new PageRanges (1, preview.getPageCount ()));
        }

        // Copies, collation and duplex are taken only from the first document; with no documents
        // none of these attributes is added.
        if (preview.getDocumentCount () > 0)
        {
            // we only check the first document of this preview
            IPreviewDocument doc = preview.getDocument (0);

            // A positive copy count in the parameters overrides the document's count; a count that
            // ends up zero or negative becomes 1 copy.
            int copies = doc.getCopies ();
            if (parameters != null)
            {
                if (parameters.getCopies () > 0) copies = parameters.getCopies ();
            }
            if (copies > 0)
                result.add (new Copies (copies));
            else result.add (new Copies (1));

            if (doc.isCollateCopies ())
                result.add (SheetCollate.COLLATED);
            else result.add (SheetCollate.UNCOLLATED);

            DuplexMode duplex = doc.getDefaultDuplexMode ();
            if (duplex != null)
            {
                // Ident 0 maps to one-sided, 1 to short-edge and 2 to long-edge duplex; any other
                // ident adds no Sides attribute.
                switch (duplex.getIdent ())
                {
                    case 0:
                        result.add (Sides.ONE_SIDED);
                    break;
                    case 1:
                        result.add (Sides.TWO_SIDED_SHORT_EDGE);
                    break;
                    case 2:
                        result.add (Sides.TWO_SIDED_LONG_EDGE);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns a get dialog owner attribute.
     */
    private static Attribute getDialogOwnerAttribute (Frame owner)
    {
        Class dialogOwnerClass;
        try
        {
            // The owner attribute is a JDK-internal class looked up by name, so every failure
            // below is logged at level 2 and yields null instead of an exception.
            dialogOwnerClass = Class.forName ("sun.print.DialogOwner");
        }
        catch (ClassNotFoundException e)
        {
            Debug.message ("Unable to find native dialog owner attribute class.", 2);
            return null;
        }

        Constructor dialogOwnerConstructor;
        try
        {
            dialogOwnerConstructor = dialogOwnerClass.getConstructor (new Class[] {
                Frame.class
            });
        }
        catch (Exception e)
        {
            Debug.message ("Unable to find native dialog owner attribute constructor " + e.toString (), 2);
            return null;
        }

        try
        {
            return (Attribute) dialogOwnerConstructor.newInstance (new Object[] {
                owner
            });
        }
        catch (Exception e)
        {
            Debug.message ("Unable to instantiate native dialog owner attribute " + e.toString (), 2);
            return null;
        }
    }

    /**
     * Returns a native dialog attribute.
     */
    private static Attribute getNativeDialogAttribute ()
    {
        Class dtsClass;
        try
        {
            // Tries the public standard class first and falls back to the JDK-internal class of
            // the same name; if neither exists, null is returned.
            dtsClass = Class.forName ("javax.print.attribute.standard.DialogTypeSelection");
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                dtsClass = Class.forName ("sun.print.DialogTypeSelection");
            }
            catch (ClassNotFoundException e2)
            {
                Debug.message ("Unable to find native dialog print attribute class.", 2);
                return null;
            }
        }

        Field fieldNative;
        try
        {
            fieldNative = dtsClass.getField ("NATIVE");
        }
        catch (Exception e)
        {
            Debug.message ("Unable to find native dialog print attribute field " + e.toString (), 2);
            return null;
        }

        try
        {
            // NATIVE is a static field, so the get call takes null as its target object.
            return (Attribute) fieldNative.get (null);
        }
        catch (Exception e)
        {
            Debug.message ("Unable to read native dialog print attribute field " + e.toString (), 2);
            return null;
        }
    }

    /**
     * Show the print dialog to let the user select the printer and the printing options.
     */
    public static PrinterJob showPrintDialog (Frame dialogOwner, boolean nativeDialog, String jobName,
        PrintRequestAttributeSet attributes)
    {
        // The attributes argument is changed in place: the job name and any optional dialog
        // attributes are added to the caller's set.
        PrinterJob job = PrinterJob.getPrinterJob ();
        job.setJobName (jobName);

        attributes.add (new JobName (jobName, Locale.getDefault ()));

        if (nativeDialog)
        {
            Attribute nativeDialogAttribute = getNativeDialogAttribute ();
            // A null result (class not available) just leaves the set without this attribute, and
            // the dialog still opens.
            if (nativeDialogAttribute != null) attributes.add (nativeDialogAttribute);
        }

        if (dialogOwner != null)
        {
            Attribute dialogOwnerAttribute = getDialogOwnerAttribute (dialogOwner);
            if (dialogOwnerAttribute != null) attributes.add (dialogOwnerAttribute);
        }

        // printDialog returns false when the user cancels, in which case the defaults stay
        // unchanged and null is returned.
        if (job.printDialog (attributes))
        {
            // store attributes which shall be reused for next print jobs
            int count = mReuseAttributes.size ();
            synchronized (mDefaults)
            {
                for (int i = 0; i < count; i++)
                {
                    Class category = (Class) mReuseAttributes.get (i);
                    // Only the categories listed in the reuse list (media size and printable area)
                    // are copied back into the shared defaults; a category missing from the set is
                    // skipped.
                    Attribute value = attributes.get (category);
                    if (value != null) mDefaults.add (value);
                }
            }

            return job;
        }

        return null;
    }
}
