/*
 * Tests VCSConfigParser and the config value validators. The first test parses global JSON with an
 * empty version, which the parser upgrades and hands to the save callback exactly once. The
 * upgraded config is then written, parsed again with no further save, and confirmed valid. The
 * second test covers rejection: an unknown version, user JSON with a hosts array, and global and
 * user configs whose versions differ. It also checks that blank user input still yields a version
 * 1 config. The third test checks what the host id, branch and relative URL validators accept and
 * the reason parameter they report.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHost;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepository;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSGlobalConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSUserConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.parsers.VCSConfigParser;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade.VCSUpgradeFailure;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.BranchValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.HostIdValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.RelativeURLValidator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VCSConfigTest {

    /**
     * Holds the property value from before the class set it, or null if there was none, so clear()
     * can restore or remove it.
     */
    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        // The parser logs through the global context; logging stays off.
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
    }

    @AfterAll
    static void clear() {
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    @Test
    void oldGlobalConfigIsUpgradedReadAndWrittenBack() throws Exception {
        String oldJson = "{\"version\":\"\",\"hosts\":[{\"hostId\":\"main\",\"hostType\":\"GITLAB\","
                + "\"hostApiUrl\":\"https://git.example.org/api/v4\",\"permission\":\"visible\","
                + "\"auth\":{\"type\":\"STATIC\",\"staticAccessToken\":\"t0k\"},"
                + "\"repos\":[{\"repoId\":\"letters\",\"hostType\":\"GITLAB\",\"projectId\":\"17\","
                + "\"RepositoryGitUrl\":\"https://git.example.org/letters.git\",\"defaultBranch\":\"main\"}]}]}";
        List<String> saved = new ArrayList<>();

        // The callback collects the text the parser wants saved; the empty version makes the
        // parser upgrade the config and call it.
        VCSGlobalConfig config = VCSConfigParser.parseGlobalJson(oldJson, saved::add);

        // A single call shows the upgrade was saved once, and the version is now "1".
        assertEquals(1, saved.size());
        assertEquals("1", config.getVersion());
        GitHost host = config.getHost("main");
        // The old permission value "visible" becomes READ_ONLY after the upgrade.
        assertEquals(RepoPermission.READ_ONLY, host.getPermission());
        assertEquals("t0k", ((GitAuth.Static) host.getAuth()).getStaticAccessToken());
        GitRepository repo = host.getRepo("letters");
        // A repo with host type GITLAB comes back as the GitLab subtype, and the old
        // RepositoryGitUrl value is returned as the clone URL.
        assertInstanceOf(GitRepository.GitLab.class, repo);
        assertEquals("https://git.example.org/letters.git", repo.getCloneUrl());

        // The written JSON is already at the current version, so parsing it again triggers no
        // save.
        String written = VCSConfigParser.writeGlobalJson(config);
        List<String> savedAgain = new ArrayList<>();
        VCSGlobalConfig reread = VCSConfigParser.parseGlobalJson(written, savedAgain::add);
        assertTrue(savedAgain.isEmpty());
        assertEquals("17", ((GitRepository.GitLab) reread.getHost("main").getRepo("letters")).getProjectId());
        assertTrue(VCSConfigParser.isValidGlobalJson(written));
    }

    @Test
    void unusableConfigsAreRejected() throws Exception {
        // Version "7" cannot be upgraded, so parsing throws VCSUpgradeFailure and the validity
        // check returns false.
        assertThrows(VCSUpgradeFailure.class, () -> VCSConfigParser.parseGlobalJson("{\"version\":\"7\",\"hosts\":[]}"));
        assertFalse(VCSConfigParser.isValidGlobalJson("{\"version\":\"7\",\"hosts\":[]}"));
        // User JSON carrying a hosts array counts as invalid even at version 1.
        assertFalse(VCSConfigParser.isValidUserJson("{\"version\":\"1\",\"hosts\":[]}"));
        // Blank input yields an empty user config at version 1.
        assertEquals("1", VCSConfigParser.parseUserJson(" ").getVersion());

        VCSGlobalConfig global = VCSGlobalConfig.getEmptyWithLatestVersion();
        // Setting the global version to "2" makes it differ from the user config's latest version,
        // so the version check throws.
        global.setVersion("2");
        VCSConfig mismatch = new VCSConfig(global, VCSUserConfig.getEmptyWithLatestVersion());
        assertThrows(IllegalStateException.class, mismatch::assertVersionsMatch);
    }

    @Test
    void configValuesAreValidated() {
        // An id made of letters, an underscore, a hyphen and a digit passes.
        assertTrue(HostIdValidator.getInstance().isValid("git_main-1"));
        // The reason parameter lists the offending characters found, here "." and "!" from
        // "my.host!".
        assertEquals(".!", HostIdValidator.getInstance().getReason("my.host!").getReasonMessageParam());
        // For a branch the parameter is the invalid sequence itself, here "..".
        assertEquals("..", BranchValidator.getInstance().getReason("release..1").getReasonMessageParam());
        // A relative path passes, while a string with a scheme fails.
        assertTrue(RelativeURLValidator.getInstance().isValid("api/v4"));
        assertFalse(RelativeURLValidator.getInstance().isValid("foo://bar"));
    }
}
