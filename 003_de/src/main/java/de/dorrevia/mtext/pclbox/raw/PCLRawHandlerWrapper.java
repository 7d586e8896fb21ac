/*
 * Fans each raw PCL, PJL and HP-GL/2 parse event out to a fixed array of handlers, calling them in
 * array order with the same arguments. The first handler that throws an IOException stops delivery
 * of that event to the rest of the array. The exception is then rethrown as a PCLHandlerException
 * whose message carries the position last passed to setDebugPosition.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.exceptions.PCLHandlerException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class PCLRawHandlerWrapper implements PCLRawHandler {

	private final PCLRawHandler[] mHandlers;
	/**
	 * Position reported in wrapped error messages. It is only as current as the last
	 * setDebugPosition call, so it has to be set before an event is dispatched to point at that
	 * event.
	 */
	private int mDebugPosition;

	public PCLRawHandlerWrapper(PCLRawHandler... handlers) {
		// The varargs array is kept as given, not copied. An empty array makes every event method
		// a no-op.
		mHandlers = handlers;
	}

	public void setDebugPosition(int debugPosition) {
		this.mDebugPosition = debugPosition;
	}

	public void pjlCommand(String command, String words,
			String commandModifier, String modifierValue,
			Map<String, String> options) throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.pjlCommand(command, words, commandModifier, modifierValue, options);
            }
		} catch (IOException e) {
			// Handlers after the failing one in the array do not receive this event.
			throw wrapHandlerException(e);
		}
	}

	public void pclCommand(String group, String value, char termination,
			byte[] bytes) throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.pclCommand(group, value, termination, bytes);
            }
		} catch (IOException e) {
			throw wrapHandlerException(e);
		}
	}

	public void pclRawText(byte[] bytes) throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.pclRawText(bytes);
            }
		} catch (IOException e) {
			throw wrapHandlerException(e);
		}
	}

	public void hpglCommand(String mnemonic, List<byte[]> parameters)
			throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.hpglCommand(mnemonic, parameters);
            }
		} catch (IOException e) {
			throw wrapHandlerException(e);
		}
	}

	public void rawBytes(byte[] bytes) throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.rawBytes(bytes);
            }
		} catch (IOException e) {
			throw wrapHandlerException(e);
		}
	}

	public void universalExitLanguage() throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.universalExitLanguage();
            }
		} catch (IOException e) {
			throw wrapHandlerException(e);
		}
	}

	public void eof() throws IOException {
		try {
			for (PCLRawHandler handler : mHandlers) {
                handler.eof();
            }
		} catch (IOException e) {
			throw wrapHandlerException(e);
		}
	}

	private PCLException wrapHandlerException(IOException e) {
		// Example: debug position 120 and a cause message "x" give "Error at position 120: x". The
		// original IOException stays attached as the cause.
		return new PCLHandlerException(String.format("Error at position %s: %s", mDebugPosition, e.getMessage()), e);
	}

}
