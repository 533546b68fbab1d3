/*
 * Stamps each start intent with a new instance id, stored per service type, before
 * AwakeIntentService.startWork validates and starts it.
 */
package com.draterio.appframework.services;

import android.content.Context;
import android.content.Intent;

public class AwakeIntentServiceStarter {

	static final String	SERVICE_INSTANCE_ID	= AwakeIntentServiceStarter.class.getSimpleName() + "service_instance_id";

	private AwakeIntentServiceStarter() {
	}

	public static void startWork(Context context, Class<? extends AwakeIntentService> service) {
		startWork(context, new Intent(context, service));
	}

	public static void startWork(Context context, Intent intent) {
		// Writing the id first means any earlier id for this service type stops counting as
		// latest.
		intent.putExtra(SERVICE_INSTANCE_ID, ServiceHelper.getInstanceId(context, intent));
		AwakeIntentService.startWork(context, intent);
	}
}
