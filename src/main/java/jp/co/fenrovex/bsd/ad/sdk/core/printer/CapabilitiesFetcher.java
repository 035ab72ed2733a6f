package jp.co.fenrovex.bsd.ad.sdk.core.printer;

/**
 * Fetches capability or configuration XML from a printer.
 */
interface CapabilitiesFetcher {
    /**
     * @param targetCapability 1 print capability, 2 device capability, 4 EIS capability,
     *                         8 print configuration, 16 device configuration
     * @return 0 on success, a negative value on failure
     */
    int fetchCapability(int targetCapability);
}
