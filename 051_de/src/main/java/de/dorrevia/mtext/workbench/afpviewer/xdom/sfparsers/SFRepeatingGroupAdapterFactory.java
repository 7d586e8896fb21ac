/*
 * Picks the viewer adapter for a parsed repeating-group object by comparing the exact runtime
 * class name against a fixed set of nested repeating-group types from the afpbox sf.parsed and
 * foca.sf packages. getAdapter is the only entry point. It reads the element's canonical class
 * name, switches on that string, casts the element back to the matched type and wraps it in the
 * paired ObjectAdapter subclass. Any class without a case yields null, so callers must check the
 * result. The class keeps no state, so calls need no particular order.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers;

import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.codedfontindex.CFIRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.codepageindex.CPIRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontindex.FNIRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontorientation.FNORepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontpatternsmap.FNMRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontposition.FNPRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.abstractmapcodedfont.MCFRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapdataresource.MDRRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapmediadestination.MMDRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapmediatype.MMTRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mapmediumoverlay.MapMediumOverlayRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mappageoverlay.MPORepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mappagesegment.MPSRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.mediumcopycount.MCCRepeatingGroupObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.parsed.pagepositionformat2.PGPRepeatingGroupObjectAdapter;

public class SFRepeatingGroupAdapterFactory {
    /**
     * The element must not be null, since getClass() on null throws NullPointerException before
     * any matching happens. Matching is on the exact class, so an instance of a subclass of one of
     * these nested types returns null even though the cast would succeed. Each successful call
     * builds a new adapter around the given element.
     */
    public static ObjectAdapter getAdapter(final Object element) {
        // getCanonicalName writes a nested class as Outer.Inner, joined with a dot, which is the
        // form the case labels use. For a local or anonymous class it returns null, and a String
        // switch on null throws NullPointerException.
        String elementFQN = element.getClass().getCanonicalName();
        // The compiler does not tie these string labels to the imported types. If one of the model
        // classes is renamed or moved, its case silently stops matching and the method returns
        // null, with no compile error.
        switch (elementFQN) {
            // Example: an AbstractMapCodedFont.MCFRepeatingGroup instance has exactly this
            // canonical name, so it is cast back to that type and wrapped in an
            // MCFRepeatingGroupObjectAdapter.
            case "de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont.MCFRepeatingGroup":{
                return new MCFRepeatingGroupObjectAdapter((AbstractMapCodedFont.MCFRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource.MDRRepeatingGroup":{
                return new MDRRepeatingGroupObjectAdapter((MapDataResource.MDRRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.MapMediaDestination.MMDRepeatingGroup":{
                return new MMDRepeatingGroupObjectAdapter((MapMediaDestination.MMDRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.MapMediaType.MMTRepeatingGroup":{
                return new MMTRepeatingGroupObjectAdapter((MapMediaType.MMTRepeatingGroup) element);
            }
            // The label must spell out the nested class name MapMediumOverlayRepeatingGroup as it
            // is declared. Unlike its neighbours, that name does not follow the short-prefix
            // pattern.
            case "de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay.MapMediumOverlayRepeatingGroup":{
                return new MapMediumOverlayRepeatingGroupObjectAdapter((MapMediumOverlay.MapMediumOverlayRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.MapPageOverlay.MPORepeatingGroup":{
                return new MPORepeatingGroupObjectAdapter((MapPageOverlay.MPORepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.MapPageSegment.MPSRepeatingGroup":{
                return new MPSRepeatingGroupObjectAdapter((MapPageSegment.MPSRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount.MCCRepeatingGroup":{
                return new MCCRepeatingGroupObjectAdapter((MediumCopyCount.MCCRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2.PGPRepeatingGroup":{
                return new PGPRepeatingGroupObjectAdapter((PagePositionFormat2.PGPRepeatingGroup) element);
            }
            // From here on the cases cover nested types in the foca.sf package rather than
            // sf.parsed. Both groups share one switch and are matched the same way.
            case "de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup":{
                return new CFIRepeatingGroupObjectAdapter((CodedFontIndex.CFIRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup":{
                return new CPIRepeatingGroupObjectAdapter((CodePageIndex.CPIRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup":{
                return new FNIRepeatingGroupObjectAdapter((FontIndex.FNIRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup":{
                return new FNORepeatingGroupObjectAdapter((FontOrientation.FNORepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap.FNMRepeatingGroup":{
                return new FNMRepeatingGroupObjectAdapter((FontPatternsMap.FNMRepeatingGroup) element);
            }
            case "de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup":{
                return new FNPRepeatingGroupObjectAdapter((FontPosition.FNPRepeatingGroup) element);
            }
        }
        // Reached for any class name without a case, including those from other packages, so a
        // null return means "no repeating-group adapter" and not an error.
        return null;
    }
}
