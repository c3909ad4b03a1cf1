/*
 * Reports whether the device has a connected network and whether it is WiFi or mobile, by reading
 * Android's ConnectivityManager when an instance is built. The static factories each return a new
 * instance holding a snapshot, which currentReachabilityStatus returns. An instance registered
 * with startNotifier also acts as a BroadcastReceiver: it updates its status on connectivity
 * broadcasts and posts kBFGReachabilityChangedNotification, until stopNotifier unregisters it.
 * Without a base context from bfgManager, the status stays not reachable.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Android reachability implementation
 */
public class bfgReachability extends BroadcastReceiver {

	private static final String TAG = "bfgReachability";
	
	/**
	 * Set to true whenever a WiFi connection is seen, and never set back to false by this class.
	 * reachabilityForLocalWiFi tests it.
	 */
	private boolean localWiFiRef = false;
	
	/**
	 * The status is always one of these three values.
	 */
	public static final int bfgNetworkNotReachable = 0;
	public static final int bfgNetworkReachableViaWiFi = 1;
	public static final int bfgNetworkReachableViaWWAN = 2;

	public static final String kBFGReachabilityChangedNotification = "kBFGReachabilityChangedNotification";
	
	/**
	 * Stays at not reachable unless a factory or onReceive finds a connected network.
	 */
	private int reachabilityStatus = bfgNetworkNotReachable;

	/**
	 * Private, so instances come only from the static factories.
	 */
	private bfgReachability() {
		
	}
	
	/**
	 * The status comes from the active network alone. The host name is not contacted and appears
	 * only in the text of errorMessage.
	 */
	public static bfgReachability reachabilityWithHostName(String hostName)
	{
	    bfgReachability reachability = new bfgReachability();
	    String errorMessage = null;
	    
	    Context context = bfgManager.getBaseContext();
        if(context == null) {
        	errorMessage = "reachabilityWithHostName: Context was null";
        } else {
	        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        if(connManager == null) {
	        	errorMessage = "reachabilityWithHostName: ConnectivityManager was null";
	        } else {
	        	NetworkInfo info = connManager.getActiveNetworkInfo();
	        	if(info == null) {
	        		errorMessage = "reachabilityWithHostName: NetworkInfo was null";
	        	} else if (info.isAvailable() && info.isConnected()) {
		    	    try {
		    	    	int type = info.getType();
		    	    	// Every connected type other than WiFi, Ethernet for example, is reported
		    	    	// as WWAN.
		    	    	if (type == ConnectivityManager.TYPE_WIFI) {
		    	    		reachability.reachabilityStatus = bfgNetworkReachableViaWiFi;
		    	    		reachability.localWiFiRef = true;
		    	    	} else {
		    	    		reachability.reachabilityStatus = bfgNetworkReachableViaWWAN;
		    	    	}
		    	    } catch (Exception ex) {
		    	    	errorMessage = "reachabilityWithHostName: Exception encountered attempting to reach " + hostName;
		    	    }
	        	}
	        }
        }

	    return reachability;
	}

	//*******************************************************************************
	//******************  reachabilityWithAddress   *********************************
	//*******************************************************************************
	public static bfgReachability reachabilityWithAddress(InetSocketAddress localWifiAddress)
	{
	    Context context = bfgManager.getBaseContext();
	    bfgReachability reachability = new bfgReachability();
        if(context != null) {
	
	        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = connManager.getActiveNetworkInfo();
	        
	        // See if we can get the active network
	        if(info == null) {
	        	// Try all networks (there are flakey phones out there that do not allow
	        	// direct access to the active network info)
	        	NetworkInfo[] networks = connManager.getAllNetworkInfo();
	        
		        for(int idx = 0; idx < networks.length; ++idx) {
		        	// Stop at the first available and connected Mobile or WiFi network;
		        	// otherwise the last network checked is kept
		        	NetworkInfo network = networks[idx];
		        	// Keeping the last network examined means that, without a break, the check
		        	// below applies to the final entry. With an empty array, info stays null and
		        	// the status stays not reachable.
		        	info = network;
		        	boolean isAvailable = network.isAvailable();
		        	boolean isConnected = network.isConnected();
		        
		        	if(isAvailable && isConnected) {
		        		if(network.getType() == ConnectivityManager.TYPE_MOBILE) {
		        			break;
		        		} else if(network.getType() == ConnectivityManager.TYPE_WIFI) {
		        			break;
		        		}
		        	}
		        }
	        }

	        // Applies to whichever network was chosen, either the active one or the one picked by
	        // the loop.
	        if(info != null && info.isAvailable() && info.isConnected()) {
	    	    InetAddress addr = null;
	    	    try {
	    	    	addr = localWifiAddress.getAddress();
	    	    	
	    	    	int type = info.getType();
	    	    	if (type == ConnectivityManager.TYPE_WIFI) {
	    	    		reachability.reachabilityStatus = bfgNetworkReachableViaWiFi;
	    	    		reachability.localWiFiRef = true;
	    	    	} else {
	    	    		reachability.reachabilityStatus = bfgNetworkReachableViaWWAN;
	    	    	}
	    	    } catch (Exception ex) {
	    	    	String addrName = "Unspecified";
	    	    	
	    	    	if(addr != null) {
	    	    		addrName = addr.toString();
	    	    	}
	    	    	
	    	        Log.d(TAG, "reachabilityWithAddress: Exception encountered attempting to reach " + addrName);
	    	    }
	        }
		}
	    return reachability;
	}

