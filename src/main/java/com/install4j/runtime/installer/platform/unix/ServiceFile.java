package com.install4j.runtime.installer.platform.unix;

/**
 * A systemd unit that runs a service launcher in the foreground with its "run" command. systemd
 * from version 240 reports a failed start of the launcher itself (Type=exec); older versions
 * only know Type=simple.
 *
 * @see <a href="https://www.freedesktop.org/software/systemd/man/systemd.service.html">systemd.service</a>
 */
public class ServiceFile extends UnixConfigFile {
    /**
     * @param launcher     the launcher's path, quoted for the unit file
     * @param name         the description of the service
     * @param execTypeKnown whether systemd is newer than version 239
     */
    public ServiceFile(String launcher, String name, boolean execTypeKnown) {
        super("Unit");
        addToMain("Description", name);
        addToMain("After", "network.target");
        addToSection("Service", "Type", execTypeKnown ? "exec" : "simple");
        addToSection("Service", "ExecStart", launcher + " run");
        addToSection("Service", "Restart", "on-failure");
        addToSection("Install", "WantedBy", "multi-user.target");
    }
}
