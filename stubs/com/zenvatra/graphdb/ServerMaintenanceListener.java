// Stand-in for the database server's hook for parts that stop during maintenance.
package com.zenvatra.graphdb;

public interface ServerMaintenanceListener {

    int getOrderIndex();

    void lockForMaintenance();

    void unlockAfterMaintenance();
}
