/*
 * Builds small OMS input descriptors, runs each through ControlJobBuilder and checks the control
 * job that comes out: how many pages it has, how pages pair onto sheets, the target and copy page
 * ids, and where Replace elements land. Two helpers make the pages and pull the sheets out of a
 * target. Each test builds its own input, so no state is shared between tests.
 */
package de.dorrevia.mtext.tonic.server.oms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.DuplexMode;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.oms.ReplaceScope;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The OMS hand-off: an OMS input descriptor becomes a control job with its pages, targets and
 * sheets.
 */
class ControlJobBuilderTest
{
	/**
	 * Every page gets the same fixed width and height; only the duplex mode varies, because the
	 * sheet pairing checks depend on it.
	 */
	private static Page page(DuplexMode mode)
	{
		return Page.builder().setDuplexMode(mode).setPageWidth(595000).setPageHeight(842000).build();
	}

	/**
	 * Keeps only a target's Sheet elements, in their order, and drops Set and other control
	 * elements, so the indices in the tests count sheets alone.
	 */
	private static List<Sheet> sheets(Target target)
	{
		List<Sheet> result = new ArrayList<>();
		for (ControlElement element : target.getControlElements())
			if (element instanceof Sheet)
				result.add((Sheet) element);
		return result;
	}

	@Test
	void duplexPagesShareSheetsAndCopiesGetDuplicatePages()
	{
		Document document = Document.builder().setId("d1")
				.addPage(page(DuplexMode.DUPLEX_LONG_EDGE)).addPage(page(DuplexMode.DUPLEX_LONG_EDGE))
				.addPage(page(DuplexMode.DUPLEX_LONG_EDGE)).build();
		// The input Target of the oms package is written out in full because the imported Target
		// is the control job model class that the result holds.
		de.dorrevia.mtext.tonic.oms.Target target = de.dorrevia.mtext.tonic.oms.Target.builder()
				.setMedium("PRINT").setInstanceId("i1").setCopies(1)
				.addDocumentReference(DocumentReference.builder().setId("d1").build()).build();
		OMSInputDescriptor input = OMSInputDescriptor.builder().addDocument(document).addTarget(target).build();

		ControlJob job = new ControlJobBuilder().build(input);

		assertEquals(1, job.getTargets().size());
		Target jobTarget = job.getTargets().get(0);
		// The test expects the job target id to be the medium followed by _0.
		assertEquals("PRINT_0", jobTarget.getTargetId());
		assertTrue(jobTarget.getControlElements().stream()
				.anyMatch(e -> e instanceof Set && "KW_MEDIUM".equals(((Set) e).getParameter())));

		// 3 pages and their copy; each part takes two sheets, front and back
		assertEquals(6, job.getPages().size());
		// Index 3 is the first page after the three source pages, so the copy's page id carries
		// copy number 1, the target id and source page id 1.
		assertEquals("Dup_No_1_TargetId_PRINT_0_SrcPageId_1", job.getPages().get(3).getPageId());
		List<Sheet> sheets = sheets(jobTarget);
		assertEquals(4, sheets.size());
		assertEquals("1", sheets.get(0).getFrontPageRef().getPageId());
		assertEquals("2", sheets.get(0).getBackPageRef().getPageId());
		assertEquals("3", sheets.get(1).getFrontPageRef().getPageId());
		// The odd third page leaves the back of the second sheet empty, and the copy starts on a
		// new sheet, so there are 2 + 2 sheets.
		assertNull(sheets.get(1).getBackPageRef());
		assertEquals("Dup_No_1_TargetId_PRINT_0_SrcPageId_1", sheets.get(2).getFrontPageRef().getPageId());
	}

	@Test
	void simplexPagesTakeOneSheetEach()
	{
		Document document = Document.builder().setId("d1")
				.addPage(page(DuplexMode.SIMPLEX)).addPage(page(DuplexMode.SIMPLEX)).build();
		de.dorrevia.mtext.tonic.oms.Target target = de.dorrevia.mtext.tonic.oms.Target.builder()
				.setMedium("ARCHIVE").setInstanceId("i1")
				.addDocumentReference(DocumentReference.builder().setId("d1").build()).build();

		ControlJob job = new ControlJobBuilder().build(
				OMSInputDescriptor.builder().addDocument(document).addTarget(target).build());

		assertEquals(2, job.getPages().size());
		// The test expects print mode 0 for simplex pages.
		assertEquals(0, job.getPages().get(0).getPrintMode());
		List<Sheet> sheets = sheets(job.getTargets().get(0));
		assertEquals(2, sheets.size());
		assertEquals("1", sheets.get(0).getFrontPageRef().getPageId());
		assertNull(sheets.get(0).getBackPageRef());
	}

	@Test
	void repeatedTargetGivesItsCopiesNoReplacementsForTheOriginal()
	{
		Document document = Document.builder().setId("d1").addPage(page(DuplexMode.SIMPLEX)).build();
		// The builder is kept open so that the loop can add the targets before build.
		OMSInputDescriptor.Builder input = OMSInputDescriptor.builder().addDocument(document);
		// the same target twice, each with a replacement for the original only
		for (int i = 0; i < 2; i++)
			input.addTarget(de.dorrevia.mtext.tonic.oms.Target.builder()
					.setMedium("PRINT").setInstanceId("i1").setCopies(1)
					.addReplacement(new Replace("Original", "Copy", null, ReplaceScope.ORIGINAL, false))
					.addDocumentReference(DocumentReference.builder().setId("d1").build()).build());

		ControlJob job = new ControlJobBuilder().build(input.build());

		// Two identical target entries are expected to give only two pages, the original and one
		// copy, and the copy's id names target PRINT_0.
		assertEquals(2, job.getPages().size());
		assertEquals("Dup_No_1_TargetId_PRINT_0_SrcPageId_1", job.getPages().get(1).getPageId());
		assertTrue(job.getPages().get(0).getControlElements().stream()
				.anyMatch(e -> e instanceof de.dorrevia.moms.controljob.model.Replace));
		// With the ORIGINAL scope, the replacement stays off the copy page.
		assertTrue(job.getPages().get(1).getControlElements().stream()
				.noneMatch(e -> e instanceof de.dorrevia.moms.controljob.model.Replace));
	}

	@Test
	void aPagePlacedAgainAsInternalCopyGetsItsReplacementOnce()
	{
		Document document = Document.builder().setId("d1").addPage(page(DuplexMode.SIMPLEX)).build();
		de.dorrevia.mtext.tonic.oms.Target target = de.dorrevia.mtext.tonic.oms.Target.builder()
				.setMedium("PRINT").setInstanceId("i1")
				.addReplacement(new Replace("a", "ab", null, ReplaceScope.ALL, false))
				.addDocumentReference(DocumentReference.builder().setId("d1").setInternalCopies(2).build()).build();

		ControlJob job = new ControlJobBuilder().build(
				OMSInputDescriptor.builder().addDocument(document).addTarget(target).build());

		// With two internal copies, the page is placed twice, yet it must hold exactly one Replace
		// element, not one for each placement.
		assertEquals(1, job.getPages().get(0).getControlElements().stream()
				.filter(e -> e instanceof de.dorrevia.moms.controljob.model.Replace).count());
	}
}
