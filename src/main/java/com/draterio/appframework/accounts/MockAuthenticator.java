package com.draterio.appframework.accounts;

import android.content.Context;

/**
 * Mock implementation of an Authenticator.
 */
class MockAuthenticator extends AbstractAuthenticator {
	
    /**
     * MockAuthenticator Constructor.
     * 
     * @param appContext is the application context.
     * @param cloudAddress is the cloud address for the service.
     */
    MockAuthenticator(Context appContext, String cloudAddress) {
    	super(appContext, cloudAddress);
    }
    
	@Override
	public AuthContainer authenticate(String systemId, String username, String password) {
		// This is used for the local emulator addresses only. It makes no network call.
		final AuthContainer authContainer = new AuthContainer();
		authContainer.setCloudAddress(super.cloudAddress);
		authContainer.setSystemId(systemId);
		authContainer.setUsername(username);
		// Any credentials succeed, and they always get this fixed token.
		authContainer.setToken("123456");
		authContainer.setAuthenticated();
		return authContainer;
	}
	
	/**
	 * Used to check whether the supplied token is valid or not.
	 */
	@Override
	public void checkCredentials(String token) {
		// Do nothing.
	}
}
