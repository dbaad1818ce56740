/*
 * Sends every read and write straight to the Driver with no buffering. Selects load the root key
 * and pick any indices out of it. Updates and inserts cast to the declared type before writing.
 * Indexed writes read the root value, change it at the indices and write the whole value back.
 * commitToDriver and invalidateCache have nothing to do because nothing is held between calls.
 * addAndGet creates a missing counter with the delta as its value.
 */
package com.torneno.expr.server.environment.epex.driver.inmemory;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.EPExPreconditions;
import com.torneno.expr.server.environment.epex.binding.IdScopeInfo;
import com.torneno.expr.server.environment.epex.driveraccess.DriverAccess;
import com.torneno.expr.server.environment.epex.driverprotocol.DeleteConfig;
import com.torneno.expr.server.environment.epex.driverprotocol.ProcessPropertiesIndexKey;
import com.torneno.expr.server.environment.epex.exceptions.AtomicCounterNotPresentException;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Inserting, updating and selecting values happens directly to the driver.
 */
public class WriteThroughDriverAccess implements DriverAccess {

    private final Driver driver;
    private static final Logger LOG = Logger.getLogger(WriteThroughDriverAccess.class);

    /* package access */ WriteThroughDriverAccess(Driver driver) {
        // Unlike TransactionalDriverAccess, the driver is not null-checked; a null driver fails
        // only on first use.
        this.driver = driver;
    }

    @Override
    public Value selectValue(Type declaredTypeOfRootKey, DataProtocolKey key) {
        // An absent root value becomes the declared type's null value via openOrElse(null).
        Value rootValue = declaredTypeOfRootKey.valueOf(driver.select(key.getRootKey(), declaredTypeOfRootKey).openOrElse(null));
        Value<?>[] indicesAsValues = key.getIndicesAsValues();
        if (emptyIndices(indicesAsValues)) {
            return rootValue;
        } else {
            return rootValue.select(indicesAsValues, DefaultSession.getDefaultSession());
        }
    }

    /**
     * Varies from super.updateValueByBinaryOperator in that it will use the database value to perform the binary operation.
     */
    @Override
    public void updateValueByBinaryOperator(DataProtocolKey key, Type declaredTypeOfRootKey, Value rightOperand, AnnotationList annotationList, Lex.Token operator, Session session) {
        EPExPreconditions.checkArgument(operator != Lex.Token.ASSIGN, "This updateValue only supports binary operators");
        Objects.requireNonNull(key);
        // The left operand comes from the driver, and the result is written in a separate driver
        // call with no lock between the read and the write.
        Value leftOperand = selectValue(declaredTypeOfRootKey, key);
        Value assignValue = applyBinaryOperator(leftOperand, operator, rightOperand, key, session);
        updateValue(key, declaredTypeOfRootKey, assignValue, annotationList);
    }

