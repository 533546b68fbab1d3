/*
 * Same flow for AwakeService subclasses: each start intent gets a new instance id, stored per
 * service type, before AwakeService.startWork starts it.
 */
package com.draterio.appframework.services;

import android.content.Context;
import android.content.Intent;

public class AwakeServiceStarter {

	static final String	SERVICE_INSTANCE_ID	= AwakeServiceStarter.class.getSimpleName() + "service_instance_id";

	private AwakeServiceStarter() {
	}

	public static void startWork(Context context, Class<? extends AwakeService> service) {
		startWork(context, new Intent(context, service));
	}

	public static void startWork(Context context, Intent intent) {
		// The intent must name a component class, because getInstanceId reads the service type
		// from it.
		intent.putExtra(SERVICE_INSTANCE_ID, ServiceHelper.getInstanceId(context, intent));
		AwakeService.startWork(context, intent);
	}
}
