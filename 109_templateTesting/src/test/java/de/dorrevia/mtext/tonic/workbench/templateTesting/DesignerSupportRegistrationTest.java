package de.dorrevia.mtext.tonic.workbench.templateTesting;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.dorrevia.mtext.tonic.servlet.resource.DesignerContext;

import org.junit.jupiter.api.Test;

/**
 * The web back end finds the workbench's designer support through the bundle's registered
 * service (META-INF/services), so the embedded editor reads the workbench's resources.
 */
class DesignerSupportRegistrationTest
{
    @Test
    void webBackEndFindsTheWorkbenchDesignerSupport()
    {
        assertInstanceOf(TestInEndUserEditorSupport.class, DesignerContext.getDesignerSupport(null));
    }
}
