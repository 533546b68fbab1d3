/*
 * Converts byte arrays to and from Base64 text with no padding or line breaks, mapping null or
 * empty input to null.
 */
package com.draterio.appframework.cloud;

import android.util.Base64;

public final class TypeConverter {

	public static String nativeBinaryToSerial(byte[] nativeRepresentation) {
		String binaryAsBase64 = null;
		// Without padding, two bytes encode to three characters instead of four.
		if (nativeRepresentation != null && nativeRepresentation.length > 0)
			binaryAsBase64 = Base64.encodeToString(nativeRepresentation, Base64.NO_PADDING | Base64.NO_WRAP);
		
		return binaryAsBase64;
	}
	
	public static byte[] serialBinaryToNative(String serialRepresentation) {
		byte[] binaryAsNative = null;
		if (serialRepresentation != null && serialRepresentation.length() > 0) 
			binaryAsNative = Base64.decode(serialRepresentation, Base64.NO_PADDING | Base64.NO_WRAP);
		
		return binaryAsNative;
	}
}
