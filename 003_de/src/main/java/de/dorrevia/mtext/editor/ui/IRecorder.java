/*
 * Base contract that both editor recorder interfaces extend. It starts and finishes a recording
 * and queries the recording, data-ready and playing states. It also replays into an Editor and
 * reads or writes data for an int version through streams.
 */
package de.dorrevia.mtext.editor.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IRecorder {
	public static final int CONTENT_SERIALIZATION = 1;
	
	void leaveMethod();

	boolean isRecording();
	
	void startRecording();
	
	boolean isDataReady();
	
	void finishRecording();
	
	boolean isPlaying();

	void replay(Editor source);
	
	void readFrom(int version, InputStream istream) throws IOException;
	
	void writeTo(int version, OutputStream ostream) throws IOException;
}
