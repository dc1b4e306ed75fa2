package com.install4j.codesign.macos;

/**
 * Apple ID and app-specific password for the notary service. The password may also be a
 * "@keychain:" reference, which is passed on as it is.
 */
public class NotarizationCredentials {
    private final String username;
    private final String password;

    public NotarizationCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
