/*
 * License whose edition is either multi-platform or Windows-only. validateKey sets the flag from
 * the parser's valid result. applyEdition can then override it from a pending value or from the
 * floating setting in GlobalSettings. getProductCode turns the flag into IM8 or IW8.
 */
package com.install4j.config.options;

import com.welneria.internal.license.License;
import com.welneria.internal.license.support.ContextSupplier;
import com.install4j.Install4JApplication;
import com.install4j.config.GlobalSettings;

public class EditionLicense extends License {
    public static final int MULTI_PLATFORM_VALUE = 98;
    public static final int WINDOWS_VALUE = 88;

    private boolean multiPlatform = false;
    /**
     * Zero means nothing is pending. setPendingValue sets it, and the next applyEdition call uses
     * it up.
     */
    private int pendingValue = 0;

    public boolean isMultiPlatform() {
        return multiPlatform;
    }

    @Override
    protected int validateKey(String key) {
        LicenseKeyParser.ParseResult parseResult = new LicenseKeyParser().parseSerial(key);
        multiPlatform = parseResult.isValid();
        return parseResult.getCode();
    }

    @Override
    public String getProductCode() {
        return (multiPlatform ? "IM" : "IW") + 8;
    }

    @Override
    protected Boolean allowsEditionChoice() {
        return !Install4JApplication.getInstance().isRestrictedMode();
    }

    @Override
    protected void applyEdition(boolean fromSerialKey) {
        if (fromSerialKey) {
            if (pendingValue > 0) {
                // Any positive pending value other than 98 selects Windows-only; for example, 88
                // gives multiPlatform false.
                multiPlatform = pendingValue == MULTI_PLATFORM_VALUE;
            } else {
                multiPlatform = GlobalSettings.getInstance().isFloatingMultiPlatform();
            }
        }
        // Cleared on every call, with or without a serial key, so a pending choice takes effect at
        // most once.
        pendingValue = 0;
    }

    @Override
    protected int getEditionValue() {
        if (pendingValue > 0) {
            return pendingValue;
        }
        return GlobalSettings.getInstance().isFloatingMultiPlatform() ? MULTI_PLATFORM_VALUE : WINDOWS_VALUE;
    }

    @Override
    protected ContextSupplier getContextSupplier() {
        return () -> Install4JApplication.getInstance().getLicenseContext();
    }

    public void setPendingValue(int pendingValue) {
        this.pendingValue = pendingValue;
    }
}
