package com.draterio.appframework.accounts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draterio.appframework.cloud.DefaultCloudAddress;

/**
 * The purpose of this class is to provide a common abstraction when doing Cloud authentication.
 * This class is abstract and should not be instantiated. All static methods and fields take care 
 * of the abstraction giving the proper implementation when running for real or when testing.
 * 
 * The abstraction is done when getting an Authenticator using <code>AbstractAuthenticator.getAuthenticator(context, cloudAddress)</code>.
 * 
 * Once an Authenticator instance has been fetched the authenticate operation can be called using
 * <code>Authenticator.authenticate(String systemId, String username, String password) </code>. 
 */
public abstract class AbstractAuthenticator {
	private static final String TAG = AbstractAuthenticator.class.getSimpleName();
	
	/**
	 * The identifier used to distinguish different authentication requests.
	 */
	public static final String REQUEST_ID = "request_id";
	
	/**
	 * The application context.
	 */
	final Context appContext;
	/**
	 * This is the base address used by the subclasses.
	 */
	final String cloudAddress;
	
	/**
	 * The thread used to run an authentication in the background.
	 */
    private static volatile Thread currentThread;
    
    /**
     * Guards currentThread. Both are static, so starting or cancelling a request on any
     * authenticator affects the one running on another.
     */
    private static final Object threadLock = new Object();
	
	/**
	 * Fetches the Authenticator instance that corresponds to the application
	 * mode, i.e. Test or Production mode.
	 * 
	 * @param cloudAddress The address to the cloud instance. 
	 * 
	 * @return the correct instance of the Authenticator.
	 */
	public static AbstractAuthenticator getAuthenticator(Context context, String cloudAddress) {
		AbstractAuthenticator authenticator = null;
		// The address must match one of these two strings exactly, ignoring case. The first has no
		// trailing slash and the second has one. Any other spelling goes to CloudAuthenticator.
		if (cloudAddress.equalsIgnoreCase(DefaultCloudAddress.LOCAL_HOST_URL) || 
			cloudAddress.equalsIgnoreCase(DefaultCloudAddress.DEV_SCAFFOLD_URL)) { 
			// Check if we're running in emulator mode
			authenticator = new MockAuthenticator(context.getApplicationContext(), cloudAddress);
		} else {
			authenticator = new CloudAuthenticator(context.getApplicationContext(), cloudAddress);
		}
		return authenticator;
	}

	/**
	 * Constructor ensures initialization of the class.
	 */
	AbstractAuthenticator(Context context, String cloudAddress) {
		this.appContext = context.getApplicationContext();
		this.cloudAddress = cloudAddress;
	}
	
	// Abstract methods to be implemented in the "subclasses".
	
    /**
     * Method responsible for authenticating the supplied system id - user name pair
     * against the supplied password.
     * 
	 * @param systemId the system id to authenticate.
	 * @param username the user name to authenticate.
	 * @param password the password to authenticate.
	 * @return the container holding the result of the authentication attempt
	 * as well as status data.
	 */
	public abstract AuthContainer authenticate(String systemId, String username, String password);
	
    /**
	 * Used to check whether the supplied token is valid or not.
	 * @param token is the token to check.
	*/
	public abstract void checkCredentials(String token);
	
	// Common methods for "sub-classes".
    
    /**
     * Method responsible for running the authentication in a background thread.
     * 
     * @param systemId the system id to authenticate.
     * @param username the user name to authenticate.
     * @param password the password to authenticate.
     * @param handler is an instance of a Handler class, which can implement code for handling
     * incoming messages (using the handleMessage() method). The result of the 
     * authentication is handed over to the handler using a message. 
     * @param requestId the identifier used for the request in order to distinguish
	 * different authentication requests performed in rapid succession.
     */
    public void authenticateInBackground(final String systemId, final String username, final String password, final Handler handler, final int requestId) {
    	synchronized (threadLock) {
    		// Interrupting is only cooperative. The older thread's authenticate() call keeps
    		// running, and only the delivery of its result is skipped.
    		if (currentThread != null && !currentThread.isInterrupted()) {
    			currentThread.interrupt();
    		}
	    	// The new thread is stored before it starts, and cleanup() takes the same lock, so it
	    	// always sees this assignment.
	    	currentThread = new Thread() {
				@Override
	    		public void run() {
	    			// Interruption is checked before and after the possibly long authenticate()
	    			// call, and again just before sending.
	    			if (isInterrupted()) {
	    				cleanup();
	    			} else {
	    				AuthContainer tokenContainer = authenticate(systemId, username, password);
		    			
		    			if (isInterrupted()) {
		    				cleanup();
		    			} else {
			    			Bundle data = new Bundle();
			    			data.putParcelable(AuthContainer.AUTH_CONTAINER, tokenContainer);
			    			data.putInt(REQUEST_ID, requestId);
				    		// The receiver should compare REQUEST_ID so it can drop results of
				    		// superseded requests.
				    		Message message = handler.obtainMessage();
				    		message.setData(data);
				    		if (isInterrupted()) {
				    			cleanup();
				    		} else {
				    			handler.sendMessage(message);
				    			cleanup();
				    		}
		    			}
	    			}
	    		}
	    		
	    		private void cleanup() {
		    		synchronized (threadLock) {
		    			// Only the current thread clears the reference. A finished, superseded
		    			// thread must not clear a newer request.
		    			if (currentThread == this) {
		    				currentThread = null;
		    			}
		    		}
	    		}
	    	};
	    	currentThread.start();
    	}
    }
    
    /**
     * Will cancel a on going authentication request.
     */
    public void cancelBackgroundAuthentication() {
    	synchronized (threadLock) {
	    	// After this, the running thread sends no message unless it has already passed its
	    	// last interruption check.
	    	if (currentThread != null && !currentThread.isInterrupted()) {
	    		currentThread.interrupt();
	    	}
    	}
    }
}
