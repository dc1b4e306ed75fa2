/*
 * Checks a serial key and returns an integer code plus a valid flag, which EditionLicense uses as
 * its multi-platform marker. parseSerial decodes the key, tries four checks in a fixed order
 * through the inherited verify method, and falls back to the inherited checkKey when none of them
 * passes.
 */
package com.install4j.config.options;

import com.welneria.internal.license.LicenseKey;
import com.melmedor.config.license.AbstractKeyParser;
import com.install4j.Install4JApplication;

public class LicenseKeyParser extends AbstractKeyParser {
    public static final int KEY_LENGTH = 8;

    public static class ParseResult {
        private int code;
        private boolean valid;

        public ParseResult(int code, boolean valid) {
            this.code = code;
            this.valid = valid;
        }

        public int getCode() {
            return code;
        }

        public boolean isValid() {
            return valid;
        }
    }

    @Override
    protected int getMajorVersion() {
        return KEY_LENGTH;
    }

    @Override
    protected char[] getEditionCodes() {
        return new char[]{'M', 'W'};
    }

    public ParseResult parseSerial(String serial) {
        LicenseKey license = new LicenseKey(serial);
        int code = license.getCode();
        // These two codes end parsing at once with an invalid result, before the hash or period is
        // read.
        if (code == -3 || code == -2) {
            return new ParseResult(code, false);
        }
        String hash = license.getHash();
        String period = license.getPeriod();
        if (hash == null || period == null) {
            return new ParseResult(-3, false);
        }
        // Every check below verifies the key data with the period appended; the first check that
        // passes decides the result, so their order matters.
        String message = license.getData() + period;

        final int FULL_VERSION_MAC_ID = 91;
        if (verify(hash, period, message, FULL_VERSION_MAC_ID, 35, 18)) {
            return new ParseResult(code, true);
        }

        final int FULL_VERSION_LIMITED_TIME_MAC_ID = 52;
        if (verify(hash, period, message, FULL_VERSION_LIMITED_TIME_MAC_ID, 44, 7)) {
            return new ParseResult(code, false);
        }

        final int REVENUE_MAC_ID = 64;
        if (verify(hash, period, message, REVENUE_MAC_ID, 28, 32)) {
            // In restricted mode the code is replaced by -12, while the valid flag still comes
            // from the check that matched.
            return new ParseResult(!Install4JApplication.getInstance().isRestrictedMode() ? code : -12, true);
        }

        final int REVENUE_LIMITED_TIME_MAC_ID = 33;
        if (verify(hash, period, message, REVENUE_LIMITED_TIME_MAC_ID, 12, 6)) {
            return new ParseResult(!Install4JApplication.getInstance().isRestrictedMode() ? code : -12, false);
        }

        // Whatever checkKey returns, this path always reports valid as false.
        return new ParseResult(checkKey(serial), false);
    }
}
