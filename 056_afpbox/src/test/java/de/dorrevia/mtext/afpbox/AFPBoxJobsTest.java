/*
 * Builds a two-page AFP document in memory with makeAFP and runs each job on new streams over its
 * bytes: DOM building and search, splitting into one output per page, concatenation with an empty
 * input, and painting a single page at 72 dpi. Each test parses its own fresh copy of the bytes,
 * so the tests share no state. Results are checked in one of two ways: the output is parsed back
 * into a DOM and its Begin Page nodes are counted, or the painted pixels are scanned.
 */
package de.dorrevia.mtext.afpbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.io.out.SequenceFilenameFactory;
import de.dorrevia.mtext.afpbox.io.temp.MemoryTempStorage;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.ptoca.PTOCAWriter;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginActiveEnvGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPresentationTextObject;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.tools.concatenate.AFPConcatenateWorker;
import de.dorrevia.mtext.afpbox.tools.paintpages.AFPPaintPagesHandler;
import de.dorrevia.mtext.afpbox.tools.paintpages.AFPPaintPagesWorker;
import de.dorrevia.mtext.afpbox.tools.split.AFPSplitDecisionMaker;
import de.dorrevia.mtext.afpbox.tools.split.AFPSplitWorker;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * One test per AFP job: DOM, tools (split, concatenate) and painting, on a document that the
 * test writes from structured fields: two Letter pages (1440 units per inch), each with a
 * presentation text object that draws one inline rule of 2 x 1/4 inch, 1 inch right and 1 inch
 * down.
 */
class AFPBoxJobsTest {

	/**
	 * These are the type IDs passed to findDeepAll. A middle byte of 0xA8 marks a Begin field, so
	 * 0xD3A9AF below is the matching End Page.
	 */
	private static final int BEGIN_PAGE = 0xD3A8AF;
	private static final int BEGIN_PRESENTATION_TEXT = 0xD3A89B;

	/**
	 * Writes the fields in the nesting order the parsers need: each begin field, then its content,
	 * then its end field. One TripletContext is shared by all the conversions to raw fields.
	 */
	private static byte[] makeAFP() throws IOException {
		TripletContext context = new TripletContext();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The try closes the writer before toByteArray is read, so anything the writer still holds
		// has reached out by then.
		try (StructuredFieldWriter writer = new StructuredFieldWriter(out)) {
			writer.write(new BeginDocument("DOC00001").toRawStructuredField(context));
			for (int page = 1; page <= 2; page++) {
				writer.write(new BeginPage("PAGE000" + page).toRawStructuredField(context));
				writer.write(new BeginActiveEnvGroup("AEG0000" + page).toRawStructuredField(context));
				PageDescriptor pageDescriptor = new PageDescriptor();
				// A ten-inch base with 14400 units gives 1440 units per inch. The extents 12240
				// and 15840 are then 8.5 and 11 inches, the Letter size that painting turns into
				// 612 x 792 pixels.
				pageDescriptor.mUnitBaseX = UnitBase.TEN_INCHES;
				pageDescriptor.mUnitBaseY = UnitBase.TEN_INCHES;
				pageDescriptor.mUnitsPerUnitBaseX = 14400;
				pageDescriptor.mUnitsPerUnitBaseY = 14400;
				pageDescriptor.mSizeX = 12240;
				pageDescriptor.mSizeY = 15840;
				writer.write(pageDescriptor.toRawStructuredField(context));
				// The text descriptor uses the same resolution and extent as the page, so text
				// positions are in page units.
				PresentationTextDataDescriptorFormat2 textDescriptor = new PresentationTextDataDescriptorFormat2();
				textDescriptor.mUnitsPerUnitBaseX = 14400;
				textDescriptor.mUnitsPerUnitBaseY = 14400;
				textDescriptor.mExtentX = 12240;
				textDescriptor.mExtentY = 15840;
				writer.write(textDescriptor.toRawStructuredField(context));
				// Ends the active environment group. These bare end fields carry no name.
				writer.write(new StructuredField(0xD3A9C9));
				writer.write(new BeginPresentationTextObject("PTX0000" + page).toRawStructuredField(context));
				// The PTOCA writer is closed before the End Presentation Text field is written, so
				// any output it makes on close stays inside the text object.
				try (PTOCAWriter ptoca = new PTOCAWriter(writer)) {
					// Moves to 1440, 1440, which is one inch right and one inch down. It then
					// draws a rule along the inline axis that is 2880 units (2 inches) long and
					// 360 units (1/4 inch) thick.
					ptoca.mHandler.absoluteMoveInline(1440);
					ptoca.mHandler.absoluteMoveBaseline(1440);
					ptoca.mHandler.drawIAxisRule(2880, 360.0);
				}
				writer.write(new StructuredField(0xD3A99B));
				writer.write(new StructuredField(0xD3A9AF));
			}
			writer.write(new StructuredField(0xD3A9A8));
		}
		return out.toByteArray();
	}

