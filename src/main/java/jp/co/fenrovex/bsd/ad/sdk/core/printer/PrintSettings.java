package jp.co.fenrovex.bsd.ad.sdk.core.printer;

/**
 * Marks the print settings of a printer family (CS, LF) that a print job is created from.
 */
public interface PrintSettings {
}
