/*
 * Validates the top of the node tree: the root's type and the sequence of direct children under a
 * print-file node. validatePrintFile walks the children once, updating two counters and two flags.
 * After the loop it reports summary errors from those values. Each error is logged to mContext and
 * does not stop the walk. When the injected config sets mValidateAsDocumentPart, the print-file
 * check is skipped entirely.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPRootNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

public class ValidatePrintFiles
{
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPValidationConfig
    private AFPValidationConfig mConfig;

    public ValidatePrintFiles()
    {

    }

    @AFPValidation
    public void validateRoot(@InjectAFPRootNode AFPObjectNode rootNode)
    {
        int type = rootNode.getTypeID();

        // The two accepted root types match the node types that validatePrintFile handles.
        if (type != 0 && type != 13871269)
        {
            mContext.logError(rootNode, "Wrong root node type: %s",
                AFPValidationUtils.typeAsString(type));
        }
    }

    @AFPValidation
    public void validatePrintFile(
        @WithAFPNodes(value = { 13871269, 0 },
                      parent = -1) AFPObjectNode printFile)
    {
        // When validating as a document part, none of the checks below run, so no errors are
        // logged for this node.
        if (mConfig.mValidateAsDocumentPart)
        {
            return;
        }

        int resourceGroupCount = 0;
        int documentCount = 0;
        // resourceAfterIndexOrDocument stays true once set; lastNodeWasDocIndex records that a
        // 13871271 child is still waiting for a 13871272.
        boolean resourceAfterIndexOrDocument = false;
        boolean lastNodeWasDocIndex = false;

        for (AFPNode child : printFile.getChildren())
        {
            int type = child.getTypeID();

            switch (type)
            {
                case 13871302 :
                    ++resourceGroupCount;

                    // Example: children 13871271, 13871302, 13871272 set the flag here, and the
                    // walk ends with exactly one error, the "should be before" message.
                    if (documentCount > 0 || lastNodeWasDocIndex == true)
                    {
                        /*
                         * If there is a Document present or an Index is just
                         * waiting for a Document it is assumed that following
                         * Resource would likely happen in a Document.
                         */
                        resourceAfterIndexOrDocument = true;
                    }
                    // Clearing the flag means that an index followed by a resource group does not
                    // also log "not followed by".
                    lastNodeWasDocIndex = false;
                    break;

                case 13871272 :
                    ++documentCount;
                    lastNodeWasDocIndex = false;
                    break;

                // Two 13871271 children in a row log an error at the second one, and the flag
                // stays set.
                case 13871271 :
                    if (lastNodeWasDocIndex == true)
                    {
                        mContext.logError(printFile,
                            "%s is not followed by a %s",
                            AFPValidationUtils.typeAsString(
                                13871271),
                            AFPValidationUtils.typeAsString(
                                13871272));
                    }
                    lastNodeWasDocIndex = true;
                    break;

                // This type changes nothing, so an index, then this node, then a document still
                // passes.
                case 13889262 :
                    break;

                default :
                    // Unknown types are logged but leave lastNodeWasDocIndex as it was.
                    mContext.logError(printFile,
                        "Unexpected second level node type: %s",
                        AFPValidationUtils.typeAsString(type));
                    break;
            }
        }

        // Each summary check logs at most once per print file, however many offending children
        // there were.
        if (resourceGroupCount > 1)
        {
            mContext.logError(printFile,
                "Only a single resource group is permitted at the print file level");
        }

        if (documentCount == 0)
        {
            mContext.logError(printFile, "No %s found",
                AFPValidationUtils.typeAsString(13871272));
        }

        if (resourceAfterIndexOrDocument)
        {
            mContext.logError(printFile, "%s should be before Index + Document",
                AFPValidationUtils.typeAsString(13871302));
        }

        // A 13871271 that is the last relevant child never got its document.
        if (lastNodeWasDocIndex)
        {
            mContext.logError(printFile, "%s is not followed by a %s",
                AFPValidationUtils.typeAsString(13871271),
                AFPValidationUtils.typeAsString(13871272));
        }
    }
}
