/*
 * Launches the application through install4j's UnixLauncher. main sets two system properties, then
 * passes the main class name, a mode string, an id, a freshly built settings table and the
 * caller's arguments unchanged to UnixLauncher.start.
 */
package install4j.com.melmedor;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

/**
 * A final class with a private constructor, so it cannot be instantiated and is used only through
 * its static main.
 */
public final class Exe4JGUI {
  private Exe4JGUI() {
  }

  public static void main(String[] args) {
    // These are set before start is called, so any code start runs can already read them.
    System.setProperty("install4j.launcherId", "2");
    System.setProperty("install4j.swt", "false");
    UnixLauncher.start("com.melmedor.Exe4JGUI", "launch", "d1438473", getProperties(), args);
  }

  // Launcher settings, keyed by install4j's numeric property ids.
  private static Properties getProperties() {
    // A new table is built on every call, and every value is stored as a string, even numeric ones
    // such as "339".
    Properties props = new Properties();
    props.setProperty("10005", "0");
    props.setProperty("10011", "1");
    props.setProperty("10109", "339");
    props.setProperty("10110", "196");
    props.setProperty("10111", "Loading melmedor ...");
    props.setProperty("10113", "8");
    props.setProperty("10114", "255,255,255");
    props.setProperty("10115", "700");
    props.setProperty("10116", "469");
    props.setProperty("10117", "329");
    props.setProperty("10118", "v10.0.1");
    props.setProperty("10120", "8");
    props.setProperty("10121", "255,255,255");
    props.setProperty("10122", "700");
    props.setProperty("102", "1");
    props.setProperty("103", "error.log");
    props.setProperty("104", "0");
    props.setProperty("105", "output.log");
    props.setProperty("106", "1");
    props.setProperty("108", "1");
    props.setProperty("125", "1");
    props.setProperty("148", "0");
    props.setProperty("158", "0");
    props.setProperty("162", "1");
    props.setProperty("163", "1");
    props.setProperty("164", "1");
    props.setProperty("169", "0");
    // This is the only key given by name rather than by number.
    props.setProperty("executablePath", "bin/melmedor");
    return props;
  }
}
