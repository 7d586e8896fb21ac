/*
 * Runs script expressions through ExpressionUtil while the ContextRegistry holds a user and a
 * resource loader, which are pushed before and popped after each test. The loader answers from the
 * in-memory SCRIPTS map, so an auto-load script path resolves to script text without any file
 * access. The tests cover three cases: calling a function defined in an auto-loaded script,
 * reading a fixed current date supplied through SystemScriptableFixedDateContext, and a script
 * error reaching the caller as ExpressionExecutorException.
 */
package de.dorrevia.mtext.tonic.data.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptableFixedDateContext;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Expressions run through ExpressionUtil on the Rhino executor; auto-loaded scripts come in through
 * the ScriptScopeManager from the registered resource loader.
 */
class ExpressionExecutorRhinoTest {

    /**
     * The map is keyed by DocumentName.getName(), so the auto-load path in the first test must
     * reduce to "lib.js" for twice to be found.
     */
    private static final Map<String, String> SCRIPTS = Map.of("lib.js", "function twice(x) { return 2 * x; }");

    /** Serves SCRIPTS by document name; every other resource is not found. */
    private static final ResourceLoaderContext LOADER = new ResourceLoaderContext() {
        @Override
        public Resource loadResource(FolderName base, DocumentName resourceName) throws ResourceLoaderException {
            String script = SCRIPTS.get(resourceName.getName());
            // An unknown name becomes a ResourceLoaderException with a FileNotFoundException as
            // its cause, rather than a null resource.
            if (script == null) {
                throw new ResourceLoaderException("not found", new java.io.FileNotFoundException(resourceName.toString()), resourceName);
            }
            return new Resource(resourceName, script);
        }

        @Override
        public DocumentName[] findTranslationResources(DocumentName resourceName) {
            return new DocumentName[0];
        }

        @Override
        public DocumentName[] listResources(FolderName base, DocumentName resourceName) {
            return new DocumentName[0];
        }

        @Override
        public de.dorrevia.mtext.tonic.resource.loader.ResourceLoader getResourceLoader() {
            return null;
        }
    };

    @BeforeEach
    void pushContexts() {
        ContextRegistry.getInstance().push(UserInformation.class, new DummyUserInformation());
        ContextRegistry.getInstance().push(ResourceLoaderContext.class, LOADER);
    }

    @AfterEach
    void popContexts() {
        // The pops run in the reverse order of the pushes in pushContexts, so each push is matched
        // by exactly one pop before the next test.
        ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
        ContextRegistry.getInstance().pop(UserInformation.class);
    }

    @Test
    void expressionCallsFunctionOfAutoLoadedScript() throws Exception {
        ExpressionContext context = new ExpressionContext();
        // Registering the script puts twice into scope before evaluation; 2 * 20 + 2 gives 42,
        // which is compared as a Double because the expression asks for Double.class.
        context.addAutoLoadScript("\\library\\Project\\lib.js", true);

        assertEquals(42.0, ExpressionUtil.execute(new Expression<>("twice(20) + 2", Double.class), context));
    }

    @Test
    void fixedDateIsTheDateOfNow() throws Exception {
        // 86,400,000 ms is one day after the epoch. The context is pushed inside the test and
        // popped in finally, so a failing assertion cannot leave the fixed date behind for other
        // tests.
        ContextRegistry.getInstance().push(SystemScriptableFixedDateContext.class, new SystemScriptableFixedDateContext(new Date(86_400_000L)));
        try {
            ExpressionContext context = new ExpressionContext();
            SystemScriptable.addSystemScriptable(context, null);

            assertEquals(86_400_000.0, ExpressionUtil.execute(new Expression<>("new Date().getTime()", Double.class), context));
            // Only the argument-less constructor is pinned to the fixed date; a Date built from an
            // explicit 5 ms keeps that value.
            assertEquals(5.0, ExpressionUtil.execute(new Expression<>("new Date(5).getTime()", Double.class), context));
        } finally {
            ContextRegistry.getInstance().pop(SystemScriptableFixedDateContext.class);
        }
    }

    @Test
    void scriptErrorIsReportedAsExecutorException() {
        // Calling an unknown function must surface as ExpressionExecutorException, and the
        // function name must appear in the message so the failing call can be told apart.
        ExpressionExecutorException e = assertThrows(ExpressionExecutorException.class,
                () -> ExpressionUtil.execute(new Expression<>("undefinedFunction()", Double.class), new ExpressionContext()));
        assertTrue(e.getMessage().contains("undefinedFunction"), e.getMessage());
    }
}
