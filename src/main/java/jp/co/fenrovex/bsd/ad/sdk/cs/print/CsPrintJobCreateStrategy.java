/*
 * Builds a CsPrintJob when the printer is an IjCsPrinter and the settings are CsPrintSettings. It
 * copies into the job the printer's capability values, the settings, the file list and the page
 * total. On missing arguments, no files, or fewer than one copy, it logs and returns null. The job
 * is returned unstarted.
 */
package jp.co.fenrovex.bsd.ad.sdk.cs.print;

import android.content.Context;

import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

public class CsPrintJobCreateStrategy implements PrintJobFactory.CreateStrategy {
    @Override
    public boolean canCreate(IjPrinter printer, PrintSettings settings, PrintProperties properties) {
        // instanceof is false for null, so a null printer or null settings are refused here as
        // well.
        return printer instanceof IjCsPrinter && settings instanceof CsPrintSettings;
    }

    @Override
    public PrintJob create(Context context, int jobId, IjPrinter printer, PrintSettings settings,
                           PrintProperties properties, int applicationId) {
        // create may be called without canCreate: a null passes the cast and is caught below,
        // while a wrong type throws ClassCastException.
        final IjCsPrinter csPrinter = (IjCsPrinter) printer;
        final CsPrintSettings csPrintSettings = (CsPrintSettings) settings;

        if (csPrinter == null || csPrintSettings == null || properties == null) {
            Mes.e("printer, settings and properties cannot be null");
            return null;
        }

        final List<PrintFile> printFiles = properties.getPrintFiles();
        // This check runs in fast mode too, so a fast-mode job needs at least its first page at
        // creation.
        if (printFiles == null || printFiles.size() == 0) {
            Mes.e("files must contain at least one file");
            return null;
        }

        if (csPrintSettings.getCopies() <= 0) {
            Mes.e("Invalid print settings: copies must be larger than 0");
            return null;
        }

        final CsPrintJob job = new CsPrintJob(context, jobId);
        job.setIpAddress(csPrinter.getIpAddress());
        job.setProtocol(csPrinter.getProtocolPrinting());
        job.setInterfaceType(csPrinter.getInterfaceType());
        job.setIsFastMode(properties.getIsFastMode());
        // In fast mode the page total comes from properties; otherwise it is the number of files
        // given now.
        if (properties.getIsFastMode()) {
            job.setTotalPageNum(properties.getTotalPage());
        } else {
            job.setTotalPageNum(printFiles.size());
        }
        job.setPrintSettings(csPrintSettings);
        // This same list object becomes the one the worker prints and the one later pages are
        // added to.
        job.setPrintFiles(printFiles);
        job.setPrintMethod(csPrinter.getPrintFormat());
        job.setPrintCapabilityXml(csPrinter.getXmlCapPrint());
        job.setHostEnvironment(csPrinter.getHostEnvironment());
        job.setStartJobCommandType(0);
        // Any capability value other than 2 counts as no support.
        job.setSupportsSetTimeCommand(csPrinter.getSetTimeCommandCapability() == 2);
        job.setNextPageCommandCapability(csPrinter.getNextPageCommandCapability());
        job.setDiscGuideCommandCapability(csPrinter.getDiscDeviceGuideCommandCapability());
        job.setDiscPrintPreparationCommandCapability(csPrinter.getDiscPrintPreparationCommandCapability());
        job.setSupportsMediaDetectionCommand(csPrinter.supportsMediaDetectionCommand());
        job.setApplicationId(applicationId);
        return job;
    }
}
