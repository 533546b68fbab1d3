package com.draterio.appframework.cloud;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exclude member variable from the JSON object, both when sending data to
 * and when receiving data from the Cloud back end.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CloudResourceExcludeClassMember {

}
