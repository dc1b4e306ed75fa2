/*
 * Starts the program through the install4j Unix launcher: main sets two system properties, then
 * hands a fixed class name, mode, id string, the option table from getProperties and the
 * command-line arguments to UnixLauncher.start.
 */
package install4j.com.melmedor;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class MelmeDorApplication {

    /**
     * Private, so the class is never instantiated and is used only through main.
     */
    private MelmeDorApplication() {
    }

    public static void main(String[] args) {
        // Set before UnixLauncher.start so they are already in place when it runs.
        System.setProperty("install4j.launcherId", "3");
        System.setProperty("install4j.swt", "false");

        UnixLauncher.start("com.melmedor.MelmeDorApplication", "launch", "cf64bc6d", getProperties(), args);
    }

    // Launcher settings handed to the install4j runtime, keyed by its numeric option ids
    private static Properties getProperties() {
        // Built fresh on each call, so no caller shares or alters a common table.
        Properties p = new Properties();
        p.setProperty("10005","0");
        p.setProperty("10011","1");
        p.setProperty("102","0");
        p.setProperty("104","0");
        p.setProperty("106","1");
        p.setProperty("125","1");
        p.setProperty("148","0");
        p.setProperty("158","0");
        p.setProperty("162","0");
        p.setProperty("164","1");
        p.setProperty("169","0");
        p.setProperty("executablePath","bin/exe4jc");
        return p;
    }
}
