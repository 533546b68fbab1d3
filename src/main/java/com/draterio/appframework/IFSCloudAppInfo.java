package com.draterio.appframework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * Gives information about the application, that is of interest when
 * communicating with IFS Cloud Services.
 */
public class IFSCloudAppInfo {

	private static final String TAG = IFSCloudAppInfo.class.getSimpleName();
	/**
	 * The key is built from the class name, giving
	 * "com.draterio.appframework.IFSCloudAppInfo.device_id". Moving or renaming the class changes
	 * the key, and a new id would then be generated.
	 */
	private static final String APP_ID_SETTING = IFSCloudAppInfo.class.getName() + ".device_id";
	
	private static final String APP_NAME_META = "IfsAppCloudName";
	private static final String APP_PROTOCOL_META = "IfsAppProtocolVersion";
	
	/**
	 * The first context passed in decides all values. Later getInstance() calls ignore their
	 * context.
	 */
	private static volatile IFSCloudAppInfo instance;
	
	private String appName = null;
	private String appId = null;
	private String appVersion = null;
	private String protocolVersion = null;
	private String osVersion = null;
	
    public static IFSCloudAppInfo getInstance(Context context) {
    	if (instance == null) {
    		instance = new IFSCloudAppInfo(context);
    	}
    	return instance;
    }
    
	/**
	 * Private constructor used internally. Use getInstance() for the Singleton instance.	
	 */
	private IFSCloudAppInfo(Context context) {
		// Initialize builtin information, based on the current build.
		try {
			PackageManager manager = context.getPackageManager();	
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);			
			// Without manifest metadata every field stays null.
			if (info != null && info.metaData != null) {
				// Application name.
				appName = null;
				if (info.metaData.containsKey(APP_NAME_META)) {
					appName = info.metaData.getString(APP_NAME_META);
				}

				// Without an app name, the version, protocol, OS and id fields are all left null
				// too.
				if (appName != null) { // app name must have value otherwise the communication will not work.
					// Application version.
				    PackageInfo pinfo = manager.getPackageInfo(context.getPackageName(), 0);
				    appVersion = pinfo.versionName;

				    // Cloud protocol version.
				    if(info.metaData.containsKey(APP_PROTOCOL_META)) {
				    	// The value is read as a float, so a manifest value of 2 is reported as
				    	// "2.0".
				    	protocolVersion = Float.toString(info.metaData.getFloat(APP_PROTOCOL_META));
				    } else {
						// Thrown from the constructor, so getInstance() fails and instance stays
						// null. The next call tries again.
						throw new RuntimeException("No protocol version supplied in AndroidManifest.xml. See IFSCloudAppInfo for more information.");
				    }

					// OS version.
				    osVersion = Build.VERSION.RELEASE;
				    
					// App id, fetched from preferences if previously created. Otherwise created.
					appId = PropertyUtils.get(context, APP_ID_SETTING, null);
					// The id is generated once and stored in preferences, so it survives restarts
					// until the app data is cleared.
					if (appId == null) {
						appId = UUID.randomUUID().toString();
						PropertyUtils.set(context, APP_ID_SETTING, appId);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Lookup of the own package failed, so all fields stay null.
			Log.wtf(TAG, "Lost in space! Tried to look up myself but somehow i found /dev/null instead. Perhaps I need to go have a break...");
		}
	}
	
	/**
	 * Returns the value from <code>IfsAppCloudName</code> metadata tag in the <code>AndroidManifest.xml</code>.
	 * @return the application name registered in the platform.
	 */
	public String appName() {
		return appName;
	}
	
	/**
	 * Returns the device id.
	 * The id is a random UUID generated the first time it is needed and then stored.
	 * @return the id.
	 */
	public String appId() {
		return appId;
	}
	
	/**
	 * Returns the value from <code>android:versionName</code> in the <code>AndroidManifest.xml</code>.
	 * 
	 * @return the app version.
	 */
	public String appVersion() {
		return appVersion;
	}
	
	/**
	 * Returns the current android version.
	 * 
	 * @return the os version.
	 */
	public String osVersion() {
		return osVersion;
	}

	/**
	 * Returns the cloud protocol version supported by the application.
	 * @return the protocol version.
	 */
	public String protocolVersion() {
		return protocolVersion;
	}
}