    /** {@inheritDoc} */
    @Override
    public void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList) {
        updateValue(key, declaredTypeOfRootKey, assignValue, annotationList, DefaultSession.getDefaultSession());
    }

    /**
     * Updates the value at the key using the supplied 'assignValue'. When the key has indices, the value stored at the root key is
     * updated at those indices; the result is cast to the declared type and written to the driver at the root key.
     */
    @Override
    public void updateValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList, Session session) {
        Value[] indicesAsValues = key.getIndicesAsValues();
        DataProtocolKey rootKey = key.getRootKey();
        Value valueAtRootKeyAfterCast;
        if (emptyIndices(indicesAsValues)) {
            // Cast even when the types already match, then written with driver.update, not upsert.
            valueAtRootKeyAfterCast = declaredTypeOfRootKey.cast(assignValue, session);
        } else {
            // Read-modify-write on the driver: the current root value is loaded, changed at the
            // indices, cast, and written back whole at the root key.
            Value priorValueAtRootKey = declaredTypeOfRootKey.valueOf(driver.select(rootKey, declaredTypeOfRootKey).open());
            Value updatedValueAtRootKey = priorValueAtRootKey.update(indicesAsValues, assignValue, UpdateMode.EPEX, session);
            valueAtRootKeyAfterCast = declaredTypeOfRootKey.cast(updatedValueAtRootKey, session);
        }
        driver.update(rootKey, valueAtRootKeyAfterCast.getType(), valueAtRootKeyAfterCast.getValue());
    }

    @Override
    public void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList) {
        insertValue(key, declaredTypeOfRootKey, assignValue, annotationList, DefaultSession.getDefaultSession());
    }

    @Override
    public void insertValue(DataProtocolKey key, Type declaredTypeOfRootKey, Value assignValue, AnnotationList annotationList, Session session) {
        Value[] indicesAsValues = key.getIndicesAsValues();
        DataProtocolKey rootKey = key.getRootKey();
        Value valueAtRootKeyAfterCast;
        if (emptyIndices(indicesAsValues)) {
            valueAtRootKeyAfterCast = declaredTypeOfRootKey.cast(assignValue, session);
            // With no indices, inserts use driver.upsert at the key itself, while updateValue uses
            // driver.update.
            driver.upsert(key, valueAtRootKeyAfterCast.getType(), valueAtRootKeyAfterCast.getValue());
        } else {
            Value priorValueAtRootKey = declaredTypeOfRootKey.valueOf(driver.select(rootKey, declaredTypeOfRootKey).open());
            Value updatedValueAtRootKey = priorValueAtRootKey.update(indicesAsValues, assignValue, UpdateMode.EPEX, session);
            valueAtRootKeyAfterCast = declaredTypeOfRootKey.cast(updatedValueAtRootKey, session);
            driver.update(rootKey, valueAtRootKeyAfterCast.getType(), valueAtRootKeyAfterCast.getValue());
        }
    }

    @Override
    public void deleteScopeAndChildren(String runtimeScopeUuid, DeleteConfig deleteConfig) {
        // Integer.MAX_VALUE removes any cap so every stored key in the scope is deleted in one
        // driver call.
        Set<DataProtocolKey> dataProtocolKeys = driver.queryAllKeysInScope(runtimeScopeUuid, Integer.MAX_VALUE);
        driver.deleteKeys(dataProtocolKeys.toArray(new DataProtocolKey[0]), deleteConfig);
    }

    @Override
    public void deleteScope(String runtimeScopeUuid, List<IdScopeInfo> keysToDelete, DeleteConfig deleteConfig) {
        DataProtocolKey[] dataProtocolKeys = keysToDelete.stream().map(IdScopeInfo::getDataProtocolKey).toArray(DataProtocolKey[]::new);
        driver.deleteKeys(dataProtocolKeys, deleteConfig);
    }

    public void deleteKeys(DataProtocolKey[] dataProtocolKeys, DeleteConfig deleteConfig) {
        driver.deleteKeys(dataProtocolKeys, deleteConfig);
    }

    public Set<DataProtocolKey> queryAllKeysInScope(String scope, int maxItemCount) {
        return driver.queryAllKeysInScope(scope, maxItemCount);
    }

    @Override
    public boolean commitToDriver() {
        // Writes have already reached the driver, so there is nothing to commit and it reports
        // success.
        return true;
    }

    @Override
    public void invalidateCache() {
    }

    @Override
    public int addAndGet(DataProtocolKey key, int delta) {
        // If the driver reports no counter, it is set to delta and delta returned, so a first
        // addAndGet(k, 3) yields 3. The failed add and the set are two separate driver calls.
        try {
            return driver.addAndGet(key, delta);
        } catch (AtomicCounterNotPresentException e) {
            LOG.warn("Atomic counter value was not found. Setting value to delta", e);
            driver.setAtomicCounter(key, delta);
            return delta;
        }
    }

    @Override
    public void setAtomicCounter(DataProtocolKey key, int value) {
        // Writes straight to the driver, unlike the transactional version, which buffers the
        // value.
        driver.setAtomicCounter(key, value);
    }

    @Override
    public void indexProcessProperties(DataProtocolKey main, ProcessPropertiesIndexKey searchKey) {
        driver.indexProcessProperties(main, searchKey);
    }

}
