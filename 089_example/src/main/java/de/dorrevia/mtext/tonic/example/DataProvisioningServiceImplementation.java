/*
 * Builds an XML data source for a customer from the values map, which supplies the ID, a
 * repository path and a file extension. A scheme prefix on the path picks the source. A "file"
 * scheme or no scheme reads from the file system, or from the classpath if no such file exists. An
 * "mtx" scheme loads through the context's resource provider. Any other case, or any failed read,
 * ends in a DataProvisioningException.
 */
package de.dorrevia.mtext.tonic.example;

import de.dorrevia.mtext.api.ResourceNotFoundException;
import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningContext;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataProvisioningServiceImplementation implements DataProvisioningService{

    public DataSource execute(DataProvisioningContext dataProvisioningContext, String name, String project,
            Map<String, String> values) throws DataProvisioningException {
        String KundenId 			= values.get("ID");
        String PfadInRepository 	= values.get("PfadInRepository");
        String DatenquelleExtension = values.get("DatenquelleExtension");
        
        // If the ID or the path is missing, no lookup is tried and the exception below is thrown.
        if (KundenId != null && PfadInRepository != null) {
        	//determine path to resource
        	String regex = "^(.*)?:\\/{1,2}(.*)";
        	String destinationType = "";
        	Pattern pat = Pattern.compile(regex);
        	Matcher matcher = pat.matcher(PfadInRepository);
        	if(matcher.find()) {
        		destinationType = matcher.group(1);
        		PfadInRepository = matcher.group(2);
        	}
        	// With path "data/", ID "42" and extension ".xml", this names "data/42.xml".
        	File F = new File(PfadInRepository+KundenId+DatenquelleExtension);
        	if (destinationType.equals("file") || destinationType.equals("")) {
        		if(F.isFile())
        			try {
        				FileInputStream fis = new FileInputStream(F);
        				return new XMLDataSource(fis);
        			} catch (FileNotFoundException e) {
        				e.printStackTrace();
        			}
        		else {
            		//Checking resource in classpath
                	InputStream input = getClass().getResourceAsStream(PfadInRepository+KundenId+DatenquelleExtension);
                	if (input != null) {
                		return new XMLDataSource(input);
                	}
        		}
        	}
        	if (destinationType.equals("mtx")) {
        		ResourceProvider rs = dataProvisioningContext.getResourceProvider();
        		try {
        			InputStream inputStream = rs.loadResource(PfadInRepository+KundenId+DatenquelleExtension).getStream();
        			return new XMLDataSource(inputStream);
					} catch (ResourceNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
        		
        	}
        }
        throw new DataProvisioningException("File: " + PfadInRepository+KundenId+DatenquelleExtension+" could not be found."); 
    }

    /**
     * Only the data source named "Datenquelle_aus_ID" is handled here.
     */
    public boolean supports(DataProvisioningContext dataProvisioningContext, String name, String project) {
        return "Datenquelle_aus_ID".equals(name);
    }
}
