/*
 * Notified when this node gains or loses the bulk action primary role.
 */
package com.torneno.expr.server.environment.epex.services;

public interface BulkActionPrimaryCallBack {

    void onPrimaryEstablished();

    void onPrimaryRelinquished();
}
