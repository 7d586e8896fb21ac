/*
 * Builds small control jobs in memory and runs them through the handler from
 * ControlJobHandlerFactory. The cases are: one job per target, with pages and page elements
 * filtered by target id while the source job stays intact; sheet subsets; failure on an unresolved
 * page reference; inserting a back page for a sheet; finding where page groups start; and
 * millimetre/millipoint conversion.
 */
package de.dorrevia.moms.controljob.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.PageDimension;
import de.dorrevia.moms.controljob.model.PageReference;
import de.dorrevia.moms.controljob.model.Replace;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.moms.documentprocessor.operation.replace.ReplaceMetadata;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ControlJobHandlerTest
{
    /**
     * Every page argument except the id and the group name is fixed, so each test varies only what
     * it sets explicitly afterwards.
     */
    private static Page page(String id, String group)
    {
        return new Page(id, 0, Page.PRN_MODE_ONESIDED, Page.ORI_PORTRAIT, Page.STAP_NOT_SET, null, PageDimension.A4, group);
    }

    /**
     * A null targetId gives an element bound to no target; the placeholder becomes "P_" plus the
     * id, e.g. "P_T1".
     */
    private static Replace replace(String targetId)
    {
        return new Replace(targetId, new ReplaceMetadata("old", "new", ReplaceMetadata.REPLACE_INSERT), "P_" + targetId);
    }

    /**
     * Each element is cast to Replace, so this helper only works on pages whose elements are all
     * Replace instances; any other element throws ClassCastException.
     */
    private static List<String> replaceTargets(Page page)
    {
        List<String> targetIds = new ArrayList<>();
        for (ControlElement element : page.getControlElements())
        {
            targetIds.add(((Replace) element).getTargetId());
        }
        return targetIds;
    }

    @Test
    void splitsAJobPerTargetWithOnlyItsPagesAndElements() throws Exception
    {
        ControlJob job = new ControlJob();
        // The shared page carries one Replace each for T1, for T2 and for no target, so each split
        // job can show which of them it keeps.
        Page shared = page("P1", null);
        shared.getControlElements().add(replace("T1"));
        shared.getControlElements().add(replace("T2"));
        shared.getControlElements().add(replace(null));
        job.getPages().add(shared);
        job.getPages().add(page("P2", null));
        Target t1 = new Target("T1");
        t1.getControlElements().add(new Set("KW_MEDIUM", "PRINT"));
        t1.getControlElements().add(new Sheet(new PageReference("P1")));
        Target t2 = new Target("T2");
        t2.getControlElements().add(new Sheet(new PageReference("P1"), new PageReference("P2")));
        job.getTargets().add(t1);
        job.getTargets().add(t2);

        // T1's sheet refers only to P1, while T2's sheet refers to P1 and P2, which gives the page
        // counts of 1 and 2 asserted below.
        List<ControlJob> split = ControlJobHandlerFactory.getControlJobHandler(job).splitToTargetControlJobs();

        assertEquals(2, split.size());
        ControlJob job1 = split.get(0);
        assertEquals("T1", job1.getTargets().get(0).getTargetId());
        // T1 keeps both of its own elements, the Set and the Sheet.
        assertEquals(2, job1.getTargets().get(0).getControlElements().size());
        assertEquals(1, job1.getPages().size());
        // The other target's Replace is dropped, the untargeted one is kept, and their order stays
        // as on the source page.
        assertEquals(java.util.Arrays.asList("T1", null), replaceTargets(job1.getPages().get(0)));
        // The split job holds a copy of the page, so filtering it leaves all three elements on the
        // source page, as the last assertion checks.
        assertNotSame(shared, job1.getPages().get(0));

        ControlJob job2 = split.get(1);
        assertEquals(2, job2.getPages().size());
        assertEquals(java.util.Arrays.asList("T2", null), replaceTargets(job2.getPages().get(0)));
        // the source job keeps all its elements
        assertEquals(3, shared.getControlElements().size());
    }

    @Test
    void sheetSubsetsKeepTheTargetIdAndItsElements() throws Exception
    {
        ControlJob job = new ControlJob();
        job.getPages().add(page("P1", null));
        Page second = page("P2", null);
        second.getControlElements().add(replace("T1"));
        job.getPages().add(second);
        Target target = new Target("T1");
        target.getControlElements().add(new Sheet(new PageReference("P1")));
        target.getControlElements().add(new Sheet(new PageReference("P2")));
        job.getTargets().add(target);

        // P1 carries no elements, so the single T1 entry read below shows that the second subset
        // starts with P2 and keeps its target-bound Replace.
        List<ControlJob> subsets = ControlJobHandlerFactory.getControlJobHandler(job).splitToSheetSubSets(new int[] {1, 2});

        assertEquals("T1", subsets.get(1).getTargets().get(0).getTargetId());
        assertEquals(List.of("T1"), replaceTargets(subsets.get(1).getPages().get(0)));
    }

    @Test
    void splittingFailsForAnUnknownPage()
    {
        ControlJob job = new ControlJob();
        Target target = new Target("T1");
        target.getControlElements().add(new Sheet(new PageReference("MISSING")));
        job.getTargets().add(target);

        // No page with id MISSING was added to the job, so resolving the sheet's reference fails.
        assertThrows(ControlJobHandlerException.class,
                () -> ControlJobHandlerFactory.getControlJobHandler(job).splitToTargetControlJobs());
    }

    @Test
    void insertsABackPageLikeItsFrontPage() throws Exception
    {
        ControlJob job = new ControlJob();
        Page front = page("P1", "G1");
        front.setOrientation(Page.ORI_LANDSCAPE);
        front.setPaperSource("tray2");
        job.getPages().add(front);
        Target target = new Target("T1");
        target.getControlElements().add(new Sheet(new PageReference("P1")));
        job.getTargets().add(target);
        ControlJobHandler handler = ControlJobHandlerFactory.getControlJobHandler(job);
        // The target must be chosen before back pages are inserted or pages are looked up by
        // number.
        handler.setTarget("T1");

        // Expected effects: a new page with id GP_0 becomes the back of sheet 0; the front
        // switches to two-sided front page with a short-edge turn; the back copies paper source,
        // page group and turn edge, and is page 2 of the target.
        Sheet sheet = handler.insertSheetBackPage(0);

        assertEquals("GP_0", sheet.getBackPageRef().getPageId());
        assertEquals(Page.PRN_MODE_TWOSIDED_FRONTPAGE, front.getPrintMode());
        assertEquals(Page.TURN_OVER_SHORT_EDGE, front.getTurnOverEdge());
        Page back = handler.getPage(2);
        assertEquals("tray2", back.getPaperSource());
        assertEquals("G1", back.getPageGroupName());
        assertEquals(Page.TURN_OVER_SHORT_EDGE, back.getTurnOverEdge());
        assertEquals(2, handler.getTargetPageCount());

        // A second insertion for sheet 0 is expected to fail, as is one for index 1, which names
        // no sheet of this single-sheet target.
        assertThrows(ControlJobHandlerException.class, () -> handler.insertSheetBackPage(0));
        assertThrows(ControlJobHandlerException.class, () -> handler.insertSheetBackPage(1));
    }

    @Test
    void pageGroupsStartWhereTheGroupNameChanges() throws Exception
    {
        ControlJob job = new ControlJob();
        job.getPages().add(page("P1", "A"));
        job.getPages().add(page("P2", "A"));
        job.getPages().add(page("P3", "B"));
        Target target = new Target("T1");
        target.getControlElements().add(new Sheet(new PageReference("P1"), new PageReference("P2")));
        target.getControlElements().add(new Sheet(new PageReference("P3")));
        job.getTargets().add(target);

        // With groups A, A, B on pages 1 to 3, one group starts at page 1 and a new one at page 3,
        // where the name changes from A to B.
        assertEquals(List.of(1, 3), ControlJobHandlerFactory.getControlJobHandler(job).getPageGroupStartPageNos());
    }

    @Test
    void convertsBetweenMillimetresAndMillipoints()
    {
        // One millimetre is 72000/25.4 ≈ 2834.65 millipoints, so 297 mm is about 841889.76 mp and
        // converts back to 297.
        assertEquals(297, ControlJobHandler.mpToMm(ControlJobHandler.mmToMp(297)));
        assertEquals(297, ControlJobHandler.mpToMm(841889.76));
        // 1000 millipoints are about 0.35 mm, which comes back as 0.
        assertEquals(0, ControlJobHandler.mpToMm(1000));
    }
}
