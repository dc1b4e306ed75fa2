/*
 * Applies chmod-style modes to a file through java.nio POSIX permissions. setMode takes either an
 * octal string, which fromOctal turns into a complete permission set, or comma-separated symbolic
 * clauses, which applyClause applies one after another to the file's current permissions. The
 * result is written back in one call at the end. The PERMISSIONS table maps user, group and others
 * with read, write and execute to the nio constants that both paths use.
 */
package com.install4j.api.unix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Unix file modes, set through the POSIX file attribute view.
 */
public final class UnixFileSystem {
    // Indexed by [who][perm]: who is user, group, others; perm is read, write, execute.
    private static final PosixFilePermission[][] PERMISSIONS = {
            {PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE},
            {PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE},
            {PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_EXECUTE}
    };

    private UnixFileSystem() {
    }

    /**
     * Changes the mode of a file like chmod. The mode is either octal ("755") or symbolic clauses
     * separated by commas ("u+x", "go-w", "a=r"). A symbolic clause without a user part applies
     * to all users.
     *
     * @throws IllegalArgumentException if the mode cannot be parsed
     */
    public static void setMode(String mode, File file) throws IOException {
        Set<PosixFilePermission> permissions;
        // Up to four octal digits are accepted, but fromOctal reads only the low nine bits, so
        // "4755" sets the same permissions as "755".
        if (mode.matches("[0-7]{1,4}")) {
            permissions = fromOctal(Integer.parseInt(mode, 8));
        } else {
            permissions = EnumSet.noneOf(PosixFilePermission.class);
            // Symbolic clauses are relative, so they start from the file's current permissions,
            // copied into a fresh EnumSet that the clauses can change.
            permissions.addAll(Files.getPosixFilePermissions(file.toPath()));
            for (String clause : mode.split(",")) {
                applyClause(clause.trim(), permissions, mode);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), permissions);
    }

    private static Set<PosixFilePermission> fromOctal(int mode) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int who = 0; who < 3; who++) {
            // Shifting by 6, 3 and 0 brings the user, group and others digits to the bottom; for
            // 0754, group gets 5, meaning read and execute.
            int bits = mode >> (3 * (2 - who));
            for (int perm = 0; perm < 3; perm++) {
                // 4 >> perm tests 4, 2 and 1, that is read, write and execute, in the column order
                // of PERMISSIONS.
                if ((bits & (4 >> perm)) != 0) {
                    permissions.add(PERMISSIONS[who][perm]);
                }
            }
        }
        return permissions;
    }

    private static void applyClause(String clause, Set<PosixFilePermission> permissions, String mode) {
        int i = 0;
        boolean[] who = new boolean[3];
        // Collects the who letters; 'a' sets all three, and a repeated letter only sets the same
        // flag again.
        for (; i < clause.length() && "ugoa".indexOf(clause.charAt(i)) >= 0; i++) {
            char c = clause.charAt(i);
            if (c == 'u' || c == 'a') who[0] = true;
            if (c == 'g' || c == 'a') who[1] = true;
            if (c == 'o' || c == 'a') who[2] = true;
        }
        // A clause with no who letters, such as "+x", applies to every class; no umask is
        // consulted.
        if (i == 0) {
            who[0] = who[1] = who[2] = true;
        }
        // An operator must follow the who letters, so "u" alone or "ux" throws, and the message
        // shows the whole mode string.
        if (i >= clause.length() || "+-=".indexOf(clause.charAt(i)) < 0) {
            throw new IllegalArgumentException("Invalid file mode: " + mode);
        }
        char op = clause.charAt(i++);
        boolean[] perms = new boolean[3];
        // An empty permission list is allowed: "u=" clears all user bits, and "u+" changes
        // nothing.
        for (; i < clause.length(); i++) {
            int perm = "rwx".indexOf(clause.charAt(i));
            if (perm < 0) {
                throw new IllegalArgumentException("Invalid file mode: " + mode);
            }
            perms[perm] = true;
        }
        for (int w = 0; w < 3; w++) {
            if (!who[w]) {
                continue;
            }
            for (int p = 0; p < 3; p++) {
                if (perms[p] && op != '-') {
                    permissions.add(PERMISSIONS[w][p]);
                } else if (op == '-' && perms[p] || op == '=' && !perms[p]) {
                    permissions.remove(PERMISSIONS[w][p]);
                }
            }
        }
    }
}
