package canon.sdk.rendering;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import welraria.Printer;
import welraria.SearchPrinter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkConfigurator;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaPrinter extends CordovaPlugin {
	
	private CallbackContext mCallbackContext_discovery;
	
	private static boolean mKeepSearch;
	
	private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();

	private Context mContext;
	/**
	 * Both network types stay 65535 until a startDiscovery bind records the real values.
	 */
	private int mActiveNetworkType = 65535;
	private int mDefaultNetworkType = 65535;

	/**
	 * This list is static, so every plugin instance shares it, and entries stay between searches.
	 */
	private static ArrayList<IjPrinter> printerList = new ArrayList<IjPrinter>();
	
	private static IjPrinter getPrinter(String deviceHash)
	{
		// Linear search; it returns the first printer whose hash matches, or null if none does.
		for(IjPrinter printer : printerList)
		{
			if(printer.getDeviceHash().equals(deviceHash))
			{
				return printer;
			}
		}
		return null;
	}
	
	
	private CGAPTimer timer = new CGAPTimer();
	private float msec = 0;
	private int mCapResult = 0;
	
	private String mBindWifiUsage = null;
    private final Set<String> mUsageSet = new HashSet<>();
	
	 /**
     * Discovery開始中フラグ
     */
    private boolean mIsStartDiscovery = false;


	private void startSearch() {
		
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {

					SDKCustomLog.d("CordovaPrinter", "start search");
					// The search is stopped and re-initialised before each start, so a restart
					// from onSearchComplete begins from a fresh state.
					mSearch.stop();
					mSearch.init();
					mSearch.start(mContext, new SearchPrinter.Callback() {

						@Override
						public void onSearchResult(Printer printer) {
							SDKCustomLog.d("CordovaPrinter", "onSearchResult");
							
							CordovaPrinter.this.sendSearchResult((IjPrinter) printer);
						}

						@Override
						public void onSearchComplete(int resultCode) {
							// A negative result code ends discovery with an error and closes the
							// JavaScript callback (keepCallback false), so nothing more can be
							// sent on it.
							if( resultCode >= 0 ) {
								// If msec is 0, or the elapsed time is still under msec, searching
								// may go on; otherwise the other branch still reports completion
								// normally.
								if(msec > timer.getElipseTime() || msec == 0 ) {
									// A restart returns early, so no completion is sent and the
									// discovery Wi-Fi binding is kept until the search really
									// ends.
									if(mKeepSearch) {
										Util.sleep(200);
										SDKCustomLog.d("CordovaPrinter", "restart search");
										CordovaPrinter.this.startSearch();
										return;
									}
									mSearch.stop();

									SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + resultCode);

									JSONObject json = new JSONObject();
									try {
										json.put("printerId", "");
										json.put("printerModelName", "");
										json.put("isComplete", "true");
										json.put("result", "true");
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
										try {
											json.put("result", "false");
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
									PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, json);
									mPlugin.setKeepCallback(true);
									mCallbackContext_discovery.sendPluginResult(mPlugin);
								}else {
									mSearch.stop();

									SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + resultCode);

									JSONObject json = new JSONObject();
									try {
										json.put("result", "true");
										json.put("printerId", "");
										json.put("printerModelName", "");
										json.put("isComplete", "true");
									} catch (JSONException e) {
										SDKCustomLog.printStackTrace(e);
										try {
											json.put("result", "false");
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
									PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, json);
									mPlugin.setKeepCallback(true);
									mCallbackContext_discovery.sendPluginResult(mPlugin);
								}
							}else {
								mSearch.stop();

								SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + resultCode);
								timer.Stop();
								
								JSONObject json = new JSONObject();
								try {
									json.put("result", "false");
									json.put("printerId", "");
									json.put("printerModelName", "");
									json.put("isComplete", "true");
									json.put("code", "2018");
									json.put("message", "Unconnected Wi-Fi error");
								} catch (JSONException e) {
									SDKCustomLog.printStackTrace(e);
									try {
										json.put("result", "false");
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								}
								PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, json);
								mPlugin.setKeepCallback(false);
								mCallbackContext_discovery.sendPluginResult(mPlugin);
							}

							/**
							 * Discovery開始の場合、Wi-Fiのバインドを解除する。
							 */
							if( mIsStartDiscovery ) {
								mIsStartDiscovery = false;
								unbindWifiNetwork("startDiscovery");
							}
							
						}
					});

				} catch (RemoteException e) {
					SDKCustomLog.printStackTrace(e);
				}
			}
		});
	}
	
	private void sendSearchResult(IjPrinter printer) {
		SDKCustomLog.d("CordovaPrinter", "printer : " + printer.getNickname());
		
		int index;
		boolean isExistPrinter = false;
		// Printers are matched by device hash; a failed comparison is logged and the loop goes on
		// with the next entry.
		for(index = 0; index < printerList.size(); index++)
		{			
			try {
				
				if(printer.getDeviceHash().equals(printerList.get(index).getDeviceHash())) {
					isExistPrinter = true;
					SDKCustomLog.d("CordovaPrinter", "Already added");
					break;
				}
			} catch (Exception e) {
				SDKCustomLog.printStackTrace(e);
			}
		}
		
		// Only a newly seen printer is reported, with isComplete "false", so JavaScript gets each
		// device once per list lifetime.
		if(!isExistPrinter)
		{	
			printerList.add(printer);
			
			JSONObject json = new JSONObject();
			try {
				json.put("result", "true");
				json.put("printerId", printer.getDeviceHash());
				json.put("printerModelName", printer.getModelName());
				json.put("ipAddress", printer.getIpAddress());
				json.put("isComplete", "false");
			} catch (JSONException e) {
				SDKCustomLog.printStackTrace(e);
			}
			
			PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, json);
			mPlugin.setKeepCallback(true);
			mCallbackContext_discovery.sendPluginResult(mPlugin);
		}
	}  
	
	private IjPrinter fetchAndApply(IjPrinter printer) {		
		// A printer with an IP address but no status is treated as unreachable, and its
		// capabilities are not fetched.
		if (printer.getIpAddress() != null && printer.getStatus() == null) {
			return null;
		}
		
		mCapResult = printer.fetchCapabilities();
		IjPrinter p = IjPrinterFactory.createIjPrinter(printer);
		if( p != null ) {
			if (p instanceof IjCsPrinter) {
				p.setIjDeviceCategory(1);
			} else {
				p.setIjDeviceCategory(3);
			}
			// The factory-built printer takes the place of the original in the shared list, so
			// later hash lookups find the upgraded object.
			printerList.add(p);
			printerList.remove(printer);
			return p;
		}
		
		return null;
	}

    // ======================================================================================
    //![ bind/unbind処理
    // --------------------------------------------------------------------------------------
    /**
     * Method 	: Wi-Fiバインド処理
     * *****************************************************************************************/
    private void bindWifiNetwork(String bindWifiUsage) {
        setWifiNetwork(bindWifiUsage, true);
    }
    /**
     * Method 	: Wi-Fiバインド解除処理
     * *****************************************************************************************/
    private void unbindWifiNetwork(String bindWifiUsage) {
        setWifiNetwork(bindWifiUsage, false);
    }
    /**
     * Method 	: Wi-Fiバインド/バインド解除処理
     * @param bindWifiUsage bind WiFi Usage
     * @param bWifiSsid true：バインドする、false：バインドを解除する
     * *****************************************************************************************/
    private synchronized void setWifiNetwork(String bindWifiUsage, boolean bWifiSsid) {
        // Bindings are counted by usage name: each caller adds its name here, and only the first
        // one while nothing is bound may actually bind Wi-Fi.
        if (bWifiSsid) {
            mUsageSet.add(bindWifiUsage);

            if (mBindWifiUsage == null) {
                int activeNetworkType = CgapUtil.getActiveNetworkType(mContext);
                int defaultNetworkType = CgapUtil.getDefaultNetworkType(mContext);
                if (bindWifiUsage == "startDiscovery") {
                    mActiveNetworkType = activeNetworkType;
                    mDefaultNetworkType = defaultNetworkType;
                }
                // The bind only happens for these two active/default type pairs; for any other
                // pair nothing is bound and mBindWifiUsage stays null.
                if (activeNetworkType == 2 && defaultNetworkType != 1
                        || activeNetworkType == 1 && defaultNetworkType == 2) {
                    try {
                        Log.i("CordovaPrinter", "===== bindWifiNetwork(" + bindWifiUsage + ") start =====");
                        final boolean isSuccess = NetworkConfigurator.bindWifiNetwork(bindWifiUsage, mContext);
                        Log.i("CordovaPrinter", "===== bindWifiNetwork(" + bindWifiUsage + ") end:" + (isSuccess ? "success" : "error") + " =====");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This is recorded even when the bind call fails or throws, so the matching
                    // unbind is still attempted later.
                    mBindWifiUsage = bindWifiUsage;
                }
            }
        } else {
            mUsageSet.remove(bindWifiUsage);

            if (mBindWifiUsage != null) {
                // The unbind waits until every usage has released, and it uses the name that did
                // the binding, not the one passed in.
                if (mUsageSet.size() == 0) {
                    try {
                        Log.i("CordovaPrinter", "===== unbindWifiNetwork(" + bindWifiUsage + ") start =====");
                        final boolean isSuccess = NetworkConfigurator.unbindWifiNetwork(mBindWifiUsage, mContext);
                        Log.i("CordovaPrinter", "===== unbindWifiNetwork(" + bindWifiUsage + ") end:" + (isSuccess ? "success" : "error") + " =====");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mBindWifiUsage = null;
                }
            }
        }
    }
    //![ bind/unbind処理
}
