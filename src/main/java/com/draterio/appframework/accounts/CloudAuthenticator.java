package com.draterio.appframework.accounts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.draterio.appframework.cloud.CustomerResource;
import com.draterio.appframework.cloud.CustomerResourceProxy;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class represents an AbstractAuthenticator for cloud usage. 
 * It fetches the customer's certificate from the cloud and builds an
 * authentication token holding the password encrypted with the certificate's key.
 */
class CloudAuthenticator extends AbstractAuthenticator {
	private static final String TAG = CloudAuthenticator.class.getSimpleName();
    
    /**
     * CloudAuthenticator Constructor.
     * 
     * @param appContext is the application context.
     * @param cloudAddress is the address to the cloud service.
     */
    CloudAuthenticator(Context appContext, String cloudAddress) {
    	super(appContext, cloudAddress);
    }
    
	@Override
	public AuthContainer authenticate(String systemId, String username, String password) {
		AuthContainer tokenContainer = new AuthContainer();
		try {
			CustomerResource cloudCustomer = new CustomerResource();
			cloudCustomer.shortName = systemId;
			// The customer is looked up by its short name, which is the system id.
			CustomerResourceProxy client = new CustomerResourceProxy(appContext, super.cloudAddress);
			
			// Request only the first page with a single customer
			client.setURLParameter("pageSize", "1");
			// Only the first match is needed.
			client.setURLParameter("page", "0");
			
			// There is no token yet, so the lookup is made without authentication.
			CustomerResource[] customer = client.getNoAuthentication(cloudCustomer);
			// If no customer is found, or its certificate is empty, the container comes back with
			// no error and not authenticated.
			if (customer != null && customer.length > 0) {
				if (customer[0].hasError()) {
					tokenContainer.setErrorMessage(customer[0].getError().getErrorText());
				} else { // Success
					String certificateBase64 = customer[0].certificate;
					if (!TextUtils.isEmpty(certificateBase64)) {
						// DEFAULT decoding accepts line breaks in the certificate text.
						byte[] certificateBytes = Base64.decode(certificateBase64, Base64.DEFAULT);
						ByteArrayInputStream certRead = new ByteArrayInputStream(certificateBytes);
				
						// Generate public key from certificate bytes
						CertificateFactory cf = CertificateFactory.getInstance("X509");
						X509Certificate cert = (X509Certificate) cf.generateCertificate(certRead);
						PublicKey key = cert.getPublicKey();
						
						// Create cipher for RSA with OAEP padding
						Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
						// RSA-OAEP with SHA-1 limits the plaintext size. With a 2048-bit key the
						// limit is 256 - 2*20 - 2 = 214 bytes, and a longer password raises
						// IllegalBlockSizeException.
						byte[] passwordBytes = password.getBytes("UTF-8");
						// OAEP padding is random, so the same password gives a different token on
						// every call.
						cipher.init(Cipher.ENCRYPT_MODE, key);
						byte[] encryptedPassword = cipher.doFinal(passwordBytes);

						// Merge clear text system id, clear text user name and base64 encoded password and return base64 string representation.
						StringBuilder sb = new StringBuilder();
						// The token has the form systemId^username^base64(encryptedPassword), for
						// example "SYS1^user1^<cipher text>", and is then base64-encoded as a
						// whole.
						sb.append(systemId);
						sb.append("^");
						sb.append(username);
						sb.append("^");
						sb.append(Base64.encodeToString(encryptedPassword, Base64.NO_WRAP));
						String internalTokenString = sb.toString();
						byte[] internalTokenBytes = internalTokenString.getBytes("UTF-8");
						// NO_WRAP keeps the token on a single line.
						String base64Token = Base64.encodeToString(internalTokenBytes, Base64.NO_WRAP);
						
						// If this throws, the generic catch records the message and the success
						// fields below are never set.
						client.checkCredentials(base64Token);
						
						tokenContainer.setCloudAddress(super.cloudAddress);
						tokenContainer.setSystemId(systemId);
						tokenContainer.setUsername(username);
						tokenContainer.setToken(base64Token);
						tokenContainer.setAuthenticated();
					}
				}
			}
		} catch (UnsupportedEncodingException e) { // getBytes("UTF-8")
			// Every Java platform provides UTF-8, so this branch should not be reached.
			Log.wtf(TAG, "Unsupported encoding", e);
			tokenContainer.setErrorMessage("Exception: Unsupported encoding");
		} catch (CertificateException e) {
			Log.e(TAG, "Error generating certificate",  e);
			tokenContainer.setErrorMessage("Exception: Error generating certificate");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "RSA not recognized as cipher", e);
			tokenContainer.setErrorMessage("Exception: RSA not recognized as cipher");
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, "Unrecognized RSA padding", e);
			tokenContainer.setErrorMessage("Exception: Unrecognized RSA padding");
		} catch (InvalidKeyException e) {
			Log.e(TAG, "Invalid cipher key", e);
			tokenContainer.setErrorMessage("Exception: Invalid cipher key");
		} catch (IllegalBlockSizeException e) {
			Log.e(TAG, "Illegal block size", e);
			tokenContainer.setErrorMessage("Exception: Illegal block size");
		} catch (BadPaddingException e) {
			Log.e(TAG, "Bad padding", e);
			tokenContainer.setErrorMessage("Exception: Bad padding");
		} catch (Exception e) {
			Log.e(TAG, "Exception when authenticating", e);
			// getMessage() may be null, which leaves the error message null.
			tokenContainer.setErrorMessage(e.getMessage());
		}
		return tokenContainer;
	}

	/**
	 * Used to check whether the supplied token is valid or not...
	 */
	@Override
	public void checkCredentials(String token) {
		// Do nothing.
	}
}