	@Test
	void buildsDOMAndWalksIt() throws IOException {
		// The returned root sits above Begin Document, so its first child is the document node.
		AFPObjectNode root = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(makeAFP()));

		List<Integer> typeIDs = new ArrayList<>();
		// The visitor records the type ID of each node it visits and returns true for every node.
		AFPBoxDOMSearch.depthFirstSearch(root, node -> {
			typeIDs.add(node.getTypeID());
			return true;
		});

		AFPObjectNode document = (AFPObjectNode) root.getChildren().get(0);
		assertEquals("DOC00001", document.getName());
		// The pages come back in document order, so index 1 is the second page.
		List<AFPNode> pages = AFPBoxDOMSearch.findDeepAll(root, BEGIN_PAGE);
		assertEquals(2, pages.size());
		assertEquals("PAGE0002", ((AFPObjectNode) pages.get(1)).getName());
		assertEquals(2, AFPBoxDOMSearch.findDeepAll(root, BEGIN_PRESENTATION_TEXT).size());
		// Each page holds its environment group and text object; the walk visits the text data.
		assertEquals(2, typeIDs.stream().filter(id -> id == 0xD3EE9B).count());
	}

	@Test
	void splitsIntoOneFilePerPage() throws IOException {
		Map<String, ByteArrayOutputStream> outputs = new LinkedHashMap<>();
		// Each name the split asks for gets a new buffer. The LinkedHashMap keeps the buffers in
		// creation order, so the loop below reads the first part before the second.
		AFPSplitWorker worker = new AFPSplitWorker(new ByteArrayInputStream(makeAFP()),
				name -> {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					outputs.put(name, output);
					return output;
				},
				new AFPSplitDecisionMaker.ConstantNumPages(1, new SequenceFilenameFactory<>("part%d.afp")),
				null, new MemoryTempStorage());
		worker.run();

		// ConstantNumPages with 1 cuts after every page, so the two-page input gives two outputs.
		assertEquals(2, outputs.size());
		int pageNumber = 1;
		for (ByteArrayOutputStream output : outputs.values()) {
			AFPObjectNode root = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(output.toByteArray()));
			List<AFPNode> pages = AFPBoxDOMSearch.findDeepAll(root, BEGIN_PAGE);
			assertEquals(1, pages.size());
			// The post-increment expects PAGE0001 in the first output and PAGE0002 in the second.
			assertEquals("PAGE000" + pageNumber++, ((AFPObjectNode) pages.get(0)).getName());
		}
	}

	@Test
	void concatenatesTheInputsBeforeAnInputWithoutDocument() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The second input has no bytes at all, yet the result must still hold both pages of the
		// first input.
		new AFPConcatenateWorker(List.of(new ByteArrayInputStream(makeAFP()), new ByteArrayInputStream(new byte[0])),
				out, null, new MemoryTempStorage()).run();

		AFPObjectNode root = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, AFPBoxDOMSearch.findDeepAll(root, BEGIN_PAGE).size());
	}

	@Test
	void paintsThePageRule() throws IOException {
		List<BufferedImage> images = new ArrayList<>();
		AFPPaintPagesWorker worker = new AFPPaintPagesWorker(new ByteArrayInputStream(makeAFP()),
				new AFPPaintContext(72.0), new AFPPaintPagesHandler() {
					// The page group callbacks stay empty because makeAFP writes no named page
					// groups.
					@Override
					public void beginNamedPageGroup(String groupName) {
					}

					@Override
					public void endNamedPageGroup() {
					}

					@Override
					public void page(String pageName, BufferedImage pageImage, int pageNumber) {
						images.add(pageImage);
					}
				});
		// Only page 2 is painted, so the handler receives exactly one image.
		worker.setDesiredPages(List.of(2));
		worker.run();

		assertEquals(1, images.size());
		BufferedImage image = images.get(0);
		// 8.5 inches x 72 = 612 pixels wide and 11 inches x 72 = 792 pixels high.
		assertEquals(612, image.getWidth());
		assertEquals(792, image.getHeight());
		// At 72 dpi the rule covers x 72..215 and y 72..89; everything else stays white.
		int dark = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Masking off alpha leaves only the RGB value to decide whether a pixel is white.
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
					dark++;
					// The bounds reach one pixel past the rule on each side, which allows for edge
					// pixels that rounding or antialiasing touch.
					assertTrue(x >= 71 && x <= 216 && y >= 71 && y <= 90, "painted at " + x + "," + y);
				}
			}
		}
		// 144 x 18 = 2592 is the full area of the 2 x 1/4 inch rule at 72 dpi, so a rule that is
		// only partly drawn fails.
		assertTrue(dark >= 144 * 18, "dark pixels: " + dark);
	}
}
