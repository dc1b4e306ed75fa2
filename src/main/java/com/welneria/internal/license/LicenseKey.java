package com.welneria.internal.license;

/**
 * A serial key split into its parts. A serial has four groups separated by '-':
 * <pre>
 *   PREFIX-CODE-PERIOD-HASH
 * </pre>
 * PREFIX is an edition letter followed by the major version, CODE the licence number, PERIOD the
 * last day of use as yyyyMMdd or "0" for no limit, and HASH the hexadecimal MAC over the data
 * (PREFIX-CODE) followed by the period. Splitting checks the form only; the MAC is checked by the
 * key parser.
 */
public class LicenseKey {
    private static final int MAX_CODE_DIGITS = 9;
    private static final int MAX_HASH_LENGTH = 64;

    private final int code;
    private char editionCode;
    private int version = -1;
    private String data;
    private String period;
    private String hash;

    /**
     * A null, blank or wrongly grouped serial gets the code {@link License#MALFORMED}; a group that
     * is not of its kind (letters in the code, a date that doesn't exist, ...) gets
     * {@link License#BAD_FORMAT}. Only a well-formed serial has a data, period and hash.
     */
    public LicenseKey(String serial) {
        code = split(serial);
    }

    private int split(String serial) {
        if (serial == null) {
            return License.MALFORMED;
        }
        String[] groups = serial.trim().split("-", -1);
        if (groups.length != 4) {
            return License.MALFORMED;
        }
        for (String group : groups) {
            if (group.isEmpty()) {
                return License.MALFORMED;
            }
        }
        String prefix = groups[0].toUpperCase();
        String number = groups[1];
        String periodGroup = groups[2];
        String hashGroup = groups[3].toLowerCase();
        if (prefix.length() < 2 || !Character.isLetter(prefix.charAt(0)) || !isDigits(prefix.substring(1), 3)) {
            return License.BAD_FORMAT;
        }
        if (!isDigits(number, MAX_CODE_DIGITS)) {
            return License.BAD_FORMAT;
        }
        if (!periodGroup.equals(License.NO_PERIOD) && License.parsePeriod(periodGroup) == null) {
            return License.BAD_FORMAT;
        }
        if (hashGroup.length() > MAX_HASH_LENGTH || !hashGroup.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            return License.BAD_FORMAT;
        }
        editionCode = prefix.charAt(0);
        version = Integer.parseInt(prefix.substring(1));
        data = prefix + "-" + number;
        period = periodGroup;
        hash = hashGroup;
        return Integer.parseInt(number);
    }

    private static boolean isDigits(String text, int maxLength) {
        return !text.isEmpty() && text.length() <= maxLength && text.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /**
     * The licence number, or a negative status if the serial is not well-formed.
     */
    public int getCode() {
        return code;
    }

    public char getEditionCode() {
        return editionCode;
    }

    /**
     * The major version the key was issued for, -1 if the serial is not well-formed.
     */
    public int getVersion() {
        return version;
    }

    public String getData() {
        return data;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * The MAC in lower case.
     */
    public String getHash() {
        return hash;
    }
}
