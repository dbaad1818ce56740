/*
 * Restricts WriteThroughDriverAccess to reads. selectValue, deleteScopeAndChildren, deleteKeys,
 * queryAllKeysInScope and indexProcessProperties are inherited and still pass straight through to
 * the driver. Every update, insert, scope-list delete, counter, commit and cache-invalidation
 * override throws UnsupportedOperationException without touching the driver.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.binding.IdScopeInfo;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReadOnlyWriteThroughDriverAccess extends WriteThroughDriverAccess {

    /**
     * Package-private like the parent's constructor, so instances can only be built from within
     * this package.
     */
    ReadOnlyWriteThroughDriverAccess(Driver driver) {
        super(driver);
    }

    /**
     * Throws before any select happens, so even the read half of a compound operator such as +=
     * never reaches the driver.
     */
    @Override
    public void updateValueByBinaryOperator(DataProtocolKey key, Type declaredTypeOfRootKey, Value rightOperand, AnnotationList annotationList, Lex.Token operator, Session session) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support updateValue");
    }

    @Override
    public void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value storageValue, AnnotationList annotationList) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support updateValue");
    }

    @Override
    public void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value storageValue, AnnotationList annotationList, Session session) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support updateValue");
    }

    @Override
    public void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support insertValue");
    }

    @Override
    public void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList, Session session) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support insertValue");
    }

    @Override
    public void deleteScope(String runtimeScopeUuid, List<IdScopeInfo> keysToDelete, DeleteConfig deleteConfig) {
        throw new UnsupportedOperationException("ReadOnlyTransactionalDriverAccess does not support deleteScope");
    }

    /**
     * Also covers the parent's fallback that creates a missing counter, so no counter can be
     * created through this access.
     */
    @Override
    public int addAndGet(DataProtocolKey key, int delta) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support addAndGet");
    }

    @Override
    public void setAtomicCounter(@NotNull DataProtocolKey key, int value) {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support setAtomicCounter");
    }

    /**
     * Unlike the parent, which returns true because nothing is pending, this throws. A caller that
     * commits after read-only work must not call it.
     */
    @Override
    public boolean commitToDriver() {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support commitToDriver");
    }

    /**
     * The parent's version does nothing; this one throws, so callers cannot treat it as a harmless
     * no-op.
     */
    @Override
    public void invalidateCache() {
        throw new UnsupportedOperationException("ReadOnlyWriteThroughDriverAccess does not support invalidateCache");
    }

}
