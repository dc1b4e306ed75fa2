package com.install4j.build.msi;

/**
 * A build context whose Windows installer is wrapped in an MSI package.
 */
public interface MsiBuildContext {
    /**
     * The product GUID of the MSI package.
     */
    String getMsiProductId();
}
