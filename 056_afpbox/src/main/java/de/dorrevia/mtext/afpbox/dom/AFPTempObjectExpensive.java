package de.dorrevia.mtext.afpbox.dom;

import de.dorrevia.mtext.afpbox.io.temp.Expensive;
import de.dorrevia.mtext.afpbox.io.temp.TempStorage;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.handlers.WriteSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AFPTempObjectExpensive writes an AFPObjectNode to temporary storage and rebuilds it from there
 * on demand, so the object does not have to be kept in memory.
 */
public final class AFPTempObjectExpensive implements Expensive<AFPObjectNode> {

	private final String mDebugName;
	private final TempStorage mTempStorage;

	public AFPTempObjectExpensive(TempStorage tempStorage, String debugName, AFPObjectNode object) throws IOException {
		mDebugName = debugName;
		mTempStorage = tempStorage;

		// The object is written once, here. Later changes to it are not reflected in what get()
		// returns. Storage is keyed by this instance.
		try (OutputStream out = mTempStorage.newOutputStream(this);
				StructuredFieldWriter writer = new StructuredFieldWriter(out)) {
			// Write the object's structured fields to the temporary storage
			AFPBoxDOMLayer.newProcessor(object, new TripletContext()).processAll(new WriteSFHandler(writer));
		}
	}

	@Override
	public String getDebugName() {
		return mDebugName;
	}

	@Override
	public AFPObjectNode get() throws IOException {
		try (InputStream in = mTempStorage.newInputStream(this)) {
			// Each call rebuilds a new tree from the stored fields. A flag value of 0 equals
			// FLAG_DO_NOT_ADD_ROOT_LAYER.
			AFPObjectNode object = new AFPObjectNode();
			AFPBoxObjectLayer.newAFPProcessor(in).processObject(new BuildDOMSFHandler(object, 0));
			return object;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// The temporary data is deleted only when this instance is finalized.
		mTempStorage.delete(this);
	}

}
