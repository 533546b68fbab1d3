package com.draterio.appframework.cloud;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Modifier;

/**
 * This is a excluding strategy for Gson libraries. It is possible to sepcify
 * the fields which should be excluded from getting serialized by means of the 
 * two annotations available. 
 */
public class CloudResourceExclusionStrategy implements ExclusionStrategy {
	
	boolean isSend;
	
	public CloudResourceExclusionStrategy(boolean isSend) {
		this.isSend = isSend;
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		// Static and final fields are always skipped; other fields depend on the direction and
		// annotations.
		boolean isSkip = true;
		if(!(f.hasModifier(Modifier.STATIC) || f.hasModifier(Modifier.FINAL))){
			// Sending skips both annotations; receiving skips only
			// CloudResourceExcludeClassMember, so OnSend fields are still read.
			if(isSend){
				if(f.getAnnotation(CloudResourceExcludeClassMember.class) != null ||
						f.getAnnotation(CloudResourceExcludeClassMemberOnSend.class) != null){
					isSkip = true;
				} else {
					isSkip  = false;
				}
			} else {
				if(f.getAnnotation(CloudResourceExcludeClassMember.class) != null){
					isSkip = true;
				} else {
					isSkip  = false;
				}
			}
		} 
		return isSkip;
	}

}
