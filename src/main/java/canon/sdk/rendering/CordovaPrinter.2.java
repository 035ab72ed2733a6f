package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import canon.sdk.imageprocessing.IBWrapper;

import welraria.Printer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.SdkCore;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPaperSizeInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFGetPrintAreaFixedSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.IvecToJson;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFMargin;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJobCreateStrategy;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaPrinter extends CordovaPlugin {

	private Context mContext;
	private Activity mActivity;
	private CallbackContext mCallbackContext_print;
	private CallbackContext mCallbackContext_ip;
	private String mLang = "";
	private List<PrintFile> mFiles = new ArrayList<PrintFile>();
	private CsPrintJob mJob;
	private LfPrintJob mLfJob;
	private int mPrintingPage = 1;
	private static boolean mKeepSearch;
	private CGAPTimer timer = new CGAPTimer();
	private float msec = 0;

	private static ArrayList<IjPrinter> printerList = new ArrayList<IjPrinter>();
	private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();
	private boolean mIsInitSDK = false;

	private String mPrinterId = "";
	private int mCapResult = 0;
	private static CGAPJobHandler mCgapJobHandler;
	private static JSONArray mSvgJsonArray = new JSONArray();
	private int mAppId;
	private String mJobName = null;
	private boolean mIsStartDiscovery = false;
	// 65535 means that no network type has been recorded
	private int mActiveNetworkType = 65535;
	private int mDefaultNetworkType = 65535;
	private CallbackContext mCallbackContext_discovery;
	private CallbackContext mCallbackContext_stop_discovery;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		mActivity = cordova.getActivity();
		mContext = cordova.getActivity().getApplicationContext();
		if (action.equals("initSDK")) {
			try{
				if(args.length() > 0) {
					JSONObject jo = new JSONObject(args.getString(0));
					SVGRenderer.setRenderingInputThresholdPixels(jo.getInt("inputImageLimitValue"));
				}
				else {
					SVGRenderer.setRenderingInputThresholdPixels(0);
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			JSONObject result = new JSONObject();
			result.put("result", "true");

			SdkCore.initializeSdk();
			mIsInitSDK = true;
			IjPrinterFactory.addIjPrinterFactory(IjCsPrinterFactory.getInstance());
			IjPrinterFactory.addIjPrinterFactory(IjLfPrinterFactory.getInstance());
			PrintJobFactory.addCreateStrategy(new CsPrintJobCreateStrategy());
			PrintJobFactory.addCreateStrategy(new LfPrintJobCreateStrategy());
			callbackContext.success(result);
		} else if (action.equals("termSDK")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			result.put("code", "2021");
			result.put("message", "Not support API error");
			callbackContext.error(result);
		} else if (action.equals("setLanguage")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String lang = jo.getString("lang");
				if (lang.isEmpty()) {
					mLang = CgapUtil.getSystemLocale();
				}
				else if (Arrays.asList(mLangArray).contains(lang)) {
					mLang = lang;
				}
				else {
					mLang = "en_US";
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("getVersion")) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", "true");
				result.put("version", "2.8.0");
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("startDiscovery")) {
			JSONObject result = null;
			msec = 0;
			mKeepSearch = true;
			mCallbackContext_discovery = callbackContext;
			try {
				if (!mIsInitSDK) {
					result = new JSONObject();
					result.put("result", "false");
					result.put("code", "2020");
					result.put("message", "Start discovery error");
					callbackContext.success(result);
				}
				else if (CgapUtil.isWifiStateEnabled(mContext)) {
					printerList.clear();
					JSONObject jo = new JSONObject(args.getString(0));
					boolean valueWithinRange = false;
					if (CgapUtil.isPositiveIntAndZero(jo.getString("time"))) {
						msec = jo.getLong("time");
						valueWithinRange = true;
					}
					if (valueWithinRange) {
						if (!mIsStartDiscovery) {
							mIsStartDiscovery = true;
							bindWifiNetwork("startDiscovery");
						}
						//Start search
						startSearch();
						if (msec != 0) {
							timer.Start(msec, 100, mSearch);
						}
					}
					else {
						result = new JSONObject();
						result.put("result", "false");
						result.put("code", "2002");
						result.put("message", "Argument error");
						callbackContext.success(result);
					}
				}
				else {
					result = new JSONObject();
					result.put("result", "false");
					result.put("code", "2018");
					result.put("message", "Unconnected Wi-Fi error");
					callbackContext.success(result);
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result = new JSONObject();
				result.put("result", "false");
				result.put("code", "2020");
				result.put("message", "Start discovery error");
				callbackContext.success(result);
			}
		} else if (action.equals("stopDiscovery")) {
			mCallbackContext_stop_discovery = callbackContext;
			if (mIsStartDiscovery) {
				mIsStartDiscovery = false;
				unbindWifiNetwork("startDiscovery");
			}
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					try {
						if (mSearch != null) {
							result.put("result", "true");
							mKeepSearch = false;
							mSearch.stop();
							if (msec > 0) {
								timer.Stop();
							}
						}
						else {
							result.put("result", "false");
							result.put("code", "2013");
							result.put("message", "Stop discovery error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
					}
					mCallbackContext_stop_discovery.success(result);
				}
			});
		} else if (action.equals("setCurrentImgSettings")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				boolean invalidArgument = false;
				if (!CgapUtil.isPositiveInt(jo.getString("size")) ||
					!CgapUtil.isPositiveInt(jo.getString("media")) ||
					!CgapUtil.isPositiveInt(jo.getString("copies"))) {
					invalidArgument = true;
				}
				if (Integer.parseInt(jo.getString("copies")) < 1 || Integer.parseInt(jo.getString("copies")) > 100) {
					invalidArgument = true;
				}
				// optional values may be empty; non-empty ones have to be positive integers
				if (!jo.getString("borderless").equals("") && jo.getString("borderless") != null && !CgapUtil.isPositiveInt(jo.getString("borderless"))) {
					invalidArgument = true;
				}
				if (!jo.getString("colorMode").equals("") && jo.getString("colorMode") != null && !CgapUtil.isPositiveInt(jo.getString("colorMode"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printQuality").equals("") && jo.getString("printQuality") != null && !CgapUtil.isPositiveInt(jo.getString("printQuality"))) {
					invalidArgument = true;
				}
				if (!jo.getString("inputbinid").equals("") && jo.getString("inputbinid") != null && !CgapUtil.isPositiveInt(jo.getString("inputbinid"))) {
					invalidArgument = true;
				}
				if (!jo.getString("papergap").equals("") && jo.getString("papergap") != null && !CgapUtil.isPositiveInt(jo.getString("papergap"))) {
					invalidArgument = true;
				}
				if (!jo.getString("loadmedia").equals("") && jo.getString("loadmedia") != null && !CgapUtil.isPositiveInt(jo.getString("loadmedia"))) {
					invalidArgument = true;
				}
				if (!jo.getString("multiTrayType").equals("") && jo.getString("multiTrayType") != null && !CgapUtil.isPositiveInt(jo.getString("multiTrayType"))) {
					invalidArgument = true;
				}
				if (!jo.getString("multiTrayObjPos").equals("") && jo.getString("multiTrayObjPos") != null && !CgapUtil.isPositiveInt(jo.getString("multiTrayObjPos"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printPurpose").equals("") && jo.getString("printPurpose") != null && !CgapUtil.isPositiveInt(jo.getString("printPurpose"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printcolormodeIntent").equals("") && jo.getString("printcolormodeIntent") != null && !CgapUtil.isPositiveInt(jo.getString("printcolormodeIntent"))) {
					invalidArgument = true;
				}
				if (!jo.getString("paperOrient").equals("") && jo.getString("paperOrient") != null && !CgapUtil.isPositiveInt(jo.getString("paperOrient"))) {
					invalidArgument = true;
				}
				if (!jo.getString("rollfit").equals("") && jo.getString("rollfit") != null && !CgapUtil.isPositiveInt(jo.getString("rollfit"))) {
					invalidArgument = true;
				}
				if (!jo.getString("paperSave").equals("") && jo.getString("paperSave") != null && !CgapUtil.isPositiveInt(jo.getString("paperSave"))) {
					invalidArgument = true;
				}
				if (!jo.getString("grayscaleThroughMode").equals("") && jo.getString("grayscaleThroughMode") != null && !CgapUtil.isPositiveInt(jo.getString("grayscaleThroughMode"))) {
					invalidArgument = true;
				}
				if (!jo.getString("rotate").equals("") && jo.getString("rotate") != null && !CgapUtil.isPositiveInt(jo.getString("rotate"))) {
					invalidArgument = true;
				}
				if (!jo.getString("fitPage").equals("") && jo.getString("fitPage") != null && !CgapUtil.isPositiveInt(jo.getString("fitPage"))) {
					invalidArgument = true;
				}
				if (!jo.getString("renderingResolution").equals("") && jo.getString("renderingResolution") != null && !CgapUtil.isPositiveInt(jo.getString("renderingResolution"))) {
					invalidArgument = true;
				}
				if (!jo.getString("papersizeCustomWidth").equals("") && jo.getString("papersizeCustomWidth") != null && !CgapUtil.isPositiveInt(jo.getString("papersizeCustomWidth"))) {
					invalidArgument = true;
				}
				if (!jo.getString("papersizeCustomHeight").equals("") && jo.getString("papersizeCustomHeight") != null && !CgapUtil.isPositiveInt(jo.getString("papersizeCustomHeight"))) {
					invalidArgument = true;
				}
				if (!jo.getString("imageCorrection").equals("") && jo.getString("imageCorrection") != null && !CgapUtil.isPositiveInt(jo.getString("imageCorrection"))) {
					invalidArgument = true;
				}
				if (!jo.getString("sharpness").equals("") && jo.getString("sharpness") != null && !CgapUtil.isPositiveInt(jo.getString("sharpness"))) {
					invalidArgument = true;
				}
				if (!jo.getString("printScaling").equals("") && jo.getString("printScaling") != null && !CgapUtil.isPositiveInt(jo.getString("printScaling"))) {
					invalidArgument = true;
				}
				if (!jo.getString("borderlessExtension").equals("") && jo.getString("borderlessExtension") != null && !CgapUtil.isPositiveInt(jo.getString("borderlessExtension"))) {
					invalidArgument = true;
				}
				if (invalidArgument) {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}

				// the settings are still applied after an argument error
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					int size = 0;
					int media = 0;
					int border = 0;
					int color = 0;
					int quality = 0;
					int inputBin = 0;
					int paperGap = 0;
					int loadMediaType = 0;
					int multiTrayType = 0;
					int multiTrayPos = 0;
					int copies = 0;
					int imagecorrection = 0;
					int sharpness = 0;
					int printscaling = 0;
					int borderlessextension = 0;
					int printColorModeIntent = 0;

					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						CsPrintSettings settings = csPrinter.getImgPrintSettings();

						size = settings.getSize();
						media = settings.getMedia();
						border = settings.getBorder();
						color = settings.getColor();
						quality = settings.getQuality();
						inputBin = settings.getInputBin();
						paperGap = settings.getPaperGap();
						loadMediaType = settings.getLoadMediaType();
						multiTrayType = settings.getMultiTrayType();
						multiTrayPos = settings.getMultiTrayPos();
						copies = settings.getCopies();
						imagecorrection = settings.getImagecorrection();
						sharpness = settings.getSharpness();
						printscaling = settings.getPrintscaling();
						borderlessextension = settings.getBorderlessextension();
						printColorModeIntent = settings.getPrintColorModeIntent();

						settings.setSize(jo.getInt("size"));
						settings.setMedia(jo.getInt("media"));

						if (csPrinter.getAvailablePrintSettings(2) != null) {
							settings.setDuplex(Integer.parseInt("1"));
						}

						if (csPrinter.getAvailablePrintSettings(3) != null) {
							if (!jo.getString("borderless").equals("")) {
								settings.setBorder(jo.getInt("borderless"));
							}
						}

						// 65535 marks a value that is not set
						if (!jo.getString("colorMode").equals("")) {
							settings.setColor(jo.getInt("colorMode"));
						}
						else {
							settings.setColor(65535);
						}

						if (!jo.getString("printQuality").equals("")) {
							settings.setQuality(jo.getInt("printQuality"));
						}
						else {
							settings.setQuality(65535);
						}

						if (!jo.getString("inputbinid").equals("")) {
							settings.setInputBin(jo.getInt("inputbinid"));
						}
						else {
							settings.setInputBin(65535);
						}

						if (!jo.getString("papergap").equals("")) {
							settings.setPaperGap(jo.getInt("papergap"));
						}
						else {
							settings.setPaperGap(65535);
						}

						if (!jo.getString("loadmedia").equals("")) {
							settings.setLoadMediaType(jo.getInt("loadmedia"));
						}
						else {
							settings.setLoadMediaType(65535);
						}

						if (!jo.getString("multiTrayType").equals("")) {
							settings.setMultiTrayType(jo.getInt("multiTrayType"));
						}
						else {
							settings.setMultiTrayType(65535);
						}

						if (!jo.getString("multiTrayObjPos").equals("")) {
							settings.setMultiTrayPos(jo.getInt("multiTrayObjPos"));
						}
						else {
							settings.setMultiTrayPos(65535);
						}

						settings.setCopies(jo.getInt("copies"));

						if (!jo.getString("imageCorrection").equals("")) {
							settings.setImagecorrection(jo.getInt("imageCorrection"));
						}
						else {
							settings.setImagecorrection(65535);
						}

						if (!jo.getString("sharpness").equals("")) {
							settings.setSharpness(jo.getInt("sharpness"));
						}
						else {
							settings.setSharpness(65535);
						}

						if (!jo.getString("printScaling").equals("")) {
							settings.setPrintscaling(jo.getInt("printScaling"));
						}
						else {
							settings.setPrintscaling(65535);
						}

						if (!jo.getString("borderlessExtension").equals("")) {
							settings.setBorderlessextension(jo.getInt("borderlessExtension"));
						}
						else {
							settings.setBorderlessextension(65535);
						}

						if (!jo.getString("printcolormodeIntent").equals("")) {
							settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
						}
						else {
							settings.setColorModeIntent(65535);
						}

						if (csPrinter.isPrintableSettings(settings)) {
						}
						else {
							settings.setSize(size);
							settings.setMedia(media);
							settings.setBorder(border);
							settings.setColor(color);
							settings.setQuality(quality);
							settings.setInputBin(inputBin);
							settings.setPaperGap(paperGap);
							settings.setLoadMediaType(loadMediaType);
							settings.setMultiTrayType(multiTrayType);
							settings.setMultiTrayPos(multiTrayPos);
							settings.setCopies(copies);
							settings.setImagecorrection(imagecorrection);
							settings.setSharpness(sharpness);
							settings.setPrintscaling(printscaling);
							settings.setBorderlessextension(borderlessextension);
							settings.setColorModeIntent(printColorModeIntent);

							result.put("result", "false");
							result.put("code", "2007");
							result.put("message", "Invalid values error");
						}
					}
					else {

						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings settings = lfPrinter.getImgPrintSettings();

						settings.getSize();
						settings.getMediaType();
						settings.getBorder();
						settings.getColor();
						settings.getQuality();
						settings.getInputBin();
						settings.getPaperGap();
						settings.getLoadMediaType();
						settings.getMultiTrayType();
						settings.getMultiTrayPos();
						settings.getPrintPurpose();
						settings.getColorModeIntent();
						settings.getOrient();
						settings.getRollFit();
						settings.getpaperSave();
						settings.getGrayScaleThroughMode();
						settings.getImageRotate();
						settings.getFitPage();
						settings.getResolution();
						settings.getCustomWidth();
						settings.getCustomHeight();
						settings.getCopies();

						int paperSize = jo.getInt("size");
						settings.setSize(paperSize);

						int borderless = 0;
						if (lfPrinter.getAvailablePrintSettings(3) != null) {
							if (!jo.getString("borderless").equals("")) {
								borderless = jo.getInt("borderless");
								settings.setBorder(borderless);
							}
						}

						if (!jo.getString("colorMode").equals("")) {
							settings.setColor(jo.getInt("colorMode"));
						}
						else {
							settings.setColor(65535);
						}

						if (!jo.getString("printQuality").equals("")) {
							settings.setQuality(jo.getInt("printQuality"));
						}
						else {
							settings.setQuality(65535);
						}

						int inputBinId = 0;
						if (!jo.getString("inputbinid").equals("")) {
							inputBinId = jo.getInt("inputbinid");
							settings.setInputBin(inputBinId);
						}
						else {
							settings.setInputBin(65535);
						}

						if (!jo.getString("printPurpose").equals("")) {
							settings.setPrintPurpose(jo.getInt("printPurpose"));
						}
						else {
							settings.setPrintPurpose(65535);
						}

						if (!jo.getString("printcolormodeIntent").equals("")) {
							settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
						}
						else {
							settings.setColorModeIntent(65535);
						}

						if (!jo.getString("paperOrient").equals("")) {
							settings.setOrient(jo.getInt("paperOrient"));
						}
						else {
							settings.setOrient(65535);
						}

						Integer rollFit = 0;

						if (!jo.getString("rollfit").equals("")) {
							settings.setRollFit(jo.getInt("rollfit"));
						}
						else {
							settings.setRollFit(65535);
						}

						if (!jo.getString("paperSave").equals("")) {
							settings.setPaperSave(jo.getInt("paperSave"));
						}
						else {
							settings.setPaperSave(65535);
						}

						if (!jo.getString("grayscaleThroughMode").equals("")) {
							settings.setPrefPrintSettingGrayScaleThrough(jo.getInt("grayscaleThroughMode"));
						}
						else {
							settings.setPrefPrintSettingGrayScaleThrough(65535);
						}

						int rotate = 0;
						if (!jo.getString("rotate").equals("")) {
							rotate = jo.getInt("rotate");
							settings.setImageRotate(rotate);
						}
						else {
							settings.setImageRotate(65535);
						}

						if (!jo.getString("fitPage").equals("")) {
							settings.setFitPage(jo.getInt("fitPage"));
						}
						else {
							settings.setFitPage(65535);
						}

						if (!jo.getString("renderingResolution").equals("")) {
							settings.setResolution(jo.getInt("renderingResolution"));
						}
						else {
							settings.setResolution(65535);
						}

						int papersizeCustomWidth = 0;
						int papersizeCustomHeight = 0;
						if (!jo.getString("papersizeCustomWidth").equals("")) {
							if (!jo.getString("papersizeCustomHeight").equals("")) {
								papersizeCustomWidth = jo.getInt("papersizeCustomWidth");
								papersizeCustomHeight = jo.getInt("papersizeCustomHeight");
								settings.setCustomSize(papersizeCustomWidth, papersizeCustomHeight);
							}
							else {
								settings.setCustomSize(0, 0);
							}
						}
						else {
							settings.setCustomSize(0, 0);
						}

						// index of the selected input bin; equals the bin count when it is not found
						int inputbinIndex;
						for (inputbinIndex = 0; inputbinIndex < lfPrinter.getCapInputBinLength(); inputbinIndex++) {
							if (inputBinId == lfPrinter.getCapInputBinId(inputbinIndex)) {
								break;
							}
						}

						CNLFMargin layoutMargin = new CNLFMargin();

						long printAreaLeft = 0;
						long printAreaTop = 0;

						if (borderless == 1) {
							long [] inputBinMarginBorderArray = lfPrinter.getCapInputBinMarginBorder(inputbinIndex);
							layoutMargin.set(inputBinMarginBorderArray[0], inputBinMarginBorderArray[2], inputBinMarginBorderArray[3], inputBinMarginBorderArray[1]);
							printAreaLeft = inputBinMarginBorderArray[0];
							printAreaTop = inputBinMarginBorderArray[1];
						}
						else {
							int[] inputBinMarginBorderlessArray = lfPrinter.getCapInputBinMarginBorderless(inputbinIndex);
							layoutMargin.set(inputBinMarginBorderlessArray[0], inputBinMarginBorderlessArray[2], inputBinMarginBorderlessArray[3], inputBinMarginBorderlessArray[1]);
							printAreaLeft = inputBinMarginBorderlessArray[0];
							printAreaTop = inputBinMarginBorderlessArray[1];
						}

						// 81 is the user defined (custom) paper size
						if (paperSize == 81) {

							settings.setPrintArea(
								(int)printAreaTop,
								(int)printAreaLeft,
								(int)(papersizeCustomWidth - (printAreaLeft*2)),
								(int)(papersizeCustomHeight - (printAreaLeft*2)));
							settings.setSize(81);
						}
						else {
							CNLFPrintareaSize printAreaSize = new CNLFPrintareaSize();
							CNLFFixedSizePrintInformation layoutFixedSizePrintInformation = new CNLFFixedSizePrintInformation();
							layoutFixedSizePrintInformation.set(paperSize, layoutMargin, 600L);
							//calculate fixed size print area
							CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(layoutFixedSizePrintInformation, printAreaSize);

							//Layout Information calculation
							CNLFPrintsettings layoutPrintSettings = new CNLFPrintsettings();
							CNLFLayoutInformation layoutInformation = new CNLFLayoutInformation();

							layoutPrintSettings.imagePixelWidth = printAreaSize.printAreaPixelWidth;
							layoutPrintSettings.imagePixelHeight = printAreaSize.printAreaPixelHeight;
							layoutPrintSettings.borderless = settings.getBorder();
							layoutPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED;
							layoutPrintSettings.paperSize = settings.getSize();
							if (settings.getResolution() == 2) {
								layoutPrintSettings.dpi = 600L;
							}
							else {
								layoutPrintSettings.dpi = 300L;
							}

							layoutPrintSettings.rotateManual = rotate;

							if (printAreaLeft < 0) {
								layoutPrintSettings.maxMargin = -1*printAreaLeft;
							}
							else {
								layoutPrintSettings.maxMargin = printAreaLeft;
							}

							// input bin 37 is cut paper, 38 to 40 are roll paper
							if (inputBinId == 37) {
								layoutPrintSettings.inputbinType = CNLF_Define.CNLF_INPUTBIN_TYPE_CUT;
							}
							else if ((inputBinId == 38) ||
									   (inputBinId == 39) ||
									   (inputBinId == 40)) {
								layoutPrintSettings.inputbinType = CNLF_Define.CNLF_INPUTBIN_TYPE_ROLL;
							}
							CNLFCalcLayoutInformation.cnlfGetLayoutInformation(layoutPrintSettings, layoutInformation);
							settings.setPrintArea((int)printAreaTop,(int)printAreaLeft,
								(int)layoutInformation.printAreaWidth, (int)layoutInformation.printAreaHeight);
						}

						settings.setCopies(jo.getInt("copies"));
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			} catch (CLSS_Exception e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("setCurrentDocSettings")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				if ((!CgapUtil.isPositiveInt(jo.getString("size")) && !jo.getString("size").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("media")) && !jo.getString("media").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("duplex")) && !jo.getString("duplex").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("colorMode")) && !jo.getString("colorMode").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printQuality")) && !jo.getString("printQuality").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("inputbinid")) && !jo.getString("inputbinid").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("papergap")) && !jo.getString("papergap").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("loadmedia")) && !jo.getString("loadmedia").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("copies")) && !jo.getString("copies").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("multiTrayType")) && !jo.getString("multiTrayType").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("multiTrayObjPos")) && !jo.getString("multiTrayObjPos").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printPurpose")) && !jo.getString("printPurpose").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printcolormodeIntent")) && !jo.getString("printcolormodeIntent").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("paperOrient")) && !jo.getString("paperOrient").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("rollfit")) && !jo.getString("rollfit").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("paperSave")) && !jo.getString("paperSave").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("grayscaleThroughMode")) && !jo.getString("grayscaleThroughMode").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("rotate")) && !jo.getString("rotate").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("fitPage")) && !jo.getString("fitPage").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("renderingResolution")) && !jo.getString("renderingResolution").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("papersizeCustomWidth")) && !jo.getString("papersizeCustomWidth").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("papersizeCustomHeight")) && !jo.getString("papersizeCustomHeight").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("imageCorrection")) && !jo.getString("imageCorrection").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("sharpness")) && !jo.getString("sharpness").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("printScaling")) && !jo.getString("printScaling").equals("")) ||
					(!CgapUtil.isPositiveInt(jo.getString("borderlessExtension")) && !jo.getString("borderlessExtension").equals(""))) {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				} else {
					if (Integer.parseInt(jo.getString("copies")) < 1 || Integer.parseInt(jo.getString("copies")) > 100) {
						result.put("result", "false");
						result.put("code", "2002");
						result.put("message", "Argument error");
					} else {
						IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
						if (targetPrinter != null) {
							int size = 0;
							int media = 0;
							int duplex = 0;
							int color = 0;
							int quality = 0;
							int inputBin = 0;
							int paperGap = 0;
							int loadMediaType = 0;
							int multiTrayType = 0;
							int multiTrayPos = 0;
							int copies = 0;
							int imagecorrection = 0;
							int sharpness = 0;
							int printscaling = 0;
							int borderlessextension = 0;
							int printColorModeIntent = 0;


							if (targetPrinter instanceof IjCsPrinter) {
								IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
								CsPrintSettings settings = csPrinter.getDocPrintSettings();

								size = settings.getSize();
								media = settings.getMedia();
								duplex = settings.getDuplex();
								color = settings.getColor();
								quality = settings.getQuality();
								inputBin = settings.getInputBin();
								paperGap = settings.getPaperGap();
								loadMediaType = settings.getLoadMediaType();
								multiTrayType = settings.getMultiTrayType();
								multiTrayPos = settings.getMultiTrayPos();
								copies = settings.getCopies();
								imagecorrection = settings.getImagecorrection();
								sharpness = settings.getSharpness();
								printscaling = settings.getPrintscaling();
								borderlessextension = settings.getBorderlessextension();
								printColorModeIntent = settings.getPrintColorModeIntent();

								settings.setSize(jo.getInt("size"));
								settings.setMedia(jo.getInt("media"));
								if (!jo.getString("duplex").equals("")) {
									settings.setDuplex(jo.getInt("duplex"));
								}
								else {
									settings.setDuplex(65535);
								}

								if (csPrinter.getAvailablePrintSettings(3) != null) {
									settings.setBorder(Integer.parseInt("1"));
								}


								if (!jo.getString("colorMode").equals("")) {
									settings.setColor(jo.getInt("colorMode"));
								}
								else {
									settings.setColor(65535);
								}

								if (!jo.getString("printQuality").equals("")) {
									settings.setQuality(jo.getInt("printQuality"));
								}
								else {
									settings.setQuality(65535);
								}

								if (!jo.getString("inputbinid").equals("")) {
									settings.setInputBin(jo.getInt("inputbinid"));
								}
								else {
									settings.setInputBin(65535);
								}

								if (!jo.getString("papergap").equals("")) {
									settings.setPaperGap(jo.getInt("papergap"));
								}
								else {
									settings.setPaperGap(65535);
								}

								if (!jo.getString("loadmedia").equals("")) {
									settings.setLoadMediaType(jo.getInt("loadmedia"));
								}
								else {
									settings.setLoadMediaType(65535);
								}

								if (!jo.getString("multiTrayType").equals("")) {
									settings.setMultiTrayType(jo.getInt("multiTrayType"));
								}
								else {
									settings.setMultiTrayType(65535);
								}

								if (!jo.getString("multiTrayObjPos").equals("")) {
									settings.setMultiTrayPos(jo.getInt("multiTrayObjPos"));
								}
								else {
									settings.setMultiTrayPos(65535);
								}

								settings.setCopies(jo.getInt("copies"));

								if (!jo.getString("imageCorrection").equals("")) {
									settings.setImagecorrection(jo.getInt("imageCorrection"));
								}
								else {
									settings.setImagecorrection(65535);
								}

								if (!jo.getString("sharpness").equals("")) {
									settings.setSharpness(jo.getInt("sharpness"));
								}
								else {
									settings.setSharpness(65535);
								}

								if (!jo.getString("printScaling").equals("")) {
									settings.setPrintscaling(jo.getInt("printScaling"));
								}
								else {
									settings.setPrintscaling(65535);
								}

								if (!jo.getString("borderlessExtension").equals("")) {
									settings.setBorderlessextension(jo.getInt("borderlessExtension"));
								}
								else {
									settings.setBorderlessextension(65535);
								}

								if (!jo.getString("printcolormodeIntent").equals("")) {
									settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
								}
								else {
									settings.setColorModeIntent(65535);
								}

								if (csPrinter.isPrintableSettings(settings)) {
								}
								else {
									settings.setSize(size);
									settings.setMedia(media);
									settings.setDuplex(duplex);
									settings.setColor(color);
									settings.setQuality(quality);
									settings.setInputBin(inputBin);
									settings.setPaperGap(paperGap);
									settings.setLoadMediaType(loadMediaType);
									settings.setMultiTrayType(multiTrayType);
									settings.setMultiTrayPos(multiTrayPos);
									settings.setCopies(copies);
									settings.setImagecorrection(imagecorrection);
									settings.setSharpness(sharpness);
									settings.setPrintscaling(printscaling);
									settings.setBorderlessextension(borderlessextension);
									settings.setColorModeIntent(printColorModeIntent);

									result.put("result", "false");
									result.put("code", "2007");
									result.put("message", "Invalid values error");
								}
							}
							else {
								IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
								LfPrintSettings settings = lfPrinter.getDocPrintSettings();

								settings.getSize();
								settings.getMediaType();
								settings.getDuplex();
								settings.getColor();
								settings.getQuality();
								settings.getInputBin();
								settings.getPaperGap();
								settings.getLoadMediaType();
								settings.getMultiTrayType();
								settings.getMultiTrayPos();
								settings.getPrintPurpose();
								settings.getColorModeIntent();
								settings.getOrient();
								settings.getRollFit();
								settings.getpaperSave();
								settings.getGrayScaleThroughMode();
								settings.getImageRotate();
								settings.getFitPage();
								settings.getResolution();
								settings.getCustomWidth();
								settings.getCustomHeight();
								settings.getCopies();

								settings.setSize(jo.getInt("size"));
								if (lfPrinter.getAvailablePrintSettings(3) != null) {
									settings.setBorder(Integer.parseInt("1"));
								}


								if (!jo.getString("colorMode").equals("")) {
									settings.setColor(jo.getInt("colorMode"));
								}
								else {
									settings.setColor(65535);
								}

								if (!jo.getString("printQuality").equals("")) {
									settings.setQuality(jo.getInt("printQuality"));
								}
								else {
									settings.setQuality(65535);
								}


								if (!jo.getString("inputbinid").equals("")) {
									settings.setInputBin(jo.getInt("inputbinid"));
								}
								else {
									settings.setInputBin(65535);
								}

								if (!jo.getString("printPurpose").equals("")) {
									settings.setPrintPurpose(jo.getInt("printPurpose"));
								}
								else {
									settings.setPrintPurpose(65535);
								}

								if (!jo.getString("printcolormodeIntent").equals("")) {
									settings.setColorModeIntent(jo.getInt("printcolormodeIntent"));
								}
								else {
									settings.setColorModeIntent(65535);
								}

								if (!jo.getString("paperOrient").equals("")) {
									settings.setOrient(jo.getInt("paperOrient"));
								}
								else {
									settings.setOrient(65535);
								}

								if (!jo.getString("rollfit").equals("")) {
									settings.setRollFit(jo.getInt("rollfit"));
								}
								else {
									settings.setRollFit(65535);
								}

								if (!jo.getString("paperSave").equals("")) {
									settings.setPaperSave(jo.getInt("paperSave"));
								}
								else {
									settings.setPaperSave(65535);
								}

								if (!jo.getString("grayscaleThroughMode").equals("")) {
									settings.setPrefPrintSettingGrayScaleThrough(jo.getInt("grayscaleThroughMode"));
								}
								else {
									settings.setPrefPrintSettingGrayScaleThrough(65535);
								}

								if (!jo.getString("rotate").equals("")) {
									settings.setImageRotate(jo.getInt("rotate"));
								}
								else {
									settings.setImageRotate(65535);
								}

								if (!jo.getString("fitPage").equals("")) {
									settings.setFitPage(jo.getInt("fitPage"));
								}
								else {
									settings.setFitPage(65535);
								}

								if (!jo.getString("renderingResolution").equals("")) {
									settings.setResolution(jo.getInt("renderingResolution"));
								}
								else {
									settings.setResolution(65535);
								}

								// Integer.MAX_VALUE marks a custom dimension that is not set
								if (!jo.getString("papersizeCustomWidth").equals("")) {
									Integer customWidth = jo.getInt("papersizeCustomWidth");
									if (!jo.getString("papersizeCustomHeight").equals("")) {
										Integer customHeight = jo.getInt("papersizeCustomHeight");
										settings.setCustomSize(customWidth, customHeight);
									}
									else {
										settings.setCustomSize(customWidth, Integer.MAX_VALUE);
									}
								}
								else {
									if (!jo.getString("papersizeCustomHeight").equals("")) {
										Integer customHeight = jo.getInt("papersizeCustomHeight");
										settings.setCustomSize(Integer.MAX_VALUE, customHeight);
									}
									else {
										settings.setCustomSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
									}
								}

								settings.setCopies(jo.getInt("copies"));
							}
						}
						else {
							result.put("result", "false");
							result.put("code", "2002");
							result.put("message", "Argument error");
						}
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("setCurrentImgSettings2Default")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						int ret = csPrinter.applyDefaultImgPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						int ret = lfPrinter.applyDefaultImgPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2006");
					result.put("message", "Setting values error");
				}

			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2006");
				result.put("message", "Setting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("setCurrentDocSettings2Default")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						int ret = csPrinter.applyDefaultDocPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						int ret = lfPrinter.applyDefaultDocPrintSettings();
						if (ret != 0) {
							result.put("result", "false");
							result.put("code", "2006");
							result.put("message", "Setting values error");
						}
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2006");
					result.put("message", "Setting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2006");
				result.put("message", "Setting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("checkImgSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					boolean ret = true;
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						ret = csPrinter.isPrintableSettings(csPrinter.getImgPrintSettings());
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings lfPrinterSettings = lfPrinter.getImgPrintSettings();
					}
					if (ret) {
						result.put("result", "true");
					}
					else {
						result.put("result", "false");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			callbackContext.success(result);
		} else if (action.equals("checkDocSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					boolean ret = true;
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						ret = csPrinter.isPrintableSettings(csPrinter.getDocPrintSettings());
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings lfPrinterSettings = lfPrinter.getDocPrintSettings();
					}
					if (ret) {
						result.put("result", "true");
					}
					else {
						result.put("result", "false");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			callbackContext.success(result);
		} else if (action.equals("getPrinterStatus")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			result.put("code", "2021");
			result.put("message", "Not support API error");
			callbackContext.error(result);
		} else if (action.equals("getPrintableAreaForRollFit")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			result.put("code", "2021");
			result.put("message", "Not support API error");
			callbackContext.error(result);
		} else if (action.equals("getPrintableAreaForRollFit2")) {
			JSONObject result = new JSONObject();
			bindWifiNetwork("getPrintableAreaForRollFit2");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjLfPrinter lfPrinter = (IjLfPrinter) getPrinter(jo.getString("printerId"));
				if (lfPrinter != null) {
					LfPrintSettings settings = lfPrinter.getImgPrintSettings();
					CNLFPrintsettings layoutPrintSettings = new CNLFPrintsettings();
					CNLFLayoutInformation layoutInformation = new CNLFLayoutInformation();
					String printableWidth = jo.getString("width");
					String printableHeight = jo.getString("height");
					String rollPaperWidth = jo.getString("rollWidth");

					layoutPrintSettings.imagePixelWidth = Long.parseLong(printableWidth);
					layoutPrintSettings.imagePixelHeight = Long.parseLong(printableHeight);
					layoutPrintSettings.rollPaperWidth = Long.parseLong(rollPaperWidth);
					layoutPrintSettings.borderless = settings.getBorder();
					layoutPrintSettings.paperSizeType = CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT;
					if (settings.getResolution() == 2) {
						layoutPrintSettings.dpi = 600L;
					}
					else {
						layoutPrintSettings.dpi = 300L;
					}
					layoutPrintSettings.rotateManual = settings.getImageRotate();
					if (settings.getPrintAreaLeft() < 0) {
						layoutPrintSettings.maxMargin = settings.getPrintAreaLeft() * -1;
					}
					else {
						layoutPrintSettings.maxMargin = settings.getPrintAreaLeft();
					}
					CNLFCalcLayoutInformation.cnlfGetLayoutInformation(layoutPrintSettings, layoutInformation);
					JSONObject printableArea = new JSONObject();
					int inputBin = settings.getInputBin();
					int border = settings.getBorder();
					// index of the selected input bin; equals the bin count when it is not found
					int inputbinIndex;
					for (inputbinIndex = 0; inputbinIndex < lfPrinter.getCapInputBinLength(); inputbinIndex++) {
						if (inputBin == lfPrinter.getCapInputBinId(inputbinIndex)) {
							break;
						}
					}
					CNLFMargin layoutMargin = new CNLFMargin();

					if (border == 1) {
						long [] inputBinMarginBorderArray = lfPrinter.getCapInputBinMarginBorder(inputbinIndex);
						layoutMargin.set(inputBinMarginBorderArray[0], inputBinMarginBorderArray[2], inputBinMarginBorderArray[3], inputBinMarginBorderArray[1]);
					}
					else {
						int[] inputBinMarginBorderlessArray = lfPrinter.getCapInputBinMarginBorderless(inputbinIndex);
						layoutMargin.set(inputBinMarginBorderlessArray[0], inputBinMarginBorderlessArray[2], inputBinMarginBorderlessArray[3], inputBinMarginBorderlessArray[1]);
					}

					printableArea.put("width", layoutInformation.printAreaWidth);
					printableArea.put("height", layoutInformation.printAreaHeight);
					printableArea.put("customWidth", layoutInformation.customPaperWidth);
					printableArea.put("customHeight", layoutInformation.customPaperHeight);
					printableArea.put("marginTop", layoutMargin.topMargin);
					printableArea.put("marginBottom", layoutMargin.bottomMargin);
					printableArea.put("marginRight", layoutMargin.rightMargin);
					printableArea.put("marginLeft", layoutMargin.leftMargin);
					result.put("printableArea", printableArea);
					result.put("result", "true");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			catch (CLSS_Exception e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}

			unbindWifiNetwork("getPrintableAreaForRollFit2");
			callbackContext.success(result);
		} else if (action.equals("getRollWidthList")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printID = jo.getString("printerId");

				if (CgapUtil.isWifiStateEnabled(mContext)) {
					bindWifiNetwork("getRollWidthList");
					IjPrinter targetPrinter = getPrinter(printID);
					if (targetPrinter != null) {
						if (targetPrinter instanceof IjLfPrinter) {
							IjLfPrinter lfpr = (IjLfPrinter) targetPrinter;
							int ret = lfpr.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
							if (ret == 0) {
								JSONObject rollWidthJsonObj = new JSONObject();
								for (int idx = 0; idx < lfpr.getCapInputBinLength(); idx++) {
									JSONObject oneRollWidthJsonObj = new JSONObject();
									int inputbinId = lfpr.getCapInputBinId(idx);
									oneRollWidthJsonObj.put("width", lfpr.getPaperSizeWidth(lfpr.getCapInputBin(idx)));
									rollWidthJsonObj.put(String.valueOf(inputbinId), oneRollWidthJsonObj);
								}
								result.put("printableArea", rollWidthJsonObj);
								result.put("result", "true");
							}
							else {
								result.put("result", "false");
								result.put("code", "2003");
								result.put("message", "Getting values error");
							}
						}
						else {
							result.put("result", "false");
						}
					}
				}
				else {
					result.put("result", "false");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			unbindWifiNetwork("getRollWidthList");
			callbackContext.success(result);
		} else if (action.equals("setPrinterName")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jsonObj = new JSONObject(args.getString(0));
				String printID = jsonObj.getString("printerId");
				String printName = jsonObj.getString("printerName");
				IjPrinter targetPrinter = getPrinter(printID);

				if (targetPrinter != null) {
					targetPrinter.setNickname(printName);
				}
				else {
					result.put("result", "false");
					result.put("code", "2002");
					result.put("message", "Argument error");
				}

			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("createImgJob")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					int ret = 0;
					// the Wi-Fi network is released only when it has been bound
					boolean bound = false;

					try {
						JSONObject jo = new JSONObject(args.getString(0));
						String printID = jo.getString("printerId");
						result.put("result", "false");
						String printImage = jo.getString("printImage");
						File tmpfile = new File(printImage);
						if (tmpfile.exists() && tmpfile.isFile()) {
							String stringUri = "file://" + printImage;
							PrintJobFactory factory = new PrintJobFactory(mContext);
							PrintFile printImageFile = new PrintFile(Uri.parse(stringUri));
							mFiles.clear();
							mFiles.add(printImageFile);

							IjPrinter targetPrinter = getPrinter(printID);
							if (targetPrinter != null) {
								int appId = jo.getInt("applicationId");
								if (targetPrinter instanceof IjCsPrinter) {
									IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
									CsPrintSettings setting = new CsPrintSettings();
									bindWifiNetwork("createImgJob");
									bound = true;
									ret = csPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setMedia(csPrinter.getImgPrintSettings().getMedia());
										setting.setSize(csPrinter.getImgPrintSettings().getSize());
										setting.setDuplex(csPrinter.getImgPrintSettings().getDuplex());
										setting.setBorder(csPrinter.getImgPrintSettings().getBorder());
										setting.setColor(csPrinter.getImgPrintSettings().getColor());
										setting.setQuality(csPrinter.getImgPrintSettings().getQuality());
										setting.setInputBin(csPrinter.getImgPrintSettings().getInputBin());
										setting.setPaperGap(csPrinter.getImgPrintSettings().getPaperGap());
										setting.setLoadMediaType(csPrinter.getImgPrintSettings().getLoadMediaType());
										setting.setMultiTrayType(csPrinter.getImgPrintSettings().getMultiTrayType());
										setting.setMultiTrayPos(csPrinter.getImgPrintSettings().getMultiTrayPos());
										setting.setCopies(csPrinter.getImgPrintSettings().getCopies());
										setting.setImagecorrection(csPrinter.getImgPrintSettings().getImagecorrection());
										setting.setSharpness(csPrinter.getImgPrintSettings().getSharpness());
										setting.setPrintscaling(csPrinter.getImgPrintSettings().getPrintscaling());
										setting.setBorderlessextension(csPrinter.getImgPrintSettings().getBorderlessextension());
										setting.setColorModeIntent(csPrinter.getImgPrintSettings().getPrintColorModeIntent());

										//Check all settings in high level
										if ((setting.getMedia()==-1) ||
										    (setting.getSize()==-1) ||
										    (setting.getDuplex()==-1) ||
										    (setting.getBorder()==-1) ||
										    (setting.getColor()==-1) ||
										    (setting.getQuality()==-1) ||
										    (setting.getInputBin()==-1) ||
										    (setting.getPaperGap()==-1) ||
										    (setting.getLoadMediaType()==-1) ||
										    (setting.getMultiTrayType()==-1) ||
										    (setting.getMultiTrayPos()==-1)) {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										} else {
											try {
												PrintProperties properties = new PrintProperties(mFiles);
												{
													mJob = (CsPrintJob) factory.createPrintJob(csPrinter, setting, properties, appId);
													result.put("result", "true");
													result.put("jobId", mJob.getJobId());
												}
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
								else {
									IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
									LfPrintSettings setting = new LfPrintSettings();
									bindWifiNetwork("createImgJob");
									bound = true;

									ret = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setSize(lfPrinter.getImgPrintSettings().getSize());
										setting.setBorder(lfPrinter.getImgPrintSettings().getBorder());
										setting.setColor(lfPrinter.getImgPrintSettings().getColor());
										setting.setQuality(lfPrinter.getImgPrintSettings().getQuality());
										setting.setInputBin(lfPrinter.getImgPrintSettings().getInputBin());
										setting.setPrintPurpose(lfPrinter.getImgPrintSettings().getPrintPurpose());
										setting.setColorModeIntent(lfPrinter.getImgPrintSettings().getColorModeIntent());
										setting.setOrient(lfPrinter.getImgPrintSettings().getOrient());
										setting.setRollFit(lfPrinter.getImgPrintSettings().getRollFit());
										setting.setPaperSave(lfPrinter.getImgPrintSettings().getpaperSave());
										setting.setPrefPrintSettingGrayScaleThrough(lfPrinter.getImgPrintSettings().getGrayScaleThroughMode());
										setting.setImageRotate(lfPrinter.getImgPrintSettings().getImageRotate());
										setting.setFitPage(lfPrinter.getImgPrintSettings().getFitPage());
										setting.setResolution(lfPrinter.getImgPrintSettings().getResolution());
										setting.setCustomSize(lfPrinter.getImgPrintSettings().getCustomWidth(), lfPrinter.getImgPrintSettings().getCustomHeight());
										setting.setPrintArea(lfPrinter.getImgPrintSettings().getPrintAreaLeft(),
															lfPrinter.getImgPrintSettings().getPrintAreaTop(),
															lfPrinter.getImgPrintSettings().getPrintAreaWidth(),
															lfPrinter.getImgPrintSettings().getPrintAreaHeight());
										setting.setRollPaperWidth(lfPrinter.getImgPrintSettings().getRollPaperWidth());
										if (!jo.isNull("jobName")) {
											setting.setJobName(jo.getString("jobName"));
										}
										if (!jo.isNull("userName")) {
											setting.setUserName(jo.getString("userName"));
										}
										if (!jo.isNull("computerName")) {
											setting.setComputerName(jo.getString("computerName"));
										}
										if (!jo.isNull("jkey")) {
											setting.setJobKey(jo.getString("jkey"));
										}

										setting.setCopies(lfPrinter.getImgPrintSettings().getCopies());
										//Check all settings in high level
										if ((setting.getSize()!=-1) &&
										    (setting.getBorder()!=-1) &&
										    (setting.getColor()!=-1) &&
										    (setting.getInputBin()!=-1) &&
										    ((setting.getOrient()!=-1) ||
										     (setting.getRollFit()!=-1) ||
										     (setting.getImageRotate()!=-1) ||
										     (setting.getFitPage()!=-1) ||
										     (setting.getCustomWidth()!=-1) ||
										     (setting.getCustomHeight()!=-1))) {
											try {
												PrintProperties properties = new PrintProperties(mFiles);
												setting.setThroughMode(true);
												mLfJob = (LfPrintJob) factory.createPrintJob(lfPrinter, setting, properties, appId);
												result.put("result", "true");
												result.put("jobId", mLfJob.getJobId());
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										} else {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
							}
							else {
								result.put("jobId", "");
								result.put("code", "2002");
								result.put("message", "Argument error");
							}
						}
						else {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
						try {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					if (bound) {
						unbindWifiNetwork("createImgJob");
					}

					callbackContext.success(result);
				}
			});

		} else if (action.equals("createImgJobExt1")) {
			JSONObject result = new JSONObject();
			JSONObject jo = new JSONObject(args.getString(0));
			JSONArray svgArray = jo.getJSONArray("printImage");
			if (CgapUtil.isWifiStateEnabled(mContext)) {
				mAppId = jo.getInt("applicationId");
				if (!jo.isNull("jobName")) {
					mJobName = jo.getString("jobName");
				}
				mSvgJsonArray = null;
				mSvgJsonArray = new JSONArray();
				for (int i = 0; i < svgArray.length(); i++) {
					JSONObject object = new JSONObject();
					UUID uuid = UUID.randomUUID();
					JSONObject innerObject = svgArray.getJSONObject(i).getJSONObject("renderingTarget");
					object.put("id", "Print Data" + uuid.toString());
					object.put("original", innerObject.getString("contents"));
					object.put("paperWidth", innerObject.getDouble("width"));
					object.put("paperHeight", innerObject.getDouble("height"));
					object.put("scaleType", innerObject.getInt("scaleType"));
					object.put("rotateType", innerObject.getInt("rotateType"));
					object.put("marginTop", innerObject.getDouble("marginTop"));
					object.put("marginLeft", innerObject.getDouble("marginLeft"));
					object.put("marginBottom", innerObject.getDouble("marginBottom"));
					object.put("marginRight", innerObject.getDouble("marginRight"));
					object.put("type", svgArray.getJSONObject(i).getString("imageType"));
					mSvgJsonArray.put(object);
				}
				result.put("jobId", "");
				result.put("result", "true");
				callbackContext.success(result);
			}
			else {
				result.put("result", "false");
				result.put("jobId", "");
				result.put("code", "2004");
				result.put("message", "Communication error");
				callbackContext.success(result);
			}
		} else if (action.equals("createDocJob")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					int ret = 0;
					// the Wi-Fi network is released only when it has been bound
					boolean bound = false;
					try {
						JSONObject jo = new JSONObject(args.getString(0));
						String printID = jo.getString("printerId");
						String printImage = jo.getString("printImage");

						result.put("result", "false");

						File tmpfile = new File(printImage);

						if (tmpfile.exists() && tmpfile.isFile() ) {
							String stringUri = "file://" + printImage;
							PrintJobFactory factory = new PrintJobFactory(mContext);
							PrintFile filePrintFile = new PrintFile(Uri.parse(stringUri));
							mFiles.clear();
							mFiles.add(filePrintFile);

							IjPrinter targetPrinter = getPrinter(printID);
							if (targetPrinter != null) {
								int appId = jo.getInt("applicationId");
								mAppId = appId;

								if (targetPrinter instanceof IjCsPrinter) {
									IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
									CsPrintSettings setting = new CsPrintSettings();
									bindWifiNetwork("createDocJob");
									bound = true;

									ret = csPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setMedia(csPrinter.getDocPrintSettings().getMedia());
										setting.setSize(csPrinter.getDocPrintSettings().getSize());
										setting.setDuplex(csPrinter.getDocPrintSettings().getDuplex());
										setting.setBorder(csPrinter.getDocPrintSettings().getBorder());
										setting.setColor(csPrinter.getDocPrintSettings().getColor());
										setting.setQuality(csPrinter.getDocPrintSettings().getQuality());
										setting.setInputBin(csPrinter.getDocPrintSettings().getInputBin());
										setting.setPaperGap(csPrinter.getDocPrintSettings().getPaperGap());
										setting.setLoadMediaType(csPrinter.getDocPrintSettings().getLoadMediaType());
										setting.setMultiTrayType(csPrinter.getDocPrintSettings().getMultiTrayType());
										setting.setMultiTrayPos(csPrinter.getDocPrintSettings().getMultiTrayPos());
										setting.setCopies(csPrinter.getDocPrintSettings().getCopies());
										setting.setImagecorrection(csPrinter.getDocPrintSettings().getImagecorrection());
										setting.setSharpness(csPrinter.getDocPrintSettings().getSharpness());
										setting.setPrintscaling(csPrinter.getDocPrintSettings().getPrintscaling());
										setting.setBorderlessextension(csPrinter.getDocPrintSettings().getBorderlessextension());
										setting.setColorModeIntent(csPrinter.getDocPrintSettings().getPrintColorModeIntent());

										//Check all settings in high level
										if ((setting.getMedia()==-1) ||
										    (setting.getSize()==-1) ||
										    (setting.getDuplex()==-1) ||
										    (setting.getBorder()==-1) ||
										    (setting.getColor()==-1) ||
										    (setting.getQuality()==-1) ||
										    (setting.getInputBin()==-1) ||
										    (setting.getPaperGap()==-1) ||
										    (setting.getLoadMediaType()==-1) ||
										    (setting.getMultiTrayType()==-1) ||
										    (setting.getMultiTrayPos()==-1)) {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										} else {
											try {
												PrintProperties properties = new PrintProperties(mFiles);
												{
													mJob = (CsPrintJob) factory.createPrintJob(csPrinter, setting, properties, appId);
													result.put("result", "true");
													result.put("jobId", mJob.getJobId());
												}
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
								else {
									IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
									LfPrintSettings setting = new LfPrintSettings();
									bindWifiNetwork("createDocJob");
									bound = true;

									ret = lfPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
									if (ret == 0) {
										setting.setSize(lfPrinter.getDocPrintSettings().getSize());
										setting.setBorder(lfPrinter.getDocPrintSettings().getBorder());
										setting.setColor(lfPrinter.getDocPrintSettings().getColor());
										setting.setQuality(lfPrinter.getDocPrintSettings().getQuality());
										setting.setInputBin(lfPrinter.getDocPrintSettings().getInputBin());
										setting.setPrintPurpose(lfPrinter.getDocPrintSettings().getPrintPurpose());
										setting.setColorModeIntent(lfPrinter.getDocPrintSettings().getColorModeIntent());
										setting.setOrient(lfPrinter.getDocPrintSettings().getOrient());
										setting.setRollFit(lfPrinter.getDocPrintSettings().getRollFit());
										setting.setPaperSave(lfPrinter.getDocPrintSettings().getpaperSave());
										setting.setPrefPrintSettingGrayScaleThrough(lfPrinter.getDocPrintSettings().getGrayScaleThroughMode());
										setting.setImageRotate(lfPrinter.getDocPrintSettings().getImageRotate());
										setting.setFitPage(lfPrinter.getDocPrintSettings().getFitPage());
										setting.setResolution(lfPrinter.getDocPrintSettings().getResolution());
										setting.setCustomSize(lfPrinter.getDocPrintSettings().getCustomWidth(), lfPrinter.getDocPrintSettings().getCustomHeight());
										if (!jo.isNull("jobName")) {
											setting.setJobName(jo.getString("jobName"));
										}
										if (!jo.isNull("userName")) {
											setting.setUserName(jo.getString("userName"));
										}
										if (!jo.isNull("computerName")) {
											setting.setComputerName(jo.getString("computerName"));
										}
										if (!jo.isNull("jkey")) {
											setting.setJobKey(jo.getString("jkey"));
										}

										setting.setCopies(lfPrinter.getDocPrintSettings().getCopies());
										//Check all settings in high level
										if ((setting.getSize()!=-1) &&
										    (setting.getBorder()!=-1) &&
										    (setting.getColor()!=-1) &&
										    (setting.getInputBin()!=-1) &&
										    ((setting.getOrient()!=-1) ||
										     (setting.getRollFit()!=-1) ||
										     (setting.getImageRotate()!=-1) ||
										     (setting.getFitPage()!=-1) ||
										     (setting.getCustomWidth()!=-1) ||
										     (setting.getCustomHeight()!=-1))) {
											try {
												PrintProperties properties = new PrintProperties(mFiles);
												mLfJob = (LfPrintJob) factory.createPrintJob(lfPrinter, setting, properties, appId);
												result.put("result", "true");
												result.put("jobId", mLfJob.getJobId());
											} catch (JSONException e) {
												SDKCustomLog.printStackTrace(e);
												try {
													result.put("jobId", "");
													result.put("code", "2002");
													result.put("message", "Argument error");
												} catch (Exception e2) {
													e2.printStackTrace();
												}
											}
										} else {
											result.put("jobId", "");
											result.put("code", "2016");
											result.put("message", "Create job error");
										}
									} else {
										result.put("jobId", "");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}
								}
							}
							else {
								result.put("jobId", "");
								result.put("code", "2002");
								result.put("message", "Argument error");
							}
						}
						else {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
						try {
							result.put("jobId", "");
							result.put("code", "2002");
							result.put("message", "Argument error");
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}

					if (bound) {
						unbindWifiNetwork("createDocJob");
					}

					callbackContext.success(result);
				}
			});

		} else if (action.equals("destroyJob")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				int jobId = jo.getInt("jobId");
				if (mJob != null) {
					if (mJob.getJobId() == jobId) {
						mJob = null;
					}
					else {
						result.put("result", "false");
						result.put("code", "2017");
						result.put("message", "Destroy job error");
					}
				}
				else {
					if (mLfJob != null) {
						if (mLfJob.getJobId() == jobId) {
							mLfJob = null;
						}
						else {
							result.put("result", "false");
							result.put("code", "2017");
							result.put("message", "Destroy job error");
						}
					}
					else {
						result.put("result", "false");
						result.put("code", "2017");
						result.put("message", "Destroy job error");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2017");
				result.put("message", "Destroy job error");
			}
			callbackContext.success(result);
		} else if (action.equals("getCurrentImgSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					// 65535 marks a value that is not set
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						CsPrintSettings settings = csPrinter.getImgPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMedia());
						result.put("size", settings.getSize());
						if (settings.getBorder() != 65535) {
							result.put("borderless", settings.getBorder());
						}
						else {
							result.put("borderless", "");
						}
						result.put("duplex", "");
						if (settings.getColor() != 65535) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", settings.getColor());
						}
						if (settings.getQuality() != 65535) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != 65535) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != 65535) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != 65535) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != 65535) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != 65535) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						result.put("copies", settings.getCopies());
						if (settings.getImagecorrection() != 65535) {
							result.put("imageCorrection", settings.getImagecorrection());
						}
						else {
							result.put("imageCorrection", "");
						}
						if (settings.getSharpness() != 65535) {
							result.put("sharpness", settings.getSharpness());
						}
						else {
							result.put("sharpness", "");
						}
						if (settings.getPrintscaling() != 65535) {
							result.put("printScaling", settings.getPrintscaling());
						}
						else {
							result.put("printScaling", "");
						}
						if (settings.getBorderlessextension() != 65535) {
							result.put("borderlessExtension", settings.getBorderlessextension());
						}
						else {
							result.put("borderlessExtension", "");
						}
						if (settings.getPrintColorModeIntent() != 65535) {
							result.put("printcolormodeIntent", settings.getPrintColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings settings = lfPrinter.getImgPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMediaType());
						result.put("size", settings.getSize());
						if (settings.getBorder() != 65535) {
							result.put("borderless", settings.getBorder());
						}
						else {
							result.put("borderless", "");
						}
						result.put("duplex", "");
						if (settings.getColor() != 65535) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", settings.getColor());
						}
						if (settings.getQuality() != 65535) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != 65535) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != 65535) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != 65535) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != 65535) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != 65535) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						if (settings.getPrintPurpose() != 65535) {
							result.put("printPurpose", settings.getPrintPurpose());
						}
						else {
							result.put("printPurpose", "");
						}
						if (settings.getColorModeIntent() != 65535) {
							result.put("printcolormodeIntent", settings.getColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
						if (settings.getOrient() != 65535) {
							result.put("paperOrient", settings.getOrient());
						}
						else {
							result.put("paperOrient", "");
						}
						if (settings.getRollFit() != 65535) {
							result.put("rollfit", settings.getRollFit());
						}
						else {
							result.put("rollfit", "");
						}
						if (settings.getpaperSave() != 65535) {
							result.put("paperSave", settings.getpaperSave());
						}
						else {
							result.put("paperSave", "");
						}
						if (settings.getGrayScaleThroughMode() != 65535) {
							result.put("grayscaleThroughMode", settings.getGrayScaleThroughMode());
						}
						else {
							result.put("grayscaleThroughMode", "");
						}
						if (settings.getImageRotate() != 65535) {
							result.put("rotate", settings.getImageRotate());
						}
						else {
							result.put("rotate", "");
						}
						if (settings.getFitPage() != 65535) {
							result.put("fitPage", settings.getFitPage());
						}
						else {
							result.put("fitPage", "");
						}
						if (settings.getResolution() != 65535) {
							result.put("renderingResolution", settings.getResolution());
						}
						else {
							result.put("renderingResolution", "");
						}
						if (settings.getCustomWidth() != 65535) {
							result.put("papersizeCustomWidth", settings.getCustomWidth());
						}
						else {
							result.put("papersizeCustomWidth", "");
						}
						if (settings.getCustomHeight() != 65535) {
							result.put("papersizeCustomHeight", settings.getCustomHeight());
						}
						else {
							result.put("papersizeCustomHeight", "");
						}
						result.put("copies", settings.getCopies());
						result.put("imageCorrection", "");
						result.put("sharpness", "");
						result.put("printScaling", "");
						result.put("borderlessExtension", "");
					}
				}
				else {
					result.put("result", "false");
					result.put("media", "");
					result.put("size", "");
					result.put("borderless", "");
					result.put("duplex", "");
					result.put("colorMode", "");
					result.put("printQuality", "");
					result.put("inputbinid", "");
					result.put("papergap", "");
					result.put("loadmedia", "");
					result.put("multiTrayType", "");
					result.put("multiTrayObjPos", "");
					result.put("printPurpose", "");
					result.put("printcolormodeIntent", "");
					result.put("paperOrient", "");
					result.put("rollfit", "");
					result.put("paperSave", "");
					result.put("grayscaleThroughMode", "");
					result.put("rotate", "");
					result.put("fitPage", "");
					result.put("renderingResolution", "");
					result.put("papersizeCustomWidth", "");
					result.put("papersizeCustomHeight", "");
					result.put("copies", "");
					result.put("imageCorrection", "");
					result.put("sharpness", "");
					result.put("printScaling", "");
					result.put("borderlessExtension", "");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			callbackContext.success(result);
		} else if (action.equals("getCurrentDocSettings")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(jo.getString("printerId"));
				if (targetPrinter != null) {
					// 65535 marks a value that is not set
					if (targetPrinter instanceof IjCsPrinter) {
						IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
						CsPrintSettings settings = csPrinter.getDocPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMedia());
						result.put("size", settings.getSize());
						result.put("borderless", "");
						if (settings.getDuplex() != 65535) {
							result.put("duplex", settings.getDuplex());
						}
						else {
							result.put("duplex", "");
						}
						if (settings.getColor() != 65535) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", "");
						}
						if (settings.getQuality() != 65535) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != 65535) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != 65535) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != 65535) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != 65535) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != 65535) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						result.put("copies", settings.getCopies());
						if (settings.getImagecorrection() != 65535) {
							result.put("imageCorrection", settings.getImagecorrection());
						}
						else {
							result.put("imageCorrection", "");
						}
						if (settings.getSharpness() != 65535) {
							result.put("sharpness", settings.getSharpness());
						}
						else {
							result.put("sharpness", "");
						}
						if (settings.getPrintscaling() != 65535) {
							result.put("printScaling", settings.getPrintscaling());
						}
						else {
							result.put("printScaling", "");
						}
						if (settings.getBorderlessextension() != 65535) {
							result.put("borderlessExtension", settings.getBorderlessextension());
						}
						else {
							result.put("borderlessExtension", "");
						}
						if (settings.getPrintColorModeIntent() != 65535) {
							result.put("printcolormodeIntent", settings.getPrintColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
					}
					else {
						IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
						LfPrintSettings settings = lfPrinter.getDocPrintSettings();
						result.put("result", "true");
						result.put("media", settings.getMediaType());
						result.put("size", settings.getSize());
						result.put("borderless", "");
						if (settings.getDuplex() != 65535) {
							result.put("duplex", settings.getDuplex());
						}
						else {
							result.put("duplex", "");
						}
						if (settings.getColor() != 65535) {
							result.put("colorMode", settings.getColor());
						}
						else {
							result.put("colorMode", "");
						}
						if (settings.getQuality() != 65535) {
							result.put("printQuality", settings.getQuality());
						}
						else {
							result.put("printQuality", "");
						}
						if (settings.getInputBin() != 65535) {
							result.put("inputbinid", settings.getInputBin());
						}
						else {
							result.put("inputbinid", "");
						}
						if (settings.getPaperGap() != 65535) {
							result.put("papergap", settings.getPaperGap());
						}
						else {
							result.put("papergap", "");
						}
						if (settings.getLoadMediaType() != 65535) {
							result.put("loadmedia", settings.getLoadMediaType());
						}
						else {
							result.put("loadmedia", "");
						}
						if (settings.getMultiTrayType() != 65535) {
							result.put("multiTrayType", settings.getMultiTrayType());
						}
						else {
							result.put("multiTrayType", "");
						}
						if (settings.getMultiTrayPos() != 65535) {
							result.put("multiTrayObjPos", settings.getMultiTrayPos());
						}
						else {
							result.put("multiTrayObjPos", "");
						}
						if (settings.getPrintPurpose() != 65535) {
							result.put("printPurpose", settings.getPrintPurpose());
						}
						else {
							result.put("printPurpose", "");
						}
						if (settings.getColorModeIntent() != 65535) {
							result.put("printcolormodeIntent", settings.getColorModeIntent());
						}
						else {
							result.put("printcolormodeIntent", "");
						}
						if (settings.getOrient() != 65535) {
							result.put("paperOrient", settings.getOrient());
						}
						else {
							result.put("paperOrient", "");
						}
						if (settings.getRollFit() != 65535) {
							result.put("rollfit", settings.getRollFit());
						}
						else {
							result.put("rollfit", "");
						}
						if (settings.getpaperSave() != 65535) {
							result.put("paperSave", settings.getpaperSave());
						}
						else {
							result.put("paperSave", "");
						}
						if (settings.getGrayScaleThroughMode() != 65535) {
							result.put("grayscaleThroughMode", settings.getGrayScaleThroughMode());
						}
						else {
							result.put("grayscaleThroughMode", "");
						}
						if (settings.getImageRotate() != 65535) {
							result.put("rotate", settings.getImageRotate());
						}
						else {
							result.put("rotate", "");
						}
						if (settings.getFitPage() != 65535) {
							result.put("fitPage", settings.getFitPage());
						}
						else {
							result.put("fitPage", "");
						}
						if (settings.getResolution() != 65535) {
							result.put("renderingResolution", settings.getResolution());
						}
						else {
							result.put("renderingResolution", "");
						}
						if (settings.getCustomWidth() != 65535) {
							result.put("papersizeCustomWidth", settings.getCustomWidth());
						}
						else {
							result.put("papersizeCustomWidth", "");
						}
						if (settings.getCustomHeight() != 65535) {
							result.put("papersizeCustomHeight", settings.getCustomHeight());
						}
						else {
							result.put("papersizeCustomHeight", "");
						}
						result.put("copies", settings.getCopies());
						result.put("imageCorrection", "");
						result.put("sharpness", "");
						result.put("printScaling", "");
						result.put("borderlessExtension", "");
					}
				}
				else {
					result.put("result", "false");
					result.put("media", "");
					result.put("size", "");
					result.put("borderless", "");
					result.put("duplex", "");
					result.put("colorMode", "");
					result.put("printQuality", "");
					result.put("inputbinid", "");
					result.put("papergap", "");
					result.put("loadmedia", "");
					result.put("multiTrayType", "");
					result.put("multiTrayObjPos", "");
					result.put("printPurpose", "");
					result.put("printcolormodeIntent", "");
					result.put("paperOrient", "");
					result.put("rollfit", "");
					result.put("paperSave", "");
					result.put("grayscaleThroughMode", "");
					result.put("rotate", "");
					result.put("fitPage", "");
					result.put("renderingResolution", "");
					result.put("papersizeCustomWidth", "");
					result.put("papersizeCustomHeight", "");
					result.put("copies", "");
					result.put("imageCorrection", "");
					result.put("sharpness", "");
					result.put("printScaling", "");
					result.put("borderlessExtension", "");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			callbackContext.success(result);
		} else if (action.equals("getConflictList")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			callbackContext.success(result);
		} else if (action.equals("addPrinter")) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					JSONObject result = new JSONObject();
					try {
						result.put("result", "false");
						JSONObject jo = new JSONObject(args.getString(0));
						String printerId = jo.getString("printerId");
						IjPrinter targetPrinter = getPrinter(printerId);

						if (targetPrinter != null) {
							mPrinterId = printerId;
							PrinterManager manager = new PrinterManager(mContext);
							if (targetPrinter instanceof IjCsPrinter) {
								IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter;
								csPrinter.applyDefaultDeviceSettings();
								manager.savePrinter(csPrinter);
							}
							else {
								IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter;
								lfPrinter.applyDefaultDeviceSettings();
								manager.savePrinter(lfPrinter);
							}

							result.put("activeNetworkType", mActiveNetworkType);
							result.put("defaultNetworkType", mDefaultNetworkType);
							result.put("result", "true");
						}
						else {
							result.put("result", "false");
							result.put("code", "2014");
							result.put("message", "Add printer error");
						}
					} catch (JSONException e) {
						SDKCustomLog.printStackTrace(e);
					}
					callbackContext.success(result);
					mActiveNetworkType = 65535;
					mDefaultNetworkType = 65535;
				}
			});
		} else if (action.equals("removePrinter")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				if (targetPrinter != null) {
					PrinterManager manager = new PrinterManager(mContext);
					manager.deletePrinter(targetPrinter);
					printerList.remove(targetPrinter);
				}
				else {
					result.put("result", "false");
					result.put("code", "2015");
					result.put("message", "Remove printer error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("getRegisteredPrinterList")) {
			printerList.clear();
			JSONArray printerIDArray = new JSONArray();
			JSONObject jo = new JSONObject();
			try {
				PrinterManager manager = new PrinterManager(mContext);
				List<Printer> printerList2 = manager.getAllPrinters();
				jo.put("result", "true");
				for (Printer p : printerList2) {
					printerList.add((IjPrinter) p);
					JSONObject obj = new JSONObject();
					String printer_id = ((IjPrinter) p).getDeviceHash();
					if (printer_id != null) {
						obj.put("printerId", printer_id);
						obj.put("printerModelName", p.getModelName());
						printerIDArray.put(obj);
					}
					else {
						jo.put("result", "false");
						jo.put("code", "2003");
						jo.put("message", "Getting values error");
						printerIDArray = new JSONArray();
						break;
					}
				}
				jo.put("printers", printerIDArray);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				jo.put("result", "false");
				jo.put("printers", "");
				jo.put("code", "2003");
				jo.put("message", "Getting values error");
			}
			callbackContext.success(jo);
		} else if (action.equals("setDefaultPrinter")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				boolean isRegisteredPrinter = false;
				if (targetPrinter != null) {
					mPrinterId = printerId;
					PrinterManager manager = new PrinterManager(mContext);
					List<Printer> printerList2 = manager.getAllPrinters();
					for (Printer p : printerList2) {
						if (((IjPrinter) p).getDeviceId().equals(targetPrinter.getDeviceId())) {
							manager.setSelectedPrinter(targetPrinter);
							isRegisteredPrinter = true;
							break;
						}
					}
				}
				if (!isRegisteredPrinter) {
					result.put("result", "false");
					result.put("code", "2006");
					result.put("message", "Setting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2002");
				result.put("message", "Argument error");
			}
			callbackContext.success(result);
		} else if (action.equals("getDefaultPrinter")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			PrinterManager manager = new PrinterManager(mContext);
			IjPrinter selectedPrinter = (IjPrinter) manager.getSelectedPrinter();
			if (selectedPrinter != null) {
				result.put("printerId", selectedPrinter.getDeviceHash());
				result.put("printerModelName", selectedPrinter.getModelName());
			}
			else {
				result.put("printerId", "");
				result.put("printerModelName", "");
			}
			callbackContext.success(result);
		} else if (action.equals("getRegisteredPrinterNumber")) {
			JSONObject result = new JSONObject();
			PrinterManager manager = new PrinterManager(mContext);
			try {
				int printerNum = manager.getNumAllPrinters();
				result.put("result", "true");
				result.put("number", printerNum);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("number", "");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("getCapability")) {
			JSONObject jo = new JSONObject(args.getString(0));
			String printerId = jo.getString("printerId");
			IjPrinter targetPrinter = getPrinter(printerId);
			if (targetPrinter != null) {
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						JSONObject result = new JSONObject();
						mCapResult = 0;
						bindWifiNetwork("getCapability");
						try {
							IjPrinter targetPrinter_dup = fetchAndApply(targetPrinter);
							if (targetPrinter_dup != null) {
								mPrinterId = printerId;
								if (targetPrinter_dup instanceof IjCsPrinter) {
									IjCsPrinter csPrinter = (IjCsPrinter) targetPrinter_dup;
									csPrinter.getAvailablePrintSettings(1);
									csPrinter.getAvailablePrintSettings(0);
									csPrinter.getAvailablePrintSettings(4);
									csPrinter.getAvailablePrintSettings(2);
									csPrinter.getAvailablePrintSettings(3);
									csPrinter.getAvailablePrintSettings(5);
									csPrinter.getAvailablePrintSettings(6);
									csPrinter.getAvailablePrintSettings(7);
									csPrinter.getAvailablePrintSettings(8);
									csPrinter.getAvailablePrintSettings(15);

									result.put("sizeList", "");
									result.put("mediaList", "");
									result.put("colorModeList", "");
									result.put("duplexList", "");
									result.put("borderlessList", "");
									result.put("printQualityList", "");
									result.put("inputbinidList", "");
									result.put("papergapList", "");
									result.put("loadmediaList", "");
									result.put("multiTrayTypeList", "");
									result.put("multiTrayObjPosList", "");
									result.put("printPurposeList", "");
									result.put("printcolormodeIntentList", "");
									result.put("paperOrientList", "");
									result.put("rollfitList", "");
									result.put("paperSaveList", "");
									result.put("grayscaleThroughModeList", "");
									result.put("rotateList", "");
									result.put("fitPageList", "");
									result.put("renderingResolutionList", "");
									result.put("papersizeCustomWidthList", "");
									result.put("papersizeCustomHeightList", "");

									result.put("imageCorrectionList", "");
									result.put("sharpnessList", "");
									result.put("printScalingList", "");
									result.put("borderlessExtensionList", "");
									result.put("marginWideRecommendMediaList", "");
									mCapResult = csPrinter.fetchCapabilities();
									// -1 to -3 are communication failures, -10 marks that Wi-Fi is off
									if ((mCapResult == -1 || mCapResult == -2 || mCapResult == -3) && !(CgapUtil.isWifiStateEnabled(mContext))) {
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
										mCapResult = -10;
									}
									if (mCapResult == 0) {
										CsPrintSettings imgSettings = csPrinter.getImgPrintSettings();
										if (imgSettings.getMedia() == -1 && imgSettings.getSize() == -1) {
											// set default on ImgPrintSettings
											csPrinter.applyDefaultImgPrintSettings();
										}
										CsPrintSettings docSettings = csPrinter.getDocPrintSettings();
										if (docSettings.getMedia() == -1 && docSettings.getSize() == -1) {
											// set default on DocPrintSettings
											csPrinter.applyDefaultDocPrintSettings();
										}
										List<Integer> size = csPrinter.getAvailablePrintSettings(1);
										List<Integer> media = csPrinter.getAvailablePrintSettings(0);
										List<Integer> color = csPrinter.getAvailablePrintSettings(4);
										List<Integer> duplex = csPrinter.getAvailablePrintSettings(2);
										List<Integer> border = csPrinter.getAvailablePrintSettings(3);
										List<Integer> quality = csPrinter.getAvailablePrintSettings(5);
										List<Integer> inputBin = csPrinter.getAvailablePrintSettings(6);
										List<Integer> paperGap = csPrinter.getAvailablePrintSettings(7);
										List<Integer> loadMediaType = csPrinter.getAvailablePrintSettings(8);
										List<Integer> printcolormodeIntent = csPrinter.getAvailablePrintSettings(15);
										List<Integer> imagecorrection = csPrinter.getAvailablePrintSettings(29);
										List<Integer> sharpness = csPrinter.getAvailablePrintSettings(30);
										List<Integer> printScaling = csPrinter.getAvailablePrintSettings(31);
										List<Integer> borderlessExtension = csPrinter.getAvailablePrintSettings(32);
										List<Integer> recommendlist = csPrinter.getMarginWideRecommendPapertype();
										JSONObject sublistresult = new JSONObject();

										result.put("result", "true");
										result.put("sizeList",new JSONArray(size));
										result.put("mediaList",new JSONArray(media));
										if (media != null) {
											sublistresult.put("mediaList", "true");
										}
										else {
											sublistresult.put("mediaList", "false");
										}
										if (size != null) {
											sublistresult.put("sizeList", "true");
										}
										else {
											sublistresult.put("sizeList", "false");
										}

										if (color != null) {
											result.put("colorModeList", new JSONArray(color));
											sublistresult.put("colorModeList", "true");
										}
										else {
											result.put("colorModeList", "");
											sublistresult.put("colorModeList", "false");
										}
										if (duplex != null) {
											result.put("duplexList", new JSONArray(duplex));
											sublistresult.put("duplexList", "true");
										}
										else {
											result.put("duplexList", "");
											sublistresult.put("duplexList", "false");
										}
										if (border != null) {
											result.put("borderlessList", new JSONArray(border));
											sublistresult.put("borderlessList", "true");
										}
										else {
											result.put("borderlessList", "");
											sublistresult.put("borderlessList", "false");
										}
										if (quality != null) {
											result.put("printQualityList", new JSONArray(quality));
											sublistresult.put("printQualityList", "true");
										}
										else {
											result.put("printQualityList", "");
											sublistresult.put("printQualityList", "false");
										}
										if (inputBin != null) {
											result.put("inputbinidList", new JSONArray(inputBin));
											sublistresult.put("inputbinidList", "true");
										}
										else {
											result.put("inputbinidList", "");
											sublistresult.put("inputbinidList", "false");
										}
										if (paperGap != null) {
											result.put("papergapList", new JSONArray(paperGap));
											sublistresult.put("papergapList", "true");
										}
										else {
											result.put("papergapList", "");
											sublistresult.put("papergapList", "false");
										}
										if (loadMediaType != null) {
											result.put("loadmediaList", new JSONArray(loadMediaType));
											sublistresult.put("loadmediaList", "true");
										}
										else {
											result.put("loadmediaList", "");
											sublistresult.put("loadmediaList", "false");
										}
										result.put("multiTrayTypeList", "");
										sublistresult.put("multiTrayTypeList", "false");
										result.put("multiTrayObjPosList", "");
										sublistresult.put("multiTrayObjPosList", "false");
										result.put("printPurposeList", "");
										sublistresult.put("printPurposeList", "false");
										if (printcolormodeIntent != null) {
											result.put("printcolormodeIntentList", new JSONArray(printcolormodeIntent));
											sublistresult.put("printcolormodeIntentList", "true");
										}
										else {
											result.put("printcolormodeIntentList", "");
											sublistresult.put("printcolormodeIntentList", "false");
										}
										result.put("paperOrientList", "");
										sublistresult.put("paperOrientList", "false");
										result.put("rollfitList", "");
										sublistresult.put("rollfitList", "false");
										result.put("paperSaveList", "");
										sublistresult.put("paperSaveList", "false");
										result.put("grayscaleThroughModeList", "");
										sublistresult.put("grayscaleThroughModeList", "false");
										result.put("rotateList", "");
										sublistresult.put("rotateList", "false");
										result.put("fitPageList", "");
										sublistresult.put("fitPageList", "false");
										result.put("renderingResolutionList", "");
										sublistresult.put("renderingResolutionList", "false");
										result.put("papersizeCustomWidthList", "");
										sublistresult.put("papersizeCustomWidthList", "false");
										result.put("papersizeCustomHeightList", "");
										sublistresult.put("papersizeCustomHeightList", "false");
										if (imagecorrection != null) {
											result.put("imageCorrectionList", new JSONArray(imagecorrection));
											sublistresult.put("imageCorrectionList", "true");
										}
										else {
											result.put("imageCorrectionList", "");
											sublistresult.put("imageCorrectionList", "false");
										}
										if (sharpness != null) {
											result.put("sharpnessList", new JSONArray(sharpness));
											sublistresult.put("sharpnessList", "true");
										}
										else {
											result.put("sharpness", "");
											sublistresult.put("sharpnessList", "false");
										}
										if (printScaling != null) {
											result.put("printScalingList", new JSONArray(printScaling));
											sublistresult.put("printScalingList", "true");
										}
										else {
											result.put("printScalingList", "");
											sublistresult.put("printScalingList", "false");
										}
										if (borderlessExtension != null) {
											result.put("borderlessExtensionList", new JSONArray(borderlessExtension));
											sublistresult.put("borderlessExtensionList", "true");
										}
										else {
											result.put("borderlessExtensionList", "");
											sublistresult.put("borderlessExtensionList", "false");
										}
										if (recommendlist != null) {
											result.put("marginWideRecommendMediaList", new JSONArray(recommendlist));
											sublistresult.put("marginWideRecommendMediaList", "true");
										}
										else {
											result.put("marginWideRecommendMediaList", "");
											sublistresult.put("marginWideRecommendMediaList", "false");
										}
										sublistresult.put("printableArea", "true");
										sublistresult.put("printableArea2", "false");
										result.put("SupportInfo", sublistresult);

										List<CLSSPaperSizeInfo> printSizeInfo = csPrinter.getAvailablePrintSizeDetails();
										JSONObject papersizelistresult = new JSONObject();
										JSONObject border_papersizelist = new JSONObject();
										JSONObject borderless_papersizelist = new JSONObject();
										JSONObject duplex_papersizelist = new JSONObject();

										for (int idx = 0; idx < printSizeInfo.size(); idx++) {
											JSONObject papersizewidth1 = new JSONObject();
											papersizewidth1.put("width", printSizeInfo.get(idx).borderprintWidth);
											papersizewidth1.put("height", printSizeInfo.get(idx).borderprintLength);
											papersizewidth1.put("marginTop", printSizeInfo.get(idx).marginBorder[0]);
											papersizewidth1.put("marginBottom", printSizeInfo.get(idx).marginBorder[2]);
											papersizewidth1.put("marginLeft", printSizeInfo.get(idx).marginBorder[1]);
											papersizewidth1.put("marginRight", printSizeInfo.get(idx).marginBorder[3]);
											border_papersizelist.put(String.valueOf(printSizeInfo.get(idx).papersizeID), papersizewidth1);

											JSONObject papersizewidth3 = new JSONObject();
											papersizewidth3.put("width", printSizeInfo.get(idx).borderlessprintWidth);
											papersizewidth3.put("height", printSizeInfo.get(idx).borderlessprintLength);
											papersizewidth3.put("marginTop", printSizeInfo.get(idx).marginBorderless[0]);
											papersizewidth3.put("marginBottom", printSizeInfo.get(idx).marginBorderless[2]);
											papersizewidth3.put("marginLeft", printSizeInfo.get(idx).marginBorderless[1]);
											papersizewidth3.put("marginRight", printSizeInfo.get(idx).marginBorderless[3]);
											borderless_papersizelist.put(String.valueOf(printSizeInfo.get(idx).papersizeID), papersizewidth3);

											JSONObject papersizewidth2 = new JSONObject();
											papersizewidth2.put("width", printSizeInfo.get(idx).duplexprintWidth);
											papersizewidth2.put("height", printSizeInfo.get(idx).duplexprintLength);
											papersizewidth2.put("marginTop", printSizeInfo.get(idx).marginDuplex[0]);
											papersizewidth2.put("marginBottom", printSizeInfo.get(idx).marginDuplex[2]);
											papersizewidth2.put("marginLeft", printSizeInfo.get(idx).marginDuplex[1]);
											papersizewidth2.put("marginRight", printSizeInfo.get(idx).marginDuplex[3]);
											duplex_papersizelist.put(String.valueOf(printSizeInfo.get(idx).papersizeID), papersizewidth2);
										}
										papersizelistresult.put("border", border_papersizelist);
										papersizelistresult.put("borderless", borderless_papersizelist);
										papersizelistresult.put("duplex", duplex_papersizelist);
										result.put("printableArea", papersizelistresult);
									}
									else if (mCapResult == 1) {
										result.put("result", "false");
										result.put("code", "2019");
										result.put("message", "Not support printer error");
									}
									else if (mCapResult != -1 && mCapResult != -2 && mCapResult != -3) {
										if (mCapResult != -10) {
											result.put("result", "busy");
											result.put("code", "2005");
											result.put("message", "Printer busy error");
										}
									}
									else {
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}

									if (mLang.isEmpty()) {
										mLang = CgapUtil.getSystemLocale();
									}
									result.put("lang", mLang);
									result.put("printerModelName", csPrinter.getModelName());
								}
								else {
									IjLfPrinter lfPrinter = (IjLfPrinter) targetPrinter_dup;
									lfPrinter.getAvailablePrintSettings(1);
									lfPrinter.getAvailablePrintSettings(0);
									lfPrinter.getAvailablePrintSettings(4);
									lfPrinter.getAvailablePrintSettings(2);
									lfPrinter.getAvailablePrintSettings(3);
									lfPrinter.getAvailablePrintSettings(5);
									lfPrinter.getAvailablePrintSettings(6);
									lfPrinter.getAvailablePrintSettings(7);
									lfPrinter.getAvailablePrintSettings(8);
									lfPrinter.getAvailablePrintSettings(14);
									lfPrinter.getAvailablePrintSettings(15);
									lfPrinter.getAvailablePrintSettings(16);
									lfPrinter.getAvailablePrintSettings(21);
									lfPrinter.getAvailablePrintSettings(22);
									lfPrinter.getAvailablePrintSettings(23);
									lfPrinter.getAvailablePrintSettings(24);
									lfPrinter.getAvailablePrintSettings(25);
									lfPrinter.getAvailablePrintSettings(26);

									result.put("sizeList", "");
									result.put("mediaList", "");
									result.put("colorModeList", "");
									result.put("duplexList", "");
									result.put("borderlessList", "");
									result.put("printQualityList", "");
									result.put("inputbinidList", "");
									result.put("papergapList", "");
									result.put("loadmediaList", "");
									result.put("multiTrayTypeList", "");
									result.put("multiTrayObjPosList", "");
									result.put("printPurposeList", "");
									result.put("printcolormodeIntentList", "");
									result.put("paperOrientList", "");
									result.put("rollfitList", "");
									result.put("paperSaveList", "");
									result.put("grayscaleThroughModeList", "");
									result.put("rotateList", "");
									result.put("fitPageList", "");
									result.put("renderingResolutionList", "");
									result.put("papersizeCustomWidthList", "");
									result.put("papersizeCustomHeightList", "");
									result.put("papersizeCustomHeightRecommendedList", "");

									result.put("imageCorrectionList", "");
									result.put("sharpnessList", "");
									result.put("printScalingList", "");
									result.put("borderlessExtensionList", "");
									result.put("marginWideRecommendMediaList", "");
									mCapResult = lfPrinter.fetchCapabilities();
									// -1 to -3 are communication failures, -10 marks that Wi-Fi is off
									if ((mCapResult == -1 || mCapResult == -2 || mCapResult == -3) && !(CgapUtil.isWifiStateEnabled(mContext))) {
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
										mCapResult = -10;
									}
									if (mCapResult == 0) {
										if (lfPrinter.getImgPrintSettings().getSize() == -1) {
											// set default on ImgPrintSettings
											lfPrinter.applyDefaultImgPrintSettings();
										}
										if (lfPrinter.getDocPrintSettings().getSize() == -1) {
											// set default on DocPrintSettings
											lfPrinter.applyDefaultDocPrintSettings();
										}

										List<Integer> size = lfPrinter.getAvailablePrintSettings(1);
										List<Integer> media = lfPrinter.getAvailablePrintSettings(0);
										List<Integer> color = lfPrinter.getAvailablePrintSettings(4);
										List<Integer> duplex = lfPrinter.getAvailablePrintSettings(2);
										List<Integer> border = lfPrinter.getAvailablePrintSettings(3);
										List<Integer> quality = lfPrinter.getAvailablePrintSettings(5);
										List<Integer> inputBin = lfPrinter.getAvailablePrintSettings(6);
										List<Integer> paperGap = lfPrinter.getAvailablePrintSettings(7);
										List<Integer> loadMediaType = lfPrinter.getAvailablePrintSettings(8);
										List<Integer> printPurpose = lfPrinter.getAvailablePrintSettings(14);
										List<Integer> printcolormodeIntent = lfPrinter.getAvailablePrintSettings(15);
										List<Integer> paperOrient = lfPrinter.getAvailablePrintSettings(16);
										List<Integer> rollfit = lfPrinter.getAvailablePrintSettings(21);
										List<Integer> paperSave = lfPrinter.getAvailablePrintSettings(22);
										List<Integer> grayscaleThroughMode = lfPrinter.getAvailablePrintSettings(23);
										List<Integer> rotate = lfPrinter.getAvailablePrintSettings(24);
										List<Integer> fitPage = lfPrinter.getAvailablePrintSettings(25);
										List<Integer> renderingResolution = lfPrinter.getAvailablePrintSettings(26);
										long[] papersizeCustomCapsInfo_allinput = lfPrinter.getCapPaperSizeCustomWidth(0);
										List<Integer> recommendlist = lfPrinter.getMarginWideRecommendPapertype();
										JSONObject sublistresult = new JSONObject();

										result.put("result", "true");
										result.put("sizeList",new JSONArray(size));
										result.put("mediaList",new JSONArray(media));
										if (media != null) {
											sublistresult.put("mediaList", "true");
										}
										else {
											sublistresult.put("mediaList", "false");
										}
										if (size != null) {
											sublistresult.put("sizeList", "true");
										}
										else {
											sublistresult.put("sizeList", "false");
										}

										if (color != null) {
											result.put("colorModeList", new JSONArray(color));
											sublistresult.put("colorModeList", "true");
										}
										else {
											result.put("colorModeList", "");
											sublistresult.put("colorModeList", "false");
										}
										if (duplex != null) {
											result.put("duplexList", new JSONArray(duplex));
											sublistresult.put("duplexList", "true");
										}
										else {
											result.put("duplexList", "");
											sublistresult.put("duplexList", "false");
										}
										if (border != null) {
											result.put("borderlessList", new JSONArray(border));
											sublistresult.put("borderlessList", "true");
										}
										else {
											result.put("borderlessList", "");
											sublistresult.put("borderlessList", "false");
										}
										if (quality != null) {
											result.put("printQualityList", new JSONArray(quality));
											sublistresult.put("printQualityList", "true");
										}
										else {
											result.put("printQualityList", "");
											sublistresult.put("printQualityList", "false");
										}
										if (inputBin != null) {
											result.put("inputbinidList", new JSONArray(inputBin));
											sublistresult.put("inputbinidList", "true");
										}
										else {
											result.put("inputbinidList", "");
											sublistresult.put("inputbinidList", "false");
										}
										if (paperGap != null) {
											result.put("papergapList", new JSONArray(paperGap));
											sublistresult.put("papergapList", "true");
										}
										else {
											result.put("papergapList", "");
											sublistresult.put("papergapList", "false");
										}
										if (loadMediaType != null) {
											result.put("loadmediaList", new JSONArray(loadMediaType));
											sublistresult.put("loadmediaList", "true");
										}
										else {
											result.put("loadmediaList", "");
											sublistresult.put("loadmediaList", "false");
										}
										result.put("multiTrayTypeList", "");
										sublistresult.put("multiTrayTypeList", "false");
										result.put("multiTrayObjPosList", "");
										sublistresult.put("multiTrayObjPosList", "false");
										if (printPurpose != null) {
											result.put("printPurposeList", new JSONArray(printPurpose));
											sublistresult.put("printPurposeList", "true");
										}
										else {
											result.put("printPurposeList", "");
											sublistresult.put("printPurposeList", "false");
										}
										if (printcolormodeIntent != null) {
											result.put("printcolormodeIntentList", new JSONArray(printcolormodeIntent));
											sublistresult.put("printcolormodeIntentList", "true");
										}
										else {
											result.put("printcolormodeIntentList", "");
											sublistresult.put("printcolormodeIntentList", "false");
										}
										if (paperOrient != null) {
											result.put("paperOrientList", new JSONArray(paperOrient));
											sublistresult.put("paperOrientList", "true");
										}
										else {
											result.put("paperOrientList", "");
											sublistresult.put("paperOrientList", "false");
										}
										if (rollfit != null) {
											result.put("rollfitList", new JSONArray(rollfit));
											sublistresult.put("rollfitList", "true");
										}
										else {
											result.put("rollfitList", "");
											sublistresult.put("rollfitList", "false");
										}
										if (paperSave != null) {
											result.put("paperSaveList", new JSONArray(paperSave));
											sublistresult.put("paperSaveList", "true");
										}
										else {
											result.put("paperSaveList", "");
											sublistresult.put("paperSaveList", "false");
										}
										if (grayscaleThroughMode != null) {
											result.put("grayscaleThroughModeList", new JSONArray(grayscaleThroughMode));
											sublistresult.put("grayscaleThroughModeList", "true");
										}
										else {
											result.put("grayscaleThroughModeList", "");
											sublistresult.put("grayscaleThroughModeList", "false");
										}
										if (rotate != null) {
											result.put("rotateList", new JSONArray(rotate));
											sublistresult.put("rotateList", "true");
										}
										else {
											result.put("rotateList", "");
											sublistresult.put("rotateList", "false");
										}
										if (fitPage != null) {
											result.put("fitPageList", new JSONArray(fitPage));
											sublistresult.put("fitPageList", "true");
										}
										else {
											result.put("fitPageList", "");
											sublistresult.put("fitPageList", "false");
										}
										if (renderingResolution != null) {
											result.put("renderingResolutionList", new JSONArray(renderingResolution));
											sublistresult.put("renderingResolutionList", "true");
										}
										else {
											result.put("renderingResolutionList", "");
											sublistresult.put("renderingResolutionList", "false");
										}
										if (papersizeCustomCapsInfo_allinput != null) {
											sublistresult.put("papersizeCustomWidthList", "true");
											sublistresult.put("papersizeCustomHeightList", "true");
											sublistresult.put("papersizeCustomHeightRecommendedList", "true");
										}
										else {
											result.put("papersizeCustomWidthList", "");
											sublistresult.put("papersizeCustomWidthList", "false");
											result.put("papersizeCustomHeightList", "");
											sublistresult.put("papersizeCustomHeightList", "false");
											result.put("papersizeCustomHeightRecommendedList", "");
											sublistresult.put("papersizeCustomHeightRecommendedList", "false");
										}

										if (recommendlist != null) {
											result.put("marginWideRecommendMediaList", new JSONArray(recommendlist));
											sublistresult.put("marginWideRecommendMediaList", "true");
										}
										else {
											result.put("marginWideRecommendMediaList", "");
											sublistresult.put("marginWideRecommendMediaList", "false");
										}
										result.put("imageCorrectionList", "");
										sublistresult.put("imageCorrectionList", "false");
										result.put("sharpness", "");
										sublistresult.put("sharpnessList", "false");
										result.put("printScalingList", "");
										sublistresult.put("printScalingList", "false");
										result.put("borderlessExtensionList", "");
										sublistresult.put("borderlessExtensionList", "false");

										sublistresult.put("printableArea", "false");
										sublistresult.put("printableArea2", "true");
										result.put("SupportInfo", sublistresult);

										// printable area of every paper size for each input bin, with and without border
										CNLFFixedSizePrintInformation printInformation = new CNLFFixedSizePrintInformation();
										CNLFMargin borderMargin = new CNLFMargin();
										CNLFMargin borderlessMargin = new CNLFMargin();
										CNLFPrintareaSize printAreaSize = new CNLFPrintareaSize();
										JSONObject printableArea2 = new JSONObject();
										JSONObject papersizeCustomWidthList = new JSONObject();
										JSONObject papersizeCustomHeightRecommendedList = new JSONObject();

										for (int inputbin_index = 0; inputbin_index < inputBin.size(); inputbin_index++) {
											JSONObject borderSizeList = new JSONObject();
											JSONObject borderlessSizeList = new JSONObject();
											long [] inputBinMarginBorderArray = lfPrinter.getCapInputBinMarginBorder(inputbin_index);
											borderMargin.set(inputBinMarginBorderArray[0], inputBinMarginBorderArray[2], inputBinMarginBorderArray[3], inputBinMarginBorderArray[1]);
											int [] inputBinMarginBorderlessArray = lfPrinter.getCapInputBinMarginBorderless(inputbin_index);
											borderlessMargin.set(inputBinMarginBorderlessArray[0], inputBinMarginBorderlessArray[2], inputBinMarginBorderlessArray[3], inputBinMarginBorderlessArray[1]);

											for (int paper_index = 0; paper_index < size.size(); paper_index++) {
												JSONObject borderPrintSize = new JSONObject();
												printInformation.set(size.get(paper_index).intValue(), borderMargin, 600L);
												CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInformation, printAreaSize);
												borderPrintSize.put("height", printAreaSize.printAreaPixelHeight);
												borderPrintSize.put("width", printAreaSize.printAreaPixelWidth);
												borderSizeList.put(String.valueOf(size.get(paper_index)), borderPrintSize);

												JSONObject borderlessPrintSize = new JSONObject();
												printInformation.set(size.get(paper_index).intValue(), borderlessMargin, 600L);
												CNLFGetPrintAreaFixedSize.cnlfGetPrintAreaFixedSize(printInformation, printAreaSize);
												borderlessPrintSize.put("height", printAreaSize.printAreaPixelHeight);
												borderlessPrintSize.put("width", printAreaSize.printAreaPixelWidth);
												borderlessSizeList.put(String.valueOf(size.get(paper_index)), borderlessPrintSize);
											}
											JSONObject inputBinPrintableArea = new JSONObject();
											borderSizeList.put("marginTop", borderMargin.topMargin);
											borderSizeList.put("marginBottom", borderMargin.bottomMargin);
											borderSizeList.put("marginLeft", borderMargin.leftMargin);
											borderSizeList.put("marginRight", borderMargin.rightMargin);
											borderlessSizeList.put("marginTop", borderlessMargin.topMargin);
											borderlessSizeList.put("marginBottom", borderlessMargin.bottomMargin);
											borderlessSizeList.put("marginLeft", borderlessMargin.leftMargin);
											borderlessSizeList.put("marginRight", borderlessMargin.rightMargin);
											inputBinPrintableArea.put("border", borderSizeList);
											inputBinPrintableArea.put("borderless", borderlessSizeList);
											printableArea2.put(String.valueOf(inputBin.get(inputbin_index)), inputBinPrintableArea);

											JSONObject customWidth = new JSONObject();
											long[] papersizeCustomCaps_inputwide = lfPrinter.getCapPaperSizeCustomWidth(inputbin_index);
											customWidth.put("min", papersizeCustomCaps_inputwide[0]);
											customWidth.put("max", papersizeCustomCaps_inputwide[1]);
											papersizeCustomWidthList.put(String.valueOf(inputBin.get(inputbin_index)), customWidth);

											JSONObject customHeightRecommended = new JSONObject();
											long[] papersizeCustomCaps_height_rec = lfPrinter.getCapPaperSizeCustomHeightRecommented(inputbin_index);
											customHeightRecommended.put("min", papersizeCustomCaps_height_rec[0]);
											customHeightRecommended.put("max", papersizeCustomCaps_height_rec[1]);
											papersizeCustomHeightRecommendedList.put(String.valueOf(inputBin.get(inputbin_index)), customHeightRecommended);
										}
										result.put("printableArea2", printableArea2);
										result.put("papersizeCustomWidthList", papersizeCustomWidthList);
										result.put("papersizeCustomHeightRecommendedList", papersizeCustomHeightRecommendedList);
									}
									else if (mCapResult == 1) {
										result.put("result", "false");
										result.put("code", "2019");
										result.put("message", "Not support printer error");
									}
									else if (mCapResult != -1 && mCapResult != -2 && mCapResult != -3) {
										if (mCapResult != -10) {
											result.put("result", "busy");
											result.put("code", "2005");
											result.put("message", "Printer busy error");
										}
									}
									else {
										result.put("result", "false");
										result.put("code", "2004");
										result.put("message", "Communication error");
									}

									if (mLang.isEmpty()) {
										mLang = CgapUtil.getSystemLocale();
									}
									result.put("lang", mLang);
									result.put("printerModelName", lfPrinter.getModelName());
								}

							}
							else {
								JSONObject errorResult = new JSONObject();
								errorResult.put("result", "false");
								errorResult.put("sizeList","");
								errorResult.put("mediaList", "");
								errorResult.put("colorModeList", "");
								errorResult.put("duplexList", "");
								errorResult.put("borderlessList", "");
								errorResult.put("printQualityList", "");
								errorResult.put("inputbinidList", "");
								errorResult.put("papergapList", "");
								errorResult.put("loadmediaList", "");
								errorResult.put("multiTrayTypeList", "");
								errorResult.put("multiTrayObjPosList", "");
								errorResult.put("printPurposeList", "");
								errorResult.put("printcolormodeIntentList", "");
								errorResult.put("paperOrientList", "");
								errorResult.put("rollfitList", "");
								errorResult.put("paperSaveList", "");
								errorResult.put("grayscaleThroughModeList", "");
								errorResult.put("rotateList", "");
								errorResult.put("fitPageList", "");
								errorResult.put("renderingResolutionList", "");
								errorResult.put("papersizeCustomWidthList", "");
								errorResult.put("papersizeCustomHeightList", "");
								errorResult.put("imageCorrectionList", "");
								errorResult.put("sharpnessList", "");
								errorResult.put("printScalingList", "");
								errorResult.put("borderlessExtensionList", "");
								errorResult.put("code", "2003");
								errorResult.put("message", "Getting values error");
								callbackContext.success(errorResult);
							}
						} catch (JSONException e) {
							SDKCustomLog.printStackTrace(e);
						} catch (CLSS_Exception e) {
							SDKCustomLog.printStackTrace(e);
						}
						unbindWifiNetwork("getCapability");
						callbackContext.success(result);
					}
				});
			}
			else {
				JSONObject result = new JSONObject();
				result.put("result", "false");
				result.put("sizeList","");
				result.put("mediaList", "");
				result.put("colorModeList", "");
				result.put("duplexList", "");
				result.put("borderlessList", "");
				result.put("printQualityList", "");
				result.put("inputbinidList", "");
				result.put("papergapList", "");
				result.put("loadmediaList", "");
				result.put("multiTrayTypeList", "");
				result.put("multiTrayObjPosList", "");
				result.put("printPurposeList", "");
				result.put("printcolormodeIntentList", "");
				result.put("paperOrientList", "");
				result.put("rollfitList", "");
				result.put("paperSaveList", "");
				result.put("grayscaleThroughModeList", "");
				result.put("rotateList", "");
				result.put("fitPageList", "");
				result.put("renderingResolutionList", "");
				result.put("papersizeCustomWidthList", "");
				result.put("papersizeCustomHeightList", "");
				result.put("imageCorrectionList", "");
				result.put("sharpnessList", "");
				result.put("printScalingList", "");
				result.put("borderlessExtensionList", "");
				result.put("marginWideRecommendMediaList", "");
				result.put("code", "2003");
				result.put("message", "Getting values error");
				callbackContext.success(result);
			}
		} else if (action.equals("getPrinterName")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				String printerName = "";
				if (targetPrinter != null) {
					printerName = targetPrinter.getNickname();
				}
				else {
					result.put("result", "false");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
				result.put("printerName", printerName);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			callbackContext.success(result);
		} else if (action.equals("getAvailableSettingsList")) {
			JSONObject jo = new JSONObject(args.getString(0));
			String printerId = jo.getString("printerId");
			IjPrinter targetPrinter = getPrinter(printerId);

			int printer_type = (targetPrinter instanceof IjCsPrinter) ? 0 : 1; // 0 = CS-printer. 1 = LF-printer.

			if (targetPrinter != null) {
				final IjPrinter p = targetPrinter;
				final int devType = printer_type;
				cordova.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						JSONObject result = new JSONObject();
						bindWifiNetwork("getAvailableSettingsList");
						try {
							String ret = IvecToJson.getAvailableSettingsList((IjPrinter)p, devType);
							if (ret != null) {
								JSONObject aslist = new JSONObject(ret);
								result.put("result", "true");
								result.put("availableSettingsList", aslist);
							}
							else {
								result.put("result", "false");
								result.put("availableSettingsList", "");
							}
						} catch (CLSS_Exception e) {
							SDKCustomLog.printStackTrace(e);
						} catch (JSONException e) {
							SDKCustomLog.printStackTrace(e);
						}
						unbindWifiNetwork("getAvailableSettingsList");
						callbackContext.success(result);
					}
				});
			}
			else {
				JSONObject result = new JSONObject();
				result.put("result", "false");
				result.put("availableSettingsList", "");
				result.put("code", "2002");
				result.put("message", "Argument error");
				callbackContext.success(result);
			}
		} else if (action.equals("cleanUpGarbage")) {
			JSONObject result = new JSONObject();
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				SDKCustomLog.d("CordovaPrinter", "cleanUpGarbage(cleanUpMode:" + jo.getString("cleanUpMode") + ") called");
				int mode = jo.getInt("cleanUpMode");
				if (mode == 0) {
					IBWrapper bw = new IBWrapper(cordova.getActivity());
					bw.freeIBAllMemory();
				}
				SVGRendererClient.cleanUp(cordova.getActivity(), mode);
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			result.put("result", "true");
			callbackContext.success(result);
		} else if (action.equals("getIpAddress")) {
			mCallbackContext_ip = callbackContext;
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject result = new JSONObject();
						result.put("result", "true");
						bindWifiNetwork("getIpAddress");
						try {
							JSONObject jo = new JSONObject(args.getString(0));
							String printerId = jo.getString("printerId");
							IjPrinter targetPrinter = getPrinter(printerId);
							if (targetPrinter != null) {
								mPrinterId = printerId;
								int ret= targetPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
								if (ret == 0) {
									result.put("IpAddress", targetPrinter.getIpAddress());
								}
								else {
									result.put("IpAddress", "");
									result.put("result", "false");
									result.put("code", "2003");
									result.put("message", "Getting values error");
								}
							}
							else {
								result.put("IpAddress", "");
								result.put("result", "false");
								result.put("code", "2003");
								result.put("message", "Getting values error");
							}
						} catch (JSONException e) {
							SDKCustomLog.printStackTrace(e);
							result.put("result", "false");
							result.put("code", "2003");
							result.put("message", "Getting values error");
						}
						unbindWifiNetwork("getIpAddress");
						mCallbackContext_ip.success(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else if (action.equals("getMacAddress")) {
			JSONObject result = new JSONObject();
			result.put("result", "true");
			String macAddress;
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				if (targetPrinter != null) {
					macAddress = targetPrinter.getMacAddress();
				} else {
					macAddress = "";
					result.put("result", "false");
					result.put("code", "2003");
					result.put("message", "Getting values error");
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				macAddress = "";
				result.put("result", "false");
				result.put("code", "2003");
				result.put("message", "Getting values error");
			}
			result.put("MacAddress", macAddress);
			callbackContext.success(result);
		} else if (action.equals("executePrint")) {
			mCallbackContext_print = callbackContext;
			if (CgapUtil.isWifiStateEnabled(mContext)) {
				mPrintingPage = 1;
				if ((mJob != null) || (mLfJob != null)) {
					try {
						JSONObject jo = new JSONObject(args.getString(0));
						String funcname = jo.getString("funcname");
						IjPrinter targetPrinter = getPrinter(mPrinterId);
						boolean needReNew = (funcname.equals("executePrintExt1")) ? true : false;
						if (needReNew) {
							// print files are RC4 encrypted with their file name (without extension) as key
							PrintFile.CipherProvider createProvider = new PrintFile.CipherProvider() {
								@Override
								public CipherInputStream getCipherInputStream(InputStream inputStream, PrintFile printFile) {
									CipherInputStream cipherStream = null;
									String password = printFile.getPassword();
									Cipher cipher = null;
									boolean fail = false;
									InputStream inputStream_dup = inputStream;
									try {
										cipher = Cipher.getInstance("ARC4");
										cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Util.getBytes(password), "RC4"));
									} catch (Throwable e) {
										fail = true;
									}
									if (!fail) {
										if (!(inputStream_dup instanceof BufferedInputStream)) {
											inputStream_dup = new BufferedInputStream(inputStream_dup);
										}
										cipherStream = new CipherInputStream(inputStream_dup, cipher);
									}
									return cipherStream;
								}
							};

							List<PrintFile> encryptedFile = new ArrayList<PrintFile>();
							if (targetPrinter instanceof IjCsPrinter) {
								for (PrintFile p : mJob.getPrintFiles()) {
									String fileName = new File(p.getUri().toString()).getName();
									fileName = fileName.substring(0, fileName.lastIndexOf("."));
									p.setPassword(fileName, createProvider);
									encryptedFile.add(p);
								}
								mJob.setPrintFiles(encryptedFile);
							}
							else {
								for (PrintFile p : mLfJob.getPrintFiles()) {
									String fileName = new File(p.getUri().toString()).getName();
									fileName = fileName.substring(0, fileName.lastIndexOf("."));
									p.setPassword(fileName, createProvider);
									encryptedFile.add(p);
								}
								mLfJob.setPrintFiles(encryptedFile);
							}
						}
						int ret = 0;
						if (targetPrinter instanceof IjCsPrinter) {
							bindWifiNetwork(funcname);
							ret = mJob.startPrint(new PrintCallback() {
								@Override
								public void onStatusUpdate(int jobStatus) {
									JSONObject result = new JSONObject();
									try {
										result.put("result", "true");
										result.put("jobId", mJob.getJobId());
										result.put("totalPage", mJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("isFinished", "false");
										result.put("printerStatusId", "");
										result.put("printerStatus", "");
										result.put("supportCode", "");

										SDKCustomLog.d("CordovaPrinter", "jobStatus : " + jobStatus);

										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										switch (jobStatus) {
											case 1:
												result.put("jobStatusId", "1");
												result.put("jobStatus", "3010_26_PrinterStatus_Idle");
												break;
											case 2:
												result.put("jobStatusId", "2");
												result.put("jobStatus", "16_1_printing");
												break;
											case 3:
												result.put("jobStatusId", "3");
												result.put("jobStatus", "4000_042_job_status_finished");
												result.put("isFinished", "true");
												break;
											case 4:
												result.put("jobStatusId", "4");
												result.put("jobStatus", "30_1_canceling");
												break;
											case 5:
												result.put("jobStatusId", "5");
												result.put("jobStatus", "4000_043_job_status_canceled");
												result.put("isFinished", "true");
												break;
											case 6:
											case 7:
												// job error: the printer status tells the reason
												int errStatus = mJob.getErrorCode();
												result.put("jobStatusId", "6");
												result.put("supportCode", mJob.getSupportCode());
												switch (errStatus) {
													case 1:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "1");
														result.put("printerStatus", "17_8_msg_busy");
														break;
													case 2:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "2");
														result.put("printerStatus", "17_1_msg_paper_not_set");
														break;
													case 3:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "3");
														result.put("printerStatus", "17_3_msg_jam");
														result.put("isFinished", "true");
														break;
													case 4:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "4");
														result.put("printerStatus", "17_2_msg_cover_open");
														break;
													case 5:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "5");
														result.put("printerStatus", "70_15_printersettings_notsupport");
														result.put("isFinished", "true");
														break;
													case 6:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "6");
														result.put("printerStatus", "17_5_msg_cant_comm_print");
														result.put("isFinished", "true");
														break;
													case 7:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "7");
														result.put("printerStatus", "17_4_msg_chk_printer");
														break;
													case 8:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "8");
														result.put("printerStatus", "4000_044_printer_status_unknown");
														result.put("isFinished", "true");
														break;
													default:
														throw new IllegalStateException("Unknown error");
												}
												break;
											default:
												throw new IllegalStateException("Unknown status");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									try {
										if (result.getString("isFinished").equals("true")) {
											unbindWifiNetwork(funcname);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
									pr.setKeepCallback(true);
									mCallbackContext_print.sendPluginResult(pr);
								}

								@Override
								public void onSheetPrinted(int jobId) {
									SDKCustomLog.d("CordovaPrinter", "onPagePrinted called : " + mPrintingPage);
									JSONObject result = new JSONObject();
									try {
										if (mPrintingPage < mJob.getPrintSettings().getCopies()) {
											mPrintingPage++;
										}
										result.put("result", "true");
										result.put("jobId", mJob.getJobId());
										result.put("totalPage", mJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("jobStatusId", "2");
										result.put("jobStatus", "16_1_printing");
										result.put("printerStatus", "");
										result.put("isFinished", "false");
										result.put("supportCode", "");
										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
										pr.setKeepCallback(true);
										mCallbackContext_print.sendPluginResult(pr);
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
									}
								}
							});
						}
						else {
							bindWifiNetwork(funcname);
							ret = mLfJob.startPrint(new PrintCallback() {
								@Override
								public void onStatusUpdate(int jobStatus) {
									JSONObject result = new JSONObject();
									try {
										result.put("result", "true");
										result.put("jobId", mLfJob.getJobId());
										result.put("totalPage", mLfJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("isFinished", "false");
										result.put("printerStatusId", "");
										result.put("printerStatus", "");
										result.put("supportCode", "");

										SDKCustomLog.d("CordovaPrinter", "jobStatus : " + jobStatus);

										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										switch (jobStatus) {
											case 1:
												result.put("jobStatusId", "1");
												result.put("jobStatus", "3010_26_PrinterStatus_Idle");
												break;
											case 2:
												result.put("jobStatusId", "2");
												result.put("jobStatus", "16_1_printing");
												break;
											case 3:
												result.put("jobStatusId", "3");
												result.put("jobStatus", "4000_042_job_status_finished");
												result.put("isFinished", "true");
												break;
											case 4:
												result.put("jobStatusId", "4");
												result.put("jobStatus", "30_1_canceling");
												break;
											case 5:
												result.put("jobStatusId", "5");
												result.put("jobStatus", "4000_043_job_status_canceled");
												result.put("isFinished", "true");
												break;
											case 6:
											case 7:
												// job error: the printer status tells the reason
												int errStatus = mLfJob.getErrorCode();
												result.put("jobStatusId", "6");
												result.put("supportCode", mLfJob.getSupportCode());
												switch (errStatus) {
													case 1:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "1");
														result.put("printerStatus", "17_8_msg_busy");
														break;
													case 2:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "2");
														result.put("printerStatus", "17_1_msg_paper_not_set");
														break;
													case 3:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "3");
														result.put("printerStatus", "17_3_msg_jam");
														result.put("isFinished", "true");
														break;
													case 4:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "4");
														result.put("printerStatus", "17_2_msg_cover_open");
														break;
													case 5:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "5");
														result.put("printerStatus", "70_15_printersettings_notsupport");
														result.put("isFinished", "true");
														break;
													case 6:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "6");
														result.put("printerStatus", "17_5_msg_cant_comm_print");
														result.put("isFinished", "true");
														break;
													case 7:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "7");
														result.put("printerStatus", "17_4_msg_chk_printer");
														break;
													case 8:
														result.put("jobStatus", "17_6_msg_failed_print");
														result.put("printerStatusId", "8");
														result.put("printerStatus", "4000_044_printer_status_unknown");
														result.put("isFinished", "true");
														break;
													default:
														throw new IllegalStateException("Unknown error");
												}
												break;
											default:
												throw new IllegalStateException("Unknown status");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									}
									try {
										if (result.getString("isFinished").equals("true")) {
											unbindWifiNetwork(funcname);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
									pr.setKeepCallback(true);
									mCallbackContext_print.sendPluginResult(pr);
								}

								@Override
								public void onSheetPrinted(int jobId) {
									SDKCustomLog.d("CordovaPrinter", "onPagePrinted called : " + mPrintingPage);
									JSONObject result = new JSONObject();
									try {
										if (mPrintingPage < mLfJob.getPrintSettings().getCopies()) {
											mPrintingPage++;
										}
										result.put("result", "true");
										result.put("jobId", mLfJob.getJobId());
										result.put("totalPage", mLfJob.getPrintSettings().getCopies());
										result.put("printingPage", mPrintingPage);
										result.put("jobStatusId", "2");
										result.put("jobStatus", "16_1_printing");
										result.put("printerStatus", "");
										result.put("isFinished", "false");
										result.put("supportCode", "");
										if (mLang.isEmpty()) {
											mLang = CgapUtil.getSystemLocale();
										}
										result.put("lang", mLang);
										PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
										pr.setKeepCallback(true);
										mCallbackContext_print.sendPluginResult(pr);
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
									}
								}
							});
						}
						if (ret != 0) {
							JSONObject result = new JSONObject();
							result.put("result", "false");
							result.put("jobId", (targetPrinter instanceof IjCsPrinter) ? mJob.getJobId(): mLfJob.getJobId());
							result.put("totalPage", "");
							result.put("printingPage", "");
							result.put("isFinished", "");
							result.put("printerStatus", "");
							result.put("supportCode", "");
							result.put("lang", "");
							result.put("code", "2008");
							result.put("message", "Start print error");
							PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
							pr.setKeepCallback(true);
							unbindWifiNetwork(funcname);
							mCallbackContext_print.sendPluginResult(pr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					JSONObject result = new JSONObject();
					result.put("result", "false");
					result.put("jobId", "");
					result.put("totalPage", "");
					result.put("printingPage", "");
					result.put("isFinished", "");
					result.put("jobStatusId", "");
					result.put("jobStatus", "");
					result.put("printerStatusId", "");
					result.put("printerStatus", "");
					result.put("supportCode", "");
					result.put("lang", "");
					result.put("code", "2008");
					result.put("message", "Start print error");
					PluginResult pr = new PluginResult(PluginResult.Status.OK, result);
					pr.setKeepCallback(true);
					mCallbackContext_print.sendPluginResult(pr);
				}
			}
			else {
				JSONObject result = new JSONObject();
				result.put("result", "false");
				result.put("jobId", "");
				result.put("totalPage", "");
				result.put("printingPage", "");
				result.put("isFinished", "");
				result.put("jobStatusId", "");
				result.put("jobStatus", "");
				result.put("printerStatusId", "");
				result.put("printerStatus", "");
				result.put("supportCode", "");
				result.put("lang", "");
				result.put("code", "2018");
				result.put("message", "Unconnected Wi-Fi error");
				callbackContext.success(result);
			}
		} else if (action.equals("executePrintExt2")) {
			JSONObject result = new JSONObject();
			JSONObject jo = new JSONObject(args.getString(0));
			result.put("result", "false");
			result.put("jobId", "");
			result.put("totalPage", "");
			result.put("printingPage", "");
			result.put("isFinished", "");
			result.put("jobStatusId", "");
			result.put("jobStatus", "");
			result.put("printerStatusId", "");
			result.put("printerStatus", "");
			result.put("supportCode", "");
			result.put("lang", "");

			IjPrinter targetPrinter = getPrinter(mPrinterId);
			if (CgapUtil.isWifiStateEnabled(mContext)) {
				bindWifiNetwork("executePrintExt2");
				int ret = targetPrinter.updateIpAddress(Util.getWifiBroadcastAddress(mContext));
				if (ret == 0) {
					if (mCgapJobHandler != null) {
						mCgapJobHandler = null;
					}
					if (mLang.isEmpty()) {
						mLang = CgapUtil.getSystemLocale();
					}
					mCgapJobHandler = new CGAPJobHandler(mActivity, callbackContext, targetPrinter, mSvgJsonArray, mAppId,
						new CGAPJobHandler.Callback() {
							@Override
							public void finishedCallback() {
								unbindWifiNetwork("executePrintExt2");
							}
						}, mLang);
					mCgapJobHandler.setJobName(mJobName);
					mCgapJobHandler.startPrint();
				}
				else {
					result.put("code", "2004");
					result.put("message", "Communication error");
					unbindWifiNetwork("executePrintExt2");
					callbackContext.success(result);
				}
			}
			else {
				result.put("code", "2018");
				result.put("message", "Unconnected Wi-Fi error");
				callbackContext.success(result);
			}
		} else if (action.equals("cancelPrint")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				int cancelID = jo.getInt("jobId");
				JSONObject tmp = new JSONObject(args.getString(0));
				IjPrinter targetPrinter = getPrinter(mPrinterId);
				if (targetPrinter instanceof IjCsPrinter) {
					if (mJob.getJobId() == cancelID) {
						mJob.stopPrint();
						result.put("result", "true");
					}
					else {
						result.put("code", "2009");
						result.put("message", "Stop print error");
					}
				}
				else {
					if (mLfJob.getJobId() == cancelID) {
						mLfJob.stopPrint();
						result.put("result", "true");
					}
					else {
						result.put("code", "2009");
						result.put("message", "Stop print error");
					}
				}
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("code", "2009");
				result.put("message", "Stop print error");
			}
			callbackContext.success(result);
		} else if (action.equals("cancelPrintExt2")) {
			JSONObject result = new JSONObject();
			result.put("result", "false");
			if (mCgapJobHandler != null) {
				int retval = mCgapJobHandler.cancelPrint();
				if (retval == 0) {
					result.put("result", "true");
				}
				else {
					result.put("code", "2009");
					result.put("message", "Stop print error");
				}
			}
			else {
				result.put("result", "true");
			}
			callbackContext.success(result);
		} else if (action.equals("executePreview")) {
			mCallbackContext_print = callbackContext;
			JSONObject result = new JSONObject();
			try {
				result.put("result", "true");
				result.put("previewImage", "");
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			callbackContext.success(result);
		} else if (action.equals("getInternalInfo")) {
			JSONObject result = new JSONObject();
			bindWifiNetwork("getInternalInfo");
			try {
				JSONObject jo = new JSONObject(args.getString(0));
				String printerId = jo.getString("printerId");
				IjPrinter targetPrinter = getPrinter(printerId);
				if (targetPrinter != null) {
					String internalInfo = "A" + Build.VERSION.RELEASE;
					if (targetPrinter instanceof IjCsPrinter) {
						String propertyValue = ((IjCsPrinter) targetPrinter).getPdrID();
						internalInfo += ",";
						internalInfo += propertyValue;
						result.put("result", "true");
						result.put("internalInfo", internalInfo);
					}
					else {
						internalInfo += ",";
						internalInfo += "0";
						result.put("result", "true");
						result.put("internalInfo", internalInfo);
					}
				}

			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
				result.put("result", "false");
			}
			unbindWifiNetwork("getInternalInfo");
			callbackContext.success(result);
		}
		return true;
	}
}