	//*************************************************************************************
	//******************  reachabilityForInternetConnection   *****************************
	//*************************************************************************************
	public static bfgReachability reachabilityForInternetConnection()
	{
	    // Uses the wildcard address with port 0; the result depends only on the device's network
	    // state. bfgRating calls this before it queues a prompt.
	    return bfgReachability.reachabilityWithAddress(new InetSocketAddress(0));
	}


	//*************************************************************************************
	//******************  reachabilityForLocalWiFi   **************************************
	//*************************************************************************************
	public static bfgReachability reachabilityForLocalWiFi()
	{
	    // Builds a normal snapshot, then demotes it to not reachable unless the connection was
	    // WiFi.
	    bfgReachability returnValue = bfgReachability.reachabilityWithAddress(new InetSocketAddress(0));

	    if(!returnValue.localWiFiRef) {
	        returnValue.reachabilityStatus = bfgNetworkNotReachable;
	    } 
	    return returnValue;
	}


	//*************************************************************************************
	//******************  startNotifier   *************************************************
	//*************************************************************************************
	public boolean startNotifier()
	{

	    Context context = bfgManager.getBaseContext();
        if(context != null) {
        	// Listens for CONNECTIVITY_ACTION broadcasts. Returns false when there is no context,
        	// in which case nothing is registered.
        	context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        	return true;
        }
        
        return false;
	}


	//*************************************************************************************
	//******************  stopNotifier   ****************************************************
	//*************************************************************************************
	public void stopNotifier()
	{
        // Must follow a successful startNotifier on the same instance. Android throws
        // IllegalArgumentException when a receiver that is not registered is unregistered.
        Context context = bfgManager.getBaseContext();
        if(context != null) {
			context.unregisterReceiver(this);
		}


	}

	//*************************************************************************************
	//******************  currentReachabilityStatus   *************************************
	//*************************************************************************************
	public int currentReachabilityStatus()
	{
	    // Returns the snapshot taken at creation, or the last value set by onReceive.
	    return reachabilityStatus;
	}



	//*****************************************************************
	//************** connectionDidChange ********************************
	//*****************************************************************
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean noConnectivity = 
		            intent.getBooleanExtra(ConnectivityManager.
		            		EXTRA_NO_CONNECTIVITY, false);
		    NetworkInfo networkInfo = intent.
		            getParcelableExtra(ConnectivityManager.
		            		EXTRA_NETWORK_INFO);

		    // Update the status from the changed network and notify the listeners
		    if(noConnectivity == false) {
		    	// Network types other than mobile and WiFi leave the previous status unchanged. A
		    	// network that went down while another is up gives way to the active network.
		    	if(!networkInfo.isConnected()) {
		    		// One network dropped while connectivity remains, so a fresh snapshot decides
		    		// which network is now active.
		    		reachabilityStatus = reachabilityForInternetConnection().currentReachabilityStatus();
		    	} else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
		    		reachabilityStatus = bfgNetworkReachableViaWWAN;
		    	} else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		    		reachabilityStatus = bfgNetworkReachableViaWiFi;
		    		localWiFiRef = true;
		    	}
		    	
		        // A change only posts a notification when the resulting status is reachable.
		        if(reachabilityStatus != bfgNetworkNotReachable)
		        {
		                NSNotification notification = NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null);
		                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		        }
		    } else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE || networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		        // Total loss of connectivity is reported only when the changed network is mobile
		        // or WiFi. For other types, the status and listeners are left untouched.
		        reachabilityStatus = bfgNetworkNotReachable;

		        // Notify the change
		        NSNotification notification = NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null);
		       NSNotificationCenter.defaultCenter().postNotification(notification, 0);

		    }
		}
	}

}
