package com.draterio.appframework.cloud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exclude member variable from being sent as a part of the JSON object
 * to the Cloud back end. The field is still read when receiving data.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CloudResourceExcludeClassMemberOnSend {

}
