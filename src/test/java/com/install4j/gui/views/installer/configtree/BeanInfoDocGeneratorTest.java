/*
 * Runs the help-topic generator as a separate Java process in a temporary working directory and
 * checks its exit code and its output files. Both tests go through generate, which starts the JVM
 * with this test's class path and user.home under the directory, and sends standard output and
 * error to out.txt and err.txt. The first test starts the generator's own main and expects twenty
 * well-formed generated_*.xml topics. The second starts this class's main, which puts unclosed
 * markup into the form screen's description before generating, and expects a non-zero exit.
 */
package com.install4j.gui.views.installer.configtree;

import com.install4j.config.beans.ConfigBean;
import com.install4j.runtime.beans.screens.FormScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.DefaultHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The help-topic generator, started as its own program in an empty working directory.
 */
class BeanInfoDocGeneratorTest {
    @TempDir
    Path dir;

    @Test
    void writesTheHelpTopics() throws Exception {
        // The process's standard error becomes the failure message, so a crash shows its stack
        // trace.
        assertEquals(0, generate(BeanInfoDocGenerator.class), Files.readString(dir.resolve("err.txt")));
        File[] topics = dir.toFile().listFiles((parent, name) -> name.startsWith("generated_") && name.endsWith(".xml"));
        assertEquals(20, topics.length);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With the external DTD not loaded, a parse with a bare DefaultHandler only checks that
        // each topic is well-formed XML.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        for (File topic : topics) {
            factory.newSAXParser().parse(topic, new DefaultHandler());
        }
        String screens = Files.readString(dir.resolve("generated_screens.xml"), StandardCharsets.ISO_8859_1);
        assertTrue(screens.contains("<b>Category: Forms</b>") && screens.contains("<b>FormScreen</b>"), screens);
    }

    @Test
    void aMalformedDescriptionStopsIt() throws Exception {
        assertNotEquals(0, generate(BeanInfoDocGeneratorTest.class));
        String err = Files.readString(dir.resolve("err.txt"));
        assertTrue(err.contains("java.lang.RuntimeException: ") && err.contains(" for <b>unclosed"), err);
    }

    /**
     * Generates the topics after giving the form screen an extra description with unclosed markup.
     */
    public static void main(String[] args) throws Exception {
        // This has to run before generateAll in the same process, so that the generator sees the
        // extra description on the form screen's bean descriptor.
        ConfigBean.findBeanInfo(FormScreen.class).getBeanDescriptor().setValue(BeanInfoDocGenerator.EXTRA_HELP_KEY, "<b>unclosed");
        BeanInfoDocGenerator.generateAll(args);
    }

    private int generate(Class<?> mainClass) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir.resolve("home"), "-Djava.awt.headless=false",
                "-cp", System.getProperty("java.class.path"), mainClass.getName())
                .directory(dir.toFile()).redirectOutput(dir.resolve("out.txt").toFile()).redirectError(dir.resolve("err.txt").toFile())
                .start().waitFor();
    }
}
