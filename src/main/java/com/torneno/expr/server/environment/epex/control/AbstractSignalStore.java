/*
 * Wraps each signal store operation in a metrics recording and one shared error translation, while
 * subclasses do the actual storage work through the abstract *Impl hooks. Each public operation is
 * final and follows the same steps. It opens a DataMetricRecorder from getMetrics(), tagged with
 * getSignalStoreName() and the metrics prefix, then runs the matching hook inside
 * try-with-resources. Any exception is rethrown as SignalStoreRuntimeException with the cause
 * attached. Writes and reads report a byte count through finish; deletes and TTL updates only open
 * and close their recorder.
 */
package com.torneno.expr.server.environment.epex.control;

import com.torneno.expr.server.environment.epex.SignalStore;
import com.torneno.expr.server.environment.epex.StorageDomain;
import com.torneno.expr.server.environment.epex.driver.abstractdriver.AbstractMetricsInstrument;
import com.torneno.expr.server.environment.epex.exceptions.SignalStoreRuntimeException;
import com.torneno.expr.server.environment.epex.metrics.DataMetricRecorder;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public abstract class AbstractSignalStore extends AbstractMetricsInstrument implements SignalStore {

    protected AbstractSignalStore(StorageDomain storageDomain) {
        super(storageDomain);
    }

    @Override
    public final void writeSignals(Collection<ControlSignal> signals) {
        // The recorder is closed whether the hook succeeds or throws, but finish runs only after a
        // successful write, so a failed write reports no byte count. Failures from creating or
        // closing the recorder are also turned into SignalStoreRuntimeException.
        try (DataMetricRecorder r = getMetrics().recordWriteSignals(getSignalStoreName(), getMetricsPrefix())) {
            long bytes = writeSignalsImpl(signals);
            r.finish(bytes);
        } catch (Exception e) {
            throw new SignalStoreRuntimeException("Could not write signals", e);
        }
    }

    /**
     * Hook that does the write and returns the number of bytes written, which becomes the
     * recorder's finish value.
     */
    protected abstract long writeSignalsImpl(Collection<ControlSignal> signals);

    @Override
    public final List<ControlSignal> getSignals() {
        try (DataMetricRecorder r = getMetrics().recordGetSignals(getSignalStoreName(), getMetricsPrefix())) {
            // One hook call supplies both the metric value and the result, since
            // ReadSignalResponse carries the byte size alongside the signals.
            ReadSignalResponse response = getSignalsImpl();
            r.finish(response.bytes());
            return response.signals();
        } catch (Exception e) {
            throw new SignalStoreRuntimeException("Could not read signals", e);
        }
    }

    /**
     * Hook whose response must hold both the read signals and their total byte size.
     */
    protected abstract ReadSignalResponse getSignalsImpl();

    @Override
    public final void removeSignal(ControlDomain controlDomain) {
        try (DataMetricRecorder r = getMetrics().recordDelete(getSignalStoreName(), getMetricsPrefix())) {
            removeSignalImpl(controlDomain);
        } catch (Exception e) {
            throw new SignalStoreRuntimeException("Could not remove signals", e);
        }
    }

    @Override
    public final void removeSignalWithTTL(ControlDomain controlDomain, Timestamp ttlTime) {
        // Recorded under the update metric rather than delete, and the failure message includes
        // the domain's toString.
        try (DataMetricRecorder r = getMetrics().recordUpdate(getSignalStoreName(), getMetricsPrefix())) {
            removeSignalWithTTLImpl(controlDomain, ttlTime);
        } catch (Exception e) {
            throw new SignalStoreRuntimeException(
                    "Could not update the TTL of signals with control domain: " + controlDomain.toString(), e);
        }
    }

    protected abstract void removeSignalImpl(ControlDomain controlDomain);

    /**
     * Hook called with the domain and the expiry timestamp passed to removeSignalWithTTL.
     */
    protected abstract void removeSignalWithTTLImpl(ControlDomain controlDomain, Timestamp ttlTime);

    /**
     * Name of the Signal Store to be included in metrics
     *
     * @return a String containing the name of the Signal Store
     */
    protected abstract String getSignalStoreName();
}
