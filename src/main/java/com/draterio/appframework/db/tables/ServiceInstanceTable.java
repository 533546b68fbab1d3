/*
 * Declares service_instance_tab, which maps a service type, unique across rows, to an instance id
 * string.
 */
package com.draterio.appframework.db.tables;

import com.draterio.appframework.db.DbTable;

public class ServiceInstanceTable extends DbTable {

    public StringColumn serviceType = new StringColumn("service_type").setUnique();
    public StringColumn instanceId = new StringColumn("instance_id");

    @Override
    public String getName() {
        return "service_instance_tab";
    }
}
