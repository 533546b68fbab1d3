/*
 * Wraps the application's database definition and adds the framework's own tables and version. The
 * version stored for the database packs both numbers: the app version times 1000 plus the
 * framework version. The two FromStoredVersion methods split that number apart again. Name, views
 * and oldest upgradable version pass straight through from the app definition.
 */
package com.draterio.appframework.db;

import com.draterio.appframework.db.tables.AccountTable;
import com.draterio.appframework.db.tables.Dual;
import com.draterio.appframework.db.tables.ServiceInstanceTable;

import java.util.ArrayList;
import java.util.List;

/*package*/ final class FrameworkDatabaseDefinition implements IDatabaseDefinition {
    private IDatabaseDefinition appDatabaseDefinition;
    
    private static final int FRAMEWORK_DB_VERSION = 2;
    /**
     * The framework version must stay below this value for the split to work; for example, app 3
     * and framework 2 give 3002, which splits back into 3 and 2.
     */
    private static final int FRAMEWORK_RESERVED_VERSION_SPACE = 1000; 

    FrameworkDatabaseDefinition(IDatabaseDefinition appDatabaseDefinition) {
        this.appDatabaseDefinition = appDatabaseDefinition;
    }
    
    @Override
    public String getDbName() {
        return appDatabaseDefinition.getDbName();
    }

    @Override
    public int getDbVersion() {
        return getAppDbVersion() * FRAMEWORK_RESERVED_VERSION_SPACE + getFrameworkDbVersion();
    }

    /**
     * Get the version of the application database as defined by the client
     */
    public int getAppDbVersion() {
        return appDatabaseDefinition.getDbVersion();
    }

    /**
     * Get the internal version of the framework database definition.
     */
    public int getFrameworkDbVersion() {
        return FRAMEWORK_DB_VERSION;
    }

    @Override
    public int getOldestUpgradableVersion() {
        // Returned in the app's own numbering, not in the packed form that getDbVersion produces.
        return appDatabaseDefinition.getOldestUpgradableVersion();
    }

    List<DbTable> getFrameworkTables() {
        List<DbTable> tables = new ArrayList<DbTable>();
        
        tables.add(new Dual());
        tables.add(new AccountTable());
        tables.add(new ServiceInstanceTable());
        
        return tables;
    }

    List<DbTable> getAppTables() {
        return appDatabaseDefinition.getTables();
    }

    @Override
    public List<DbTable> getTables() {
        // Framework tables come before app tables, and each call builds a new list with new
        // framework table objects.
        List<DbTable> tables = getFrameworkTables();
        tables.addAll(appDatabaseDefinition.getTables());
        
        return tables;
    }

    @Override
    public List<DbView> getViews() {
        return appDatabaseDefinition.getViews();
    }
    
    public int getAppDbVersionFromStoredVersion(int storedVersion) {
        return storedVersion / FRAMEWORK_RESERVED_VERSION_SPACE;
    }
    
    public int getFrameworkDbVersionFromStoredVersion(int storedVersion) {
        return storedVersion % FRAMEWORK_RESERVED_VERSION_SPACE;
    }
}
