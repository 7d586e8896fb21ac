/*
 * Lets an AFPBox object tree be embedded as a named object in FOP's AFP output. When FOP asks for
 * extra triplets, they are taken from the Begin structured field of the first object level that
 * has one and filtered to three triplet IDs. writeToStream then emits the whole tree as structured
 * fields and renames references through the supplied map. The name goes to AbstractNamedAFPObject,
 * while the tree and map are kept by reference and read on each call.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.helpers.references.DefaultReferenceResolver;
import de.dorrevia.mtext.afpbox.helpers.references.RenameReferencesSFHandler;
import de.dorrevia.mtext.afpbox.io.NoCloseOutputStream;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.RawTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fop.afp.modca.AbstractNamedAFPObject;
import org.apache.fop.afp.modca.triplets.Triplet;

class AFPObjectNodeToFOPAdapter extends AbstractNamedAFPObject
    {

    /**
     * Triplets in the Begin field with any other ID are dropped and never passed to FOP.
     */
    private static final Set<Integer> ADDITIONAL_TRIPLET_IDS = new HashSet<>(Arrays.asList(
            0x01,
            0x10,
            0x02
    ));

    private final AFPObjectNode mDOM;
    private final Map<String, String> mReferenceRenameMap;

    public
    AFPObjectNodeToFOPAdapter(String pName, AFPObjectNode pDOM, Map<String, String> pReferenceRenameMap)
        {
        super(pName);

        mDOM = pDOM;
        mReferenceRenameMap = pReferenceRenameMap;
        }

    @Override
    public
    List<Triplet> makeAdditionalTriplets()
            throws IOException
        {
        List<Triplet> result = new ArrayList<>();

        doMakeAdditionalTriplets(mDOM,result);

        return result;
        }

    /**
     * Walks depth first: a node with a Begin field contributes its matching triplets and its
     * children are not visited, while a node without one recurses into each child object in order.
     * For a container without a Begin field holding two child objects, both children's triplets
     * are appended, the first child's first.
     */
    private static
    void doMakeAdditionalTriplets(AFPObjectNode pNode, List<Triplet> pOutTriplets)
            throws IOException
        {
        AFPLeafNode begin = pNode.getBegin();
        if (begin != null)
            {
            RawTripletInfo rawTripletInfo = SFTripletUtil.readRaw(begin.accessor());
            for (RawTriplet rawTriplet : rawTripletInfo.mTriplets)
                {
                if (ADDITIONAL_TRIPLET_IDS.contains(rawTriplet.mTripletID))
                    {
                    pOutTriplets.add(new AFPBoxTripletToFOPTripletAdapter(rawTriplet));
                    }
                }
            }
        else
            {
            for (AFPNode child : pNode.getChildren())
                {
                if (child instanceof  AFPObjectNode)
                    {
                    doMakeAdditionalTriplets((AFPObjectNode) child,pOutTriplets);
                    }
                }
            }
        }

    @Override
    public
    void writeToStream(OutputStream pOut)
            throws IOException
        {
        StructuredFieldWriter writer = new StructuredFieldWriter(new NoCloseOutputStream(pOut));
        try
            {
            // Every structured field of the tree passes through the renaming handler; the resolver
            // gets the map's key set and the handler gets the full map, so names found among the
            // keys can be written with their mapped values.
            AFPBoxDOMLayer.newProcessor(mDOM,new TripletContext())
                    .processAll(new RenameReferencesSFHandler(writer,
                            new DefaultReferenceResolver(mReferenceRenameMap.keySet()),
                            mReferenceRenameMap
                            ));
            }
        finally
            {
            // Closing in finally runs even when processing fails, and the NoCloseOutputStream
            // wrapper stands between the writer and pOut.
            writer.close();
            }
        }

    @Override
    public
    String toString()
        {
        // Shows the tree followed by the rename map, separated by a blank line.
        return mDOM.toString() + "\n\n" + mReferenceRenameMap.toString();
        }
    }
