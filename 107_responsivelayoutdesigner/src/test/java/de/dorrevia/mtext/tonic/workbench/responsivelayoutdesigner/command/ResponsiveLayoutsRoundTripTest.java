/*
 * Round-trips a responsive layouts bundle. It builds one default mobile-portrait layout, writes it
 * and reads it back as a newly created file would be, and turns it into a model. It then adds a
 * column through AddColumnCommand, writes the model back through createDOM and reads it again. The
 * assertions compare the reread column count with the count taken before the command, and check
 * the new column's value.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.core.editor.SerializationHelper;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutDesignerModelFactory;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutModel;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.model.ResponsiveLayoutProperties;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

import org.junit.jupiter.api.Test;

/**
 * The wizard's new responsive layouts (one default mobile portrait layout) get a column
 * through AddColumnCommand, are written as ResponsiveLayoutDesigner saves them and read back as it
 * opens them.
 */
class ResponsiveLayoutsRoundTripTest {

	/**
	 * The factory needs a model listener; this test needs no change notices, so both callbacks are
	 * empty.
	 */
	private final ResponsiveLayoutDesignerModelFactory mFactory = new ResponsiveLayoutDesignerModelFactory(new ModelListener() {
		public void structureChanged(BasicModel model) {
		}

		public void propertiesChanged(BasicModel model, boolean visualChange) {
		}
	});

	@Test
	void columnAddedByCommandSurvivesSaveAndReload() throws Exception {
		ResponsiveLayouts created = ResponsiveLayouts.builder()
				.addLayout(ResponsiveLayout.getDefaultInstance(ResponsiveLayoutType.MOBILE_PORTRAIT.getValue())).build();
		// Reading the written bundle first makes the model start from the file as opened, not from
		// the builder's objects.
		ResponsiveLayouts opened = read(write(created));
		ResponsiveLayoutModel page = mFactory.createModel(opened.getLayouts().get(0));
		// Read before the command. After reload the expected count is this size plus one, and the
		// new column is the one at index columns.size().
		List<GridColumn> columns = page.get(ResponsiveLayoutProperties.GRID_COLUMNS);

		new AddColumnCommand(page, () -> page).execute();

		// as the page's doSave and ResponsiveLayoutDesigner.updateResponsiveLayouts build the file
		String xml = write(ResponsiveLayouts.builder().addLayout(mFactory.createDOM(page)).build());
		ResponsiveLayoutModel reread = mFactory.createModel(read(xml).getLayouts().get(0));
		List<GridColumn> rereadColumns = reread.get(ResponsiveLayoutProperties.GRID_COLUMNS);
		assertEquals(columns.size() + 1, rereadColumns.size(), xml);
		// The added column sits last, with value 1.0. For example, with two columns before the
		// command, the reread list has three, and index 2 holds the new one.
		assertEquals(1.0, rereadColumns.get(columns.size()).getResponsiveValue().getValue(), xml);
	}

	private static String write(ResponsiveLayouts layouts) throws Exception {
		StringWriter out = new StringWriter();
		SerializationHelper.serializeDom(layouts, out);
		return out.toString();
	}

	private static ResponsiveLayouts read(String xml) throws Exception {
		return new Reader().read(new XMLStreamReaderInput(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml))),
				ResponsiveLayouts.class);
	}
}
