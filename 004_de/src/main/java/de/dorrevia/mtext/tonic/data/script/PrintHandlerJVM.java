/*
 * Writes each script message to standard output and to Debug.message with the argument 4, then
 * returns the same message.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.debug.Debug;

@Service(platform=Service.Platform.JVM)
public class PrintHandlerJVM implements PrintHandler {
	@Override
	public String print(String message) {
		System.out.println(message);
		Debug.message(message, 4);
		return message;
	}
}
