/*
 * Splits keys by what the primary store holds for them: either plain data, or a data pointer that
 * parses. Each key is read once with Type.DEFERRED. Keys whose value is absent, not of pointer
 * type, or an unparseable pointer go to primaryDataKeys. Parseable pointers add their key to
 * primaryPointerDataKeys and their parsed form to parsedDriverPointers, in the same order, and
 * each parsed form records its key as sourceKey.
 */
package com.torneno.expr.server.environment.epex.driver.composite;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.expr.server.environment.epex.Driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * This class represents key-based partitions of a collection of DataProtocolKeys.
 * Partitions are based on which DataProtocolKeys are associated with data values stored in the main data store and can be
 * broadly classified as either being associated with primitive values or pointer instances.
 **/
public final class PartitionedDataProtocolKeys {

    /**
     * Index-aligned with primaryPointerDataKeys; entry i is the parsed pointer that was stored
     * under key i.
     */
    private final List<ParsedDriverPointer> parsedDriverPointers;
    private final List<DataProtocolKey> primaryDataKeys;
    private final List<DataProtocolKey> primaryPointerDataKeys;

    public PartitionedDataProtocolKeys(
            final List<DataProtocolKey> primaryDataKeys,
            final List<DataProtocolKey> primaryPointerDataKeys,
            final List<ParsedDriverPointer> parsedDriverPointers) {
        // Null lists become empty lists; the wrappers are read-only views, so later changes to a
        // caller's list still show through.
        this.parsedDriverPointers = Collections.unmodifiableList(parsedDriverPointers != null ?
                parsedDriverPointers :
                Collections.emptyList());
        this.primaryDataKeys = Collections.unmodifiableList(primaryDataKeys != null ?
                primaryDataKeys :
                Collections.emptyList());
        this.primaryPointerDataKeys = Collections.unmodifiableList(primaryPointerDataKeys != null ?
                primaryPointerDataKeys :
                Collections.emptyList());
    }

    public List<DataProtocolKey> getPrimaryDataKeys() {
        return primaryDataKeys;
    }

    public List<DataProtocolKey> getPrimaryPointerDataKeys() {
        return primaryPointerDataKeys;
    }

    public List<ParsedDriverPointer> getParsedDriverPointers() {
        return parsedDriverPointers;
    }

    public static PartitionedDataProtocolKeys partitionDataProtocolKeys(final Driver primaryStorage, final DataProtocolKey ...keys) {
        final List<ParsedDriverPointer> parsedDriverPointers = new ArrayList<>();
        final List<DataProtocolKey> primaryDataKeys = new ArrayList<>();
        final List<DataProtocolKey> primaryPointerDataKeys = new ArrayList<>();

        for (final DataProtocolKey key : keys) {
            // A missing value becomes null here and is classed as plain data.
            final Variant variant = primaryStorage.select(key, Type.DEFERRED).openOrElse(null);

            if (variant == null || !CompositeDriverUtils.pointerTypePredicate.test(variant.getType())) {
                primaryDataKeys.add(key);
                continue;
            }

            // Passing key records it as the parsed pointer's sourceKey.
            final Optional<ParsedDriverPointer> optionalParsedDriverPointer = ParsedDriverPointer.of(((DataPointer) variant.getValue()), key);

            if (optionalParsedDriverPointer.isPresent()) {
                parsedDriverPointers.add(optionalParsedDriverPointer.get());
                primaryPointerDataKeys.add(key);
            } else {
                primaryDataKeys.add(key);
            }
        }
        return new PartitionedDataProtocolKeys(primaryDataKeys, primaryPointerDataKeys, parsedDriverPointers);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[parsedDriverPointers=[").append(parsedDriverPointers).
                append("],primaryDataKeys=[").append(primaryDataKeys).
                append("],primaryPointerDataKeys=[").append(primaryPointerDataKeys).append("]]");
        return sb.toString();
    }

}
