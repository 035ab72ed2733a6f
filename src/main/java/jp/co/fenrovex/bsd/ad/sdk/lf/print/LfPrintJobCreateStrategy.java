/*
 * Builds an LfPrintJob when the printer is an IjLfPrinter and the settings are LfPrintSettings,
 * which is the test canCreate applies. create casts before checking anything, so it relies on that
 * test having passed. It returns null, with a log line, when the settings are null, no files are
 * given, copies are below 1, or the printer cannot set a roll paper width. Otherwise it copies the
 * printer's address, protocol, capabilities and command support into the job, together with a new
 * settings object built from the caller's.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

public class LfPrintJobCreateStrategy implements PrintJobFactory.CreateStrategy {
    @Override
    public boolean canCreate(IjPrinter printer, PrintSettings settings, PrintProperties properties) {
        return printer instanceof IjLfPrinter && settings instanceof LfPrintSettings;
    }

    @Override
    public PrintJob create(Context context, int jobId, IjPrinter printer, PrintSettings settings,
                           PrintProperties properties, int applicationId) {
        final IjLfPrinter lfPrinter = (IjLfPrinter) printer;
        final LfPrintSettings lfPrintSettings = (LfPrintSettings) settings;
        final List<PrintFile> printFiles = properties.getPrintFiles();

        if (lfPrinter == null || settings == null) {
            Mes.e("printer and settings cannot be null");
            return null;
        }

        if (printFiles == null || printFiles.size() == 0) {
            Mes.e("files must contain at least one file");
            return null;
        }

        if (lfPrintSettings.getCopies() <= 0) {
            Mes.e("Invalid print settings: copies must be larger than 0");
            return null;
        }

        final LfPrintJob job = new LfPrintJob(context, jobId);
        job.setIpAddress(lfPrinter.getIpAddress());
        job.setProtocol(lfPrinter.getProtocolPrinting());
        job.setIsFastMode(properties.getIsFastMode());
        // In fast mode the total page count comes from the properties. Otherwise it is the file
        // count, so three files give 3.
        if (properties.getIsFastMode()) {
            job.setTotalPageNum(properties.getTotalPage());
        } else {
            job.setTotalPageNum(printFiles.size());
        }
        if (lfPrinter.hasCapabilityCopies()) {
            job.setCanDeviceCopies(true);
        } else {
            job.setCanDeviceCopies(false);
        }
        job.setHasHdd(lfPrinter.hasHdd());

        // The job holds this new settings object, and fixPaperSize and setRollPaperWidthIfNeed act
        // on it rather than on the object the caller passed.
        final LfPrintSettings printSettingsOut = new LfPrintSettings(lfPrintSettings);
        printSettingsOut.fixPaperSize();
        if (!lfPrinter.setRollPaperWidthIfNeed(printSettingsOut)) {
            Mes.e("Printer Info Cannot Get");
            return null;
        }
        job.setPrintSettings(printSettingsOut);
        job.setPrintFiles(printFiles);
        job.setPrintMethod(lfPrinter.getPrintFormat());
        job.setPrintCapabilityXml(lfPrinter.getXmlCapPrint());
        job.setHostEnvironment(lfPrinter.getHostEnvironment());

        // The start-job command type is 2 only when the printer's bin info set table is 2, and 0
        // otherwise. The check below keeps the value within 0 and 2.
        int startJobCommandType = 0;
        if (lfPrinter.getBinInfoSetTable() == 2) {
            startJobCommandType = 2;
        }

        if (startJobCommandType != 0
                && startJobCommandType != 2) {
            startJobCommandType = 0;
        }
        job.setStartJobCommandType(startJobCommandType);

        // Set-time support is true only when the printer's capability value is exactly 2.
        job.setSupportsSetTimeCommand(lfPrinter.getSetTimeCommandCapability() == 2);
        job.setNextPageCommandCapability(lfPrinter.getNextPageCommandCapability());
        return job;
    }
}
