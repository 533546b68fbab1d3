/*
 * Keeps one row per service type that holds its latest instance id. getInstanceId overwrites that
 * row with a random UUID inside a transaction, and isLatest compares a given id with the stored
 * one. validateAncestry walks the superclass chain of the intent's component class to check that
 * it extends the named base.
 */
package com.draterio.appframework.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.draterio.appframework.db.DbHelper;
import com.draterio.appframework.db.QueryBuilder;
import com.draterio.appframework.db.Transaction;
import com.draterio.appframework.db.tables.ServiceInstanceTable;

import java.util.UUID;

final class ServiceHelper {

	private ServiceHelper() {
		// static helper, not instantiable
	}

	static boolean isLatest(Context context, String instanceId) {

		// A null id counts as latest, while a non-null id with no stored row stays false.
		boolean latest = instanceId == null;
		if (!latest) {

			ServiceInstanceTable template = new ServiceInstanceTable();
			QueryBuilder.Query<ServiceInstanceTable> queryForLatest = QueryBuilder
					.selectAllFrom(template)
					.where(template.serviceType).is(context.getClass().getName()).getQuery();
			ServiceInstanceTable instance = DbHelper.get(context, queryForLatest);
			if (instance != null) {
				// Example: ids A then B written for one type leave B stored, so isLatest(A) is
				// false and isLatest(B) is true.
				latest = instance.instanceId.getValue().equals(instanceId);
			}
		}

		return latest;
	}

	static String getInstanceId(Context context, Intent intent) {

		String serviceType = intent.getComponent().getClassName();
		String uuid = UUID.randomUUID().toString();

		ServiceInstanceTable table = new ServiceInstanceTable();

		Transaction tx = DbHelper.createTransaction(context);
		QueryBuilder.Query<ServiceInstanceTable> query = QueryBuilder
				.selectAllFrom(table)
				.where(table.serviceType).is(serviceType)
				.getQuery();
		try {
			tx.begin();
			ServiceInstanceTable instance = tx.get(query);
			if (instance == null) {
				instance = new ServiceInstanceTable();
				instance.serviceType.setValue(serviceType);
			}
			instance.instanceId.setValue(uuid);
			instance.save(tx);
			tx.commit();
		} finally {
			// A failure before commit leaves the transaction active, so it is rolled back and the
			// exception propagates.
			if (tx.isActive()) {
				tx.rollback();
			}
		}

		return uuid;
	}

	/**
	 * Throws an {@link IllegalArgumentException} if the {@link Class} named by
	 * intent.getComponent().getClassName() cannot be loaded or does not extend the
	 * {@link Class} named by the argument superClassName.
	 * 
	 * @param superClassName
	 * @param intent
	 * 
	 * @throws IllegalArgumentException
	 *             if the class is unknown or not a subclass
	 */
	static void validateAncestry(String superClassName, Intent intent) {

		ComponentName compName = intent.getComponent();
		try {
			Class<?> cl = Class.forName(compName.getClassName());

			do {
				cl = cl.getSuperclass();

				if (cl == null) {
					throw new IllegalArgumentException("Not a subclass");
				}

				// Matching the base ends the loop, and reaching Object's null superclass first
				// throws. A class equal to the base itself fails, since the check starts at its
				// superclass.
				if (cl.getCanonicalName().equals(superClassName)) {
					cl = null;
				}

			} while (cl != null);

		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown class.");
		}
	}
}
