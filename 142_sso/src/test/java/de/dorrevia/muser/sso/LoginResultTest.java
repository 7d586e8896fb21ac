/*
 * Checks LoginResult and DefaultPrivilegedActionRunner. A JAAS login of the operating system user
 * yields a subject that actions run as and that logout empties. A failing action comes back
 * wrapped, and a result without a login context logs out without effect.
 */
package de.dorrevia.muser.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.muser.sso.impl.DefaultPrivilegedActionRunner;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

class LoginResultTest {

    /** Logs the current OS user in through the JDK's JAAS module, as an OS user login provider does. */
    @Test
    @EnabledOnOs({OS.LINUX, OS.MAC})
    void osUserLoginRunsActionsAsSubjectAndLogsOutThroughJaas() throws Exception {
        Configuration osLogin = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The configuration ignores the requested name and always returns the JDK's Unix
                // login module as required, with no options.
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.UnixLoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
            }
        };
        Subject subject = new Subject();
        // No callback handler is passed; the Unix module takes the user of the running process.
        LoginContext context = new LoginContext("os", subject, null, osLogin);
        context.login();
        LoginResult result = new LoginResult(subject, context);

        PrivilegedActionRunner runner = new DefaultPrivilegedActionRunner();
        @SuppressWarnings({"removal", "unchecked"})
        PrivilegedExceptionAction<Object> current = () -> Subject.getSubject(AccessController.getContext());
        // The action reads the subject bound to the current access control context, so getting the
        // same instance back shows the runner ran it as that subject.
        assertSame(subject, runner.run(result.getSubject(), current));
        assertTrue(subject.getPrincipals().stream()
                .anyMatch(p -> p.getName().equals(System.getProperty("user.name"))));

        result.logout();
        // The subject was empty before login, so after logout through the context none of the
        // principals the module added remain.
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    void failingActionIsReportedWrappedAndLogoutWithoutProviderIsANoOp() throws Exception {
        PrivilegedExceptionAction<Object> failing = () -> {
            throw new IOException("store down");
        };
        PrivilegedActionException e = assertThrows(PrivilegedActionException.class,
                () -> new DefaultPrivilegedActionRunner().run(new Subject(), failing));
        // The original IOException is kept as the wrapped exception.
        assertEquals("store down", e.getException().getMessage());

        Subject subject = new Subject();
        new LoginResult(subject, (LoginContext) null).logout();
        new LoginResult(subject).logout();
        // Neither constructor form gives logout a login context to act on, and the subject is left
        // writable.
        assertFalse(subject.isReadOnly());
    }
}
