package de.dorrevia.mtext.afpbox.tools.replacecolors;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.internal.io.AppendableInputStream;
import de.dorrevia.mtext.afpbox.obj.AFPBoxObjectLayer;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAParser;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAWriter;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextData;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import lombok.SneakyThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

public class AFPReplaceColorsWorker {
	private static final AFPColor DEFAULT_AFP_COLOR = AFPColor.DEVICE_DEFAULT_3;
	/**
	 * These are bit flags combined with |. The default processes PTOCA and still descends into
	 * overlays.
	 */
	public static final int FLAG_PROCESS_PTOCA = 0b00000001;
	public static final int FLAG_DO_NOT_PROCESS_OVERLAYS = 0b00000010;
	public static final int FLAGS_DEFAULT = FLAG_PROCESS_PTOCA;
	
	private final InputStream mIn;
	private final OutputStream mOut;
	private final Function<AFPGeneralColor, AFPGeneralColor> mReplaceFunction;
	private final int mFlags;
	/**
	 * This starts at 4096 and only grows, to the longest structured field seen so far. A PTOCA
	 * writer takes its chunk limit from it when the writer is created, so longer fields seen later
	 * do not change that limit.
	 */
	private int mMaxStructuredFieldLength = 4096;
	
	private StructuredFieldWriter mWriter;
	
	public AFPReplaceColorsWorker ( InputStream in, OutputStream out, Function<AFPGeneralColor, AFPGeneralColor> replaceFunction, int flags ) throws IOException {
		this.mIn = in;
		this.mOut = out;
		this.mReplaceFunction = replaceFunction;
		this.mFlags = flags;
	}
	
	@SneakyThrows
	public void run () throws IOException {
		final AFPProcessor processor = AFPBoxObjectLayer.newAFPProcessor(mIn);
		// This is assigned before processing because every handler writes through this field. The
		// try block closes it even when processing fails.
		this.mWriter = new StructuredFieldWriter(mOut);
		try (
			final StructuredFieldWriter writerToClose = this.mWriter;
		) {
			processor.processAll( new ReplaceColorsSFHandler() );
		}
	}
	
	private void updateMaxStructuredFieldLength ( StructuredFieldAccessor accessor ) throws IOException {
		this.mMaxStructuredFieldLength = Math.max(this.mMaxStructuredFieldLength, accessor.current().getLength());
	}
	
	private class ReplaceColorsSFHandler extends AbstractSFHandler {
		@Override
		public void onStructuredField ( final int typeID, final AFPProcessor processor ) throws IOException {
			updateMaxStructuredFieldLength(processor);
			if ( typeID == 0xD3A8AF ) {
				// Begin Page: handle inside to be able to handle initial color changes
				processor.processObject( new ReplaceColorsSFHandlerPageOrOverlay() );
			} else if ( typeID == 0xD3A8DF & ( ( mFlags & FLAG_DO_NOT_PROCESS_OVERLAYS ) == 0 ) ) {
				// Begin Overlay: also handle inside overlays unless the overlay flag is set
				processor.processObject( new ReplaceColorsSFHandlerPageOrOverlay() );
			} else {
				// Unaltered forward of the current structured field
				mWriter.write( processor.current() );
			}
		}
	}
	
	private class ReplaceColorsSFHandlerPageOrOverlay extends AbstractSFHandler {
		/**
		 * This is set by a PTD in the active environment group and read when text begins. A new
		 * instance per page or overlay keeps it from carrying over to the next one.
		 */
		private boolean mIsSetColorFoundInPTD = false;

		@Override
		public void onStructuredField ( final int typeID, final AFPProcessor processor ) throws IOException {
			// This is updated before dispatch, so the Begin Presentation Text length already
			// counts when SFHandlerPTOCA reads the maximum.
			updateMaxStructuredFieldLength(processor);
			if ( typeID == 0xD3A8C9 ) {
				// Begin Active Environment Group: may contain a PTD whose text colors need to be replaced
				processor.processObject( new ActiveEnvGroupSFHandler() );
			} else if ( typeID == 0xD3A89B & ( ( mFlags & FLAG_PROCESS_PTOCA ) != 0 ) ) {
				// Begin Presentation Text found, check if its text color(s) need to be replaced
				processor.processObject( new SFHandlerPTOCA() );
			} else {
				// Unaltered forward of the current structured field
				mWriter.write( processor.current() );
			}
		}
		
		private class ActiveEnvGroupSFHandler extends AbstractSFHandler {
			@Override
			public void onStructuredField ( final int typeID, final AFPProcessor processor ) throws IOException {
				updateMaxStructuredFieldLength(processor);
				if ( typeID == 0xD3B19B & ( ( mFlags & FLAG_PROCESS_PTOCA ) != 0 ) ) {
					// PTD record found, check if its text color(s) need to be replaced
					handlePresentationTextDataDescriptorFormat2(processor);
				} else {
					// Unaltered forward of the current structured field
					mWriter.write( processor.current() );
				}
			}
			
