package de.dorrevia.mtext.format.dataprovider;

import org.xml.sax.SAXException;

/**
 * Builds the data binding definition of a classic document data binding from the events of a
 * DocumentDataBindingHandler.
 */
public class DefaultDocumentDataBindingBuilder implements DocumentDataBindingHandler.Builder {

    private final ClassicDatabindingDefinition mResult = new ClassicDatabindingDefinition();

    /**
     * Returns the definition built so far; it is complete once the parse has finished.
     */
    public DataBindingDefinition getResult() {
        return mResult;
    }

    public void setTemplateName(String name) throws SAXException {
        mResult.setTemplateName(name);
    }

    /**
     * The mapping is added to the data source of the given name, which the handler always
     * announces first.
     */
    public void addMapping(String datasourceName, String mappingUrl, String mappingName, String produces) throws SAXException {
        DataBindingDefinition.DataSourceDefinition dataSource = mResult.getDataSource(datasourceName);
        if (dataSource == null) {
            throw new SAXException("Data mapping '" + mappingName + "' refers to the unknown data source '" + datasourceName + "'.");
        }
        dataSource.addMapping(new DataBindingDefinition.DataMappingDefinition(mappingName, mappingUrl, produces));
    }

    public void addDataSource(String dataSourceName, String produces, String resource) throws SAXException {
        mResult.addDataSource(new DataBindingDefinition.DataSourceDefinition(dataSourceName, produces, resource));
    }

    public void setTitle(String title) throws SAXException {
        mResult.setTitle(title);
    }

    public void setDescription(String description) throws SAXException {
        mResult.setDescription(description);
    }

    public void setIcon(String icon) {
        mResult.setIconName(icon);
    }

    public void setImage(String image) {
        mResult.setImageName(image);
    }
}
