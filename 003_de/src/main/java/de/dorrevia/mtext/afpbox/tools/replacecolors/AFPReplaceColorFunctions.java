/*
 * Maps a color to its replacement using a validated replace-colors control file: apply checks the
 * replace entries in order and returns the output of the first entry whose input matches within
 * that entry's tolerance, or null if none does. Matching tries equality first, then the AWT RGB
 * channels.
 */
package de.dorrevia.mtext.afpbox.tools.replacecolors;

import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;

import java.util.Objects;
import java.util.function.Function;

public class AFPReplaceColorFunctions {
	private AFPReplaceColorFunctions() {
	}
	
	public static final class ControlFile implements Function<AFPGeneralColor, AFPGeneralColor> {
		public final XMLReplaceColorsControlFile mControlFile;
		
		public ControlFile ( XMLReplaceColorsControlFile controlFile ) throws AFPException {
			this.mControlFile = controlFile;
			// Validation runs at construction, so an invalid file fails here rather than during
			// apply.
			controlFile.validate();
		}
		
		@Override
		public AFPGeneralColor apply ( AFPGeneralColor src ) {
			for ( XMLReplaceColorsControlFile.Replace replace : mControlFile.mReplaces ) {
				if ( isColorInTolerance(replace.mInput, src, replace.mTolerance) ) {
					return replace.mOutput;
				}
			}
			return null;
		}
		
		private static boolean isColorInTolerance ( AFPGeneralColor expected, AFPGeneralColor actual, int tolerance ) {
			// Colors equal, we are finished
			if ( Objects.equals(expected, actual) )
				return true;
			
			// Try RGB based comparison
			try {
				final int expectedRGB = expected.toAWTColor( DefaultAFPColorManager.INSTANCE ).getRGB();
				// A failed conversion throws AFPException, which is caught below and counted as a
				// mismatch.
				final int actualRGB = actual.toAWTColor( DefaultAFPColorManager.INSTANCE ).getRGB();

				// Compare RGB values
				for ( int i = 0; 3 > i; i++ ) {
					// Shifts of 0, 8 and 16 pick blue, green and red, and alpha is ignored. With
					// tolerance 5, channels 200 and 204 match, but 200 and 206 do not.
					final int expectedComponent = expectedRGB >> 8 * i & 0xff;
					final int actualComponent = actualRGB >> 8 * i & 0xff;
					if ( Math.abs(actualComponent - expectedComponent) > tolerance )
						return false;
				}
				
				return true;
			} catch ( AFPException e ) {
				// Colors incompatible for some reason, so they are not equal
				return false;
			}
		}
	}
}
