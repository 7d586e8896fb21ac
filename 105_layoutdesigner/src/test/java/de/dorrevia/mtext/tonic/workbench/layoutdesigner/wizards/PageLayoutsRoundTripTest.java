package de.dorrevia.mtext.tonic.workbench.layoutdesigner.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.CreateCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.SerializationHelper;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelFactory;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;

import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.junit.jupiter.api.Test;

/**
 * A page layout bundle made from the wizard's template gets a region through the designer's
 * create command and a guideline attached to it, is written as LayoutBundleDesigner saves it (the
 * bundle and its guidelines file) and read back as it opens them.
 */
class PageLayoutsRoundTripTest {

	@Test
	void regionAndGuidelineSurviveSaveAndReload() throws Exception {
		String template;
		// the bundle template that LayoutsDesignerWizard copies into the new file (a JFace wizard
		// needs a display)
		try (InputStream in = LayoutsDesignerWizard.class.getResourceAsStream("/templates/empty.pageLayouts")) {
			template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		PageLayouts layouts = read(template, PageLayouts.class);
		layouts.resolveParentRef(false);
		PageLayoutModel page = new ModelFactory().createModel(layouts.getPageLayout(PageType.DEFAULT));

		// as NewRegionAction does: a 72pt region at 36pt/36pt on the page
		RegionModel region = new RegionModel();
		new CreateCommand(p -> page, () -> PageType.DEFAULT, page, region,
				new PrecisionRectangle(36000, 36000, 72000, 72000)).execute();
		// a guideline on the region's left edge, attached to it (region index 0)
		Guideline guideline = new Guideline(List.of(new AttachedId(0)), 36000, GuidelineType.VERTICAL);

		// as the page's doSave and LayoutBundleDesigner.updatePageLayout/doSave build the files
		Map<PageType, PageLayout> values = new EnumMap<>(PageType.class);
		values.put(PageType.DEFAULT, new ModelFactory().createDOM(page));
		PageLayoutsGuidelines pageGuidelines = new PageLayoutsGuidelines();
		pageGuidelines.setGuidelines(PageType.DEFAULT, new Guidelines(new ArrayList<>(List.of(guideline)), null));
		String xml = write(new PageLayouts(values));
		String guidelinesXml = write(pageGuidelines);

		PageLayouts reread = read(xml, PageLayouts.class);
		assertNull(reread.getPageLayout(PageType.FIRST), xml);
		PageLayoutModel rereadPage = new ModelFactory().createModel(reread.getPageLayout(PageType.DEFAULT));
		assertEquals(1, rereadPage.getOrderedRegions().size(), xml);
		assertEquals(new PrecisionRectangle(36000, 36000, 72000, 72000), rereadPage.getOrderedRegions().get(0).getBounds(rereadPage));
		Guideline rereadGuideline = read(guidelinesXml, PageLayoutsGuidelines.class).getGuidelines(PageType.DEFAULT).getGuidelines().get(0);
		assertEquals(36000, rereadGuideline.getPosition(), guidelinesXml);
		assertEquals(GuidelineType.VERTICAL, rereadGuideline.getType(), guidelinesXml);
		assertEquals(List.of(new AttachedId(0)), rereadGuideline.getAttachedIds(), guidelinesXml);
	}

	private static String write(Object dom) throws Exception {
		StringWriter out = new StringWriter();
		SerializationHelper.serializeDom(dom, out);
		return out.toString();
	}

	private static <T> T read(String xml, Class<T> type) throws Exception {
		return new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))), type);
	}
}
