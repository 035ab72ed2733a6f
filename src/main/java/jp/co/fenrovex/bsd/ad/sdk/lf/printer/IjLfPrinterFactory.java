package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import androidx.annotation.Nullable;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterUtil;

/**
 * An implementation of IjPrinterFactory that creates IjLfPrinter instances.
 */
public class IjLfPrinterFactory implements IjPrinterFactory.Factory{

    /**
     * @return an instance of IjLfPrinterFactory
     */
    public static IjLfPrinterFactory getInstance() {
        return sInstance;
    }

    private IjLfPrinterFactory() {

    }

    /**
     * Created eagerly when the class is initialised and the constructor is private, so getInstance
     * always returns this one instance.
     */
    private static IjLfPrinterFactory sInstance = new IjLfPrinterFactory();

    /**
     * Gets an instance of IjLfPrinter with values copied from specified IjPrinter instance.
     * @param originalInstance instance to copy values from
     * @return an IjLfPrinter instance with values matching the instance parameter, or null on error
     */
    @Nullable
    @Override
    public IjPrinter create(final IjPrinter originalInstance) {
        try{
            // Models for which isSupportJpegDirect is true get null instead of an IjLfPrinter. A
            // CLSS_Exception from the check also gives null, so any failure here means no printer.
            if (CLSSUtility.isSupportJpegDirect(originalInstance.getModelName())){
                Mes.d("Jpeg Drict is not support!!");
                return null;
            }
        }
        catch (CLSS_Exception e){
            Mes.e("isSupportJpegDirect Error");
            return null;
        }
        // The fields must be copied before parseCapabilities, because it works on the copied
        // values. Any non-zero result drops the new instance and returns null.
        IjLfPrinter newInstance = new IjLfPrinter();
        PrinterUtil.copyFields(originalInstance, newInstance);
        // the copy brings the source's sub category (-1 for a found printer); an LF printer stays LF
        newInstance.setIjDeviceCategory(IjPrinter.IJ_DEVICE_CATEGORY_LF);

        int retValue = newInstance.parseCapabilities();
        if (retValue == 0){
            return newInstance;
        }

        return null;
    }

    /**
     * Gets an instance of IjLfPrinter
     * @param deviceCategory the IJ device category
     * @return an IjLfPrinter instance, or null if deviceCategory is not IJ_DEVICE_CATEGORY_LF
     */
    @Nullable
    @Override
    public IjPrinter create(int deviceCategory) {
        switch (deviceCategory) {
            // Only IJ_DEVICE_CATEGORY_LF produces a printer; every other value returns null.
            case IjPrinter.IJ_DEVICE_CATEGORY_LF:
                return new IjLfPrinter();
        }

        return null;
    }
}
