/*
 * Holds when a child stack is started, namely the stack event and the pass number, along with the
 * parallel and synchronous flags, and writes them as JSON fields. The fields are protected so
 * subclasses can read them directly.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.extension.api.event.StackEvent;
import de.dorrevia.moms.configuration.viewmodel.stackcascade.json.AbstractJsonSerializable;
import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;

/**
 * Stack start parameter for client-server communication
 */
public class CfgRtStartParameter extends AbstractJsonSerializable {
	static final long serialVersionUID = 1L;
	protected StackEvent stackEvent;
	protected int passNo;
	protected boolean runParallel;
	protected boolean runSynchronously;

	public CfgRtStartParameter(StackEvent stackEvent, int passNo,
									boolean runParallel, boolean runSynchronously) {
		this.stackEvent = stackEvent;
		this.passNo = passNo;
		this.runParallel = runParallel;
		this.runSynchronously = runSynchronously;
	}

	@Override
	public void writeFields(JsonWriter jsonWriter) throws IOException {
		// stackEvent must be non-null, because its toString is called here. Each JsonWriter call
		// returns the writer, so the four fields are chained.
		jsonWriter.stringField("stackEvent", stackEvent.toString())
			.numberField("passNo", passNo)
			.booleanField("runParallel", runParallel)
			.booleanField("runSynchronously", runSynchronously);
	}

	public StackEvent getStackEvent() {
		return stackEvent;
	}

	public int getPassNo() {
		return passNo;
	}

	public boolean isRunSynchronously() {
		return runSynchronously;
	}

	public boolean isRunParallel() {
		return runParallel;
	}
}
