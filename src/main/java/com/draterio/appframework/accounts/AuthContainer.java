package com.draterio.appframework.accounts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Container for transporting authentication result data. 
 * Handles Parcel-operations, final and not meant for extension.
 */
public final class AuthContainer implements Parcelable {
	/**
	 * The key to be used in the Bundle to identify an instance of AuthContainer in e.g.
	 * an Handler implementation.
	 */
	public static final String AUTH_CONTAINER = "auth_container";
	
	private String cloudAddress;
	private String username;
	private String systemId;
	private String token;
	/**
	 * Only setAuthenticated() makes this true. Nothing resets it.
	 */
	private boolean isAuthenticated = false;
	private String error;

	/**
	 * Creates a new empty AuthContainer.
	 */
	public AuthContainer() {
	}

    /**
     * Android looks this field up by the name CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<AuthContainer> CREATOR = new Parcelable.Creator<AuthContainer>() {
		
		public AuthContainer createFromParcel(Parcel in) {
			return new AuthContainer(in);
		}
		
		public AuthContainer[] newArray(int size) {
			return new AuthContainer[size];
		}
    };
    
    /**
     * Creates a new AuthContainer from a parcel.
     * 
     * @param in is the parcel to create from.
     */
    private AuthContainer(Parcel in) {
		// The read order must match writeToParcel() field for field, or values land in the wrong
		// fields.
		cloudAddress = in.readString();
		username = in.readString();
		systemId = in.readString();
		token = in.readString();
		// The boolean travels as a byte, 1 for true and 0 for false.
		isAuthenticated = in.readByte() == 1;
		error = in.readString();
    }
    
	/**
	 * The setters are package-private, so only the authenticators in this package fill the
	 * container.
	 */
	void setCloudAddress(String cloudAddress) {
		this.cloudAddress = cloudAddress;
	}

	/**
	 * The cloud address for the system account.
	 * 
	 * @return the cloud address.
	 */
	public String getCloudAddress() {
		return cloudAddress;
	}
	
	void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The username for the system account.
	 * 
	 * @return the username.
	 */
	public String getUsername() {
		return username;
	}

	void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * The system Id for the system account.
	 * 
	 * @return the system id.
	 */
	public String getSystemId() {
		return systemId;
	}
	
	void setToken(String token) {
		this.token = token;
	}

	/**
	 * The token returned by the Cloud authentication.
	 * 
	 * @return the token.
	 */
	public String getToken() {
		return token;
	}
	
	void setAuthenticated() {
		this.isAuthenticated = true;
	}

	/**
	 * Whether or not the authentication was successful.
	 * 
	 * @return true if authentication was successful.
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}
	
	void setErrorMessage(String msg) {
		error = msg;
	}

	/**
	 * A human readable error message in case the authentication failed.
	 * 
	 * @return the error message.
	 */
	public String getErrorMessage() {
		return error;
	}

    public int describeContents() {
        // No file descriptors are carried, so the value is 0.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(cloudAddress);
		dest.writeString(username);
		dest.writeString(systemId);
		dest.writeString(token);
		dest.writeByte((byte)(isAuthenticated?1:0));
		dest.writeString(error);
    }
}