			private void handlePresentationTextDataDescriptorFormat2 ( final AFPProcessor processor ) throws IOException {
				// Parse and read the PTD SF
				final PresentationTextDataDescriptorFormat2 descriptor = new PresentationTextDataDescriptorFormat2(processor);
				
				// Create input stream
				final ByteArrayInputStream bais = new ByteArrayInputStream(descriptor.mPTOCAData);

				// Create PTOCA processor and writer to process PTOCA data
				final StructuredField[] ptxStructuredField = { null };
				// The writer hands its output to this one-slot array because a lambda can only
				// capture an effectively final holder. If nothing is emitted, the descriptor keeps
				// its original PTOCA data.
				final PTOCAWriter ptocaWriter = new PTOCAWriter( (e) -> ptxStructuredField[0] = e );
				final ReplaceColorsPTOCAHandler replaceColorsPTOCAHandler = new ReplaceColorsPTOCAHandler( ptocaWriter.mHandler, mReplaceFunction );
				final PTOCAParser ptocaParser = new PTOCAParser(bais, replaceColorsPTOCAHandler);

				// Process given PTOCA data
				ptocaParser.parseAvailable();
				// The data must be fully consumed before close flushes the rewritten record into
				// the array.
				ptocaParser.checkEOF();
				ptocaWriter.close();

				// Mark if a set color record was found in the PTD object
				mIsSetColorFoundInPTD = replaceColorsPTOCAHandler.mIsSetColorFound;

				if ( ptxStructuredField[0] != null ) 
					descriptor.mPTOCAData = ptxStructuredField[0].getData();

				// Write the descriptor record
				mWriter.write(descriptor.toRawStructuredField( processor.getTripletContext() ));
			}
		}
		
		private class SFHandlerPTOCA extends AbstractSFHandler {
			private final PTOCAWriter mPTOCAWriter;
			private final ReplaceColorsPTOCAHandler mReplaceColorsPTOCAHandler;
			private final AppendableInputStream mAppendableInputStream;
			private final PTOCAParser mPTOCAParser;
			
			public SFHandlerPTOCA () {
				this.mPTOCAWriter = new PTOCAWriter(mWriter);
				// Chunks are kept 8 below the maximum; with the default 4096, a chunk holds at
				// most 4088 bytes.
				this.mPTOCAWriter.setMaxChunkLength(mMaxStructuredFieldLength - 8);
				this.mReplaceColorsPTOCAHandler = new ReplaceColorsPTOCAHandler(this.mPTOCAWriter.mHandler, mReplaceFunction );
				this.mAppendableInputStream = new AppendableInputStream();
				this.mPTOCAParser = new PTOCAParser( mAppendableInputStream, this.mReplaceColorsPTOCAHandler );
			}
			
			@Override
			public void onStructuredField ( final int typeID, final AFPProcessor processor ) throws IOException {
				updateMaxStructuredFieldLength(processor);
				if ( typeID == 0xD3A89B ) {
					// Begin Presentation Text found, write all current segments and handle initial color if needed
					mWriter.writeAll( processor.getSegmentedDataAsList() );
					handleInitialColor();
				} else if ( typeID == 0xD3EE9B ) {
					// Process and copy PTX records
					handlePresentationTextData(processor);
				} else if ( typeID == 0xD3A99B ) {
					// End of presentation text found, finalize writer and parser and output the end SF
					mPTOCAParser.checkEOF();
					mPTOCAWriter.close(); // Append last SF
					mWriter.write( processor.current() );
				} else {
					// Unaltered forward of the current structured field
					// Just in case other structured fields are interlaced between two PTX records
					mWriter.write( processor.current() );
				}
			}
			
			/**
			 * This emits a Set Text Color for the device default only when the PTD set no color
			 * and the replace function maps the default. A null result means the default is kept.
			 */
			private void handleInitialColor () throws IOException {
				if ( ReplaceColorsSFHandlerPageOrOverlay.this.mIsSetColorFoundInPTD )
					return; // A color is already set in the PTD
				
				// Check if the default color is replaced by another color
				final AFPGeneralColor replacedDefaultColor = mReplaceFunction.apply( DEFAULT_AFP_COLOR );
				if ( replacedDefaultColor == null )
					return; // Default color not replaced
				
				// Write a default set color record with the newly mapped default color
				this.mReplaceColorsPTOCAHandler.setTextColor( DEFAULT_AFP_COLOR, null );
			}
			
			private void handlePresentationTextData ( final AFPProcessor processor ) throws IOException {
				// Parse and read the PTX SF
				final PresentationTextData presentationTextData = new PresentationTextData(processor);

				// Append the PTOCA data and process it
				this.mAppendableInputStream.append( presentationTextData.mPTOCAData );
				// The parser and its stream persist across PTX records, so the end-of-data check
				// waits for End Presentation Text.
				this.mPTOCAParser.parseAvailable();

				// Finish the structured field written for this PTX record
				this.mPTOCAWriter.endStructuredField();
			}
			
		}
	}
}
