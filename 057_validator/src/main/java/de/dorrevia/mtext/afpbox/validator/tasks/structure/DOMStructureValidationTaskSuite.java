/*
 * Supplies the list of validation task classes that form this structure suite. The classes are
 * grouped by the inline comments into print file, object and resource checks.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.validator.AFPValidationTaskSuite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * validationTasks returns the task classes themselves rather than instances, so whoever consumes
 * the suite has to create and run them.
 */
public class DOMStructureValidationTaskSuite implements AFPValidationTaskSuite
{
    @Override
    public List<Class<?>> validationTasks()
    {
        // A new list is built on every call and wrapped as unmodifiable, so callers cannot add or
        // remove tasks. The entries follow the written order, and a new task class has to be added
        // here or this suite will not return it.
        return Collections.unmodifiableList(Arrays.asList(
            // Print file
           ValidatePrintFiles.class,             
           ValidateDocuments.class,         
           ValidateDocumentIndexes.class,    
           ValidateResourceEnvGroups.class, 
           ValidatePages.class,         
           ValidateNamedPageGroups.class,      
           ValidateOverlays.class,             
           ValidatePageSegments.class,         
           ValidateResourceGroups.class,      
           ValidateFormMaps.class,
           ValidateDocumentEnvGroups.class,
           ValidateMediumMaps.class,
           
           // Objects
           ValidateBarCodeObjects.class,
           ValidateGraphicsObjects.class,
           ValidateImageObjects.class,
           ValidateIMImageObjects.class,
           ValidateObjectContainers.class,
           ValidatePresentationTextObjects.class,

           // Resources
           ValidateFOCACodedFonts.class,
           ValidateFOCACodePages.class,
           ValidateFOCAFonts.class
        ));
    }
}
