/*
 * Exercises the project's variable resolver on a project whose compiler variables, set in the
 * constructor, refer to system variables, to one another and to an environment variable.
 * Media-level definitions count only after initialize is given a build context for that media.
 * Overrides set later shadow both, and a map keyed by the media's displayed id wins over the
 * null-keyed one. Failures surface as ResolveException, whose message quotes the text being
 * processed.
 */
package com.install4j.config;

import com.install4j.config.media.DebianMedia;
import com.install4j.config.media.MediaFile;
import com.install4j.config.variables.VariableValue;
import com.install4j.jdkdownload.BuildContext;
import com.install4j.jdkdownload.BuildOptions;
import com.install4j.jdkdownload.MediaFileBuilder;
import com.install4j.jdkdownload.UnixMediaBuild;
import com.install4j.launcher.Platform;
import com.melmedor.config.ResolveException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How ${compiler:...} and ${i18n:...} placeholders are resolved for a build.
 */
class VariableResolverTest {
    private final ProjectConfig project = new ProjectConfig();
    /**
     * The resolver belongs to the project, so settings changed on the project after this line,
     * such as short name and version, are still seen when resolving.
     */
    private final VariableResolver resolver = project.getVariableResolver();

    VariableResolverTest() {
        project.getInstallerSettings().setShortName("myapp");
        project.getInstallerSettings().setVersion("2.1");
        // name joins two system variables, so shortName myapp and version 2.1 give myapp-2.1. path
        // forwards the environment variable PATH, so it can be compared with System.getenv.
        define(project.getCompilerVariables().getVariables(), "name", "${compiler:sys.shortName}-${compiler:sys.version}", "edition", "pro", "path", "${compiler:env.PATH}");
    }

    @Test
    void compilerVariablesResolveSystemEnvironmentMediaAndOverrides() throws Exception {
        assertEquals("myapp-2.1 pro", resolver.replaceVariables("${compiler:name} ${compiler:edition}"));
        assertEquals(System.getenv("PATH"), resolver.replaceVariables("${compiler:path}"));

        MediaFile media = new DebianMedia(project);
        media.setDisplayedId("7");
        // The media defines its own edition, built from the displayed id 7 set above and the
        // platform. sys.mediaId resolves only once a media context exists.
        define(media.getCompilerVariables().getVariables(), "edition", "media ${compiler:sys.mediaId} on ${compiler:sys.platform}");
        // Until initialize binds the resolver to this media's build context, edition resolves to
        // the project's value pro, as the first assertion shows.
        resolver.initialize(BuildContext.create(media, new MediaFileBuilder(project, UnixMediaBuild.collect(new ArrayList<>()), new BuildOptions(), List.of(media), new EnumMap<>(Platform.class))));
        // The media's edition now shadows the project's: displayed id 7 and platform linux give
        // media 7 on linux.
        assertEquals("media 7 on linux", resolver.replaceVariables("${compiler:edition}"));

        Map<String, Map<String, VariableValue>> overrides = new HashMap<>();
        // The null key holds overrides that win over both media and project definitions. They can
        // also add names, like extra, that were never defined.
        overrides.put(null, new HashMap<>(Map.of("edition", new VariableValue("edition", "all"), "extra", new VariableValue("extra", "x"))));
        resolver.setOverrides(overrides);
        assertEquals("all x", resolver.replaceVariables("${compiler:edition} ${compiler:extra}"));
        // Overrides keyed by the media's displayed id 7 take precedence over the null-keyed ones.
        // Putting them into the map after setOverrides still takes effect here.
        overrides.put("7", Map.of("edition", new VariableValue("edition", "seven")));
        assertEquals("seven", resolver.replaceVariables("${compiler:edition}"));
    }

    @Test
    void undefinedCyclicAndMediaOnlyVariablesFail() {
        // a resolves through b, whose value wraps a again, so resolving a closes a cycle.
        define(project.getCompilerVariables().getVariables(), "a", "${compiler:b}", "b", "<${compiler:a}>");

        // The message quotes the whole input, not just the placeholder.
        assertEquals("When trying to process 'x${compiler:nosuch}': the variable 'nosuch' has not been defined.",
                assertThrows(ResolveException.class, () -> resolver.replaceVariables("x${compiler:nosuch}")).getMessage());
        // Here the quoted text is b's value, the innermost one being processed, and the stack
        // lists the names in the order entered, a then b.
        assertEquals("When trying to process '<${compiler:a}>': recursive replacement of variable 'a'. Replacement stack: a,b",
                assertThrows(ResolveException.class, () -> resolver.replaceVariables("${compiler:a}")).getMessage());
        // Without initialize there is no media context, so sys.mediaId is refused.
        assertEquals("When trying to process 'id ${compiler:sys.mediaId}': the variable sys.mediaId can only be used in a media-file specific context.",
                assertThrows(ResolveException.class, () -> resolver.replaceVariables("id ${compiler:sys.mediaId}")).getMessage());
        // a failed resolution leaves nothing behind
        assertEquals("pro", resolver.replaceVariables("${compiler:edition}"));
    }

    @Test
    void i18nKeysAreFormattedWithResolvedArguments(@TempDir Path dir) throws Exception {
        // The file defines two keys: greeting takes three positional arguments, and who is plain
        // text used as one of them.
        Path messages = Files.writeString(dir.resolve("custom.utf8"), "greeting=Hello {0} and {1}: {2}\nwho=the team\n");
        project.getInstallerSettings().setLocalizationFile(messages.toString());

        // Arguments are resolved before formatting: ${compiler:edition} gives pro and the nested
        // ${i18n:who} gives the team. The quoted "a, b" stays one argument with its quotes
        // removed, and the period after the placeholder is kept.
        assertEquals("Hello pro and the team: a, b.", resolver.replaceI18nKeys("${i18n:greeting(${compiler:edition},${i18n:who}, \"a, b\")}."));
        assertEquals("the team", resolver.replaceI18nKeys("${i18n:who}"));
        // Unlike the compiler variable messages, this one does not quote the input.
        assertEquals("The i18n key 'nokey' has not been defined.", assertThrows(ResolveException.class, () -> resolver.replaceI18nKeys("${i18n:nokey}")).getMessage());
    }

    @Test
    void eachBuildTakesItsOwnStartTime() throws Exception {
        // The pause moves the clock past the instant the resolver was created, so a timestamp
        // fixed at construction would fail the comparison.
        Thread.sleep(5);
        long buildStart = System.currentTimeMillis();
        // initBuildTimes takes the time that sys.timestamp reports; it has to come after
        // buildStart for the comparison to hold.
        resolver.initBuildTimes();
        assertTrue(Long.parseLong(resolver.replaceVariables("${compiler:sys.timestamp}")) >= buildStart);
    }

    /**
     * Pairs consecutive arguments as name and value and appends them in that order. An odd count
     * indexes past the end of the array on the last name.
     */
    private static void define(List<VariableValue> variables, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            variables.add(new VariableValue(namesAndValues[i], namesAndValues[i + 1]));
        }
    }
}
