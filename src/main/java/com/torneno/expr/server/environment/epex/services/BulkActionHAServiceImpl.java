/*
 * Elects one webapp node as primary for bulk autoscale cancellation, using Redis Lua scripts that
 * run atomically, and lets only that node drain the cross-node cancel queue. The constructor
 * schedules initialize every 20 seconds on the shared executor: a non-primary node tries to take
 * the lock key, while the primary renews it. On success the node starts a 10-second polling task
 * that pops every queued control filter UUID from a Redis list. It rebuilds each one into a cancel
 * request and offers it to the local blocking queue. Gaining or losing the role is reported
 * through the registered BulkActionPrimaryCallBack.
 */
package com.torneno.expr.server.environment.epex.services;

import com.torneno.expr.server.environment.epex.binding.UserUuidTransformationHelper;
import com.torneno.expr.server.environment.epex.control.ControlSignalManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.RedisException;
import org.redisson.client.codec.StringCodec;

public class BulkActionHAServiceImpl implements BulkActionHAService {
    private static final Logger LOG = Logger.getLogger(BulkActionHAServiceImpl.class);
    /**
     * While this key exists, some node holds primary; it expires after PRIMARY_LOCK_TTL_IN_SECONDS
     * unless renewed.
     */
    private static final String PRIMARY_LOCK_KEY = "webapp:autoscale_bulk_action_primary_lock";
    /**
     * Holds CURRENT_NODE_VALUE of the last node to acquire the lock and is set without expiry, so
     * it can outlive the lock key.
     */
    private static final String PRIMARY_NODE_KEY = "webapp:autoscale_bulk_action_primary_node_id";
    // generated on startup; identifies this webapp node as the value stored under PRIMARY_NODE_KEY
    private static final String CURRENT_NODE_VALUE = UUID.randomUUID().toString();
    /**
     * Redis list of control filter UUIDs that non-primary nodes push, for the primary to pick up.
     */
    private static final String REQUEST_QUEUE_KEY = "webapp:autoscale_bulk_cancel";
    private static final String RESULT_SUCCESS = "OK";
    /**
     * With a 60 s TTL and 20 s renewals, the lock is refreshed about three times per TTL, so one
     * failed renewal does not let it expire.
     */
    private static final long PRIMARY_LOCK_TTL_IN_SECONDS = 60;
    private static final long PRIMARY_REFRESH_INTERVAL_IN_SECONDS = 20;
    private static final long CANCEL_REQUEST_QUEUE_REFRESH_INTERVAL_IN_SECONDS = 10;
    /**
     * Written only by the scheduled election task, and read by callers on other threads.
     */
    private boolean isPrimary;
    private RedissonClient client;
    private ScheduledExecutorService executorService;
    private final ControlSignalManager controlSignalManager;
    private final UserUuidTransformationHelper userUuidTransformationHelper;
    private final BlockingQueue<BulkAutoscaleCancelRequest> cancelRequests;
    /**
     * Set in becomePrimary and cancelled by renewPrimary once renewal fails.
     */
    private ScheduledFuture<?> handleCancelRequestsWhenPrimaryFuture;
    private BulkActionPrimaryCallBack onPrimaryCallBack;

    public BulkActionHAServiceImpl(ControlSignalManager controlSignalManager, UserUuidTransformationHelper userTransformer,
            BlockingQueue<BulkAutoscaleCancelRequest> cancelRequests, ScheduledExecutorService scheduledExecutorService,
            RedissonClient redissonClient) {
        this.controlSignalManager = controlSignalManager;
        this.userUuidTransformationHelper = userTransformer;
        this.cancelRequests = cancelRequests;
        this.client = redissonClient;
        this.executorService = scheduledExecutorService;

        // First run is immediate, so a node can become primary during construction, before any
        // callback is registered.
        executorService.scheduleAtFixedRate(this::initialize, 0L, PRIMARY_REFRESH_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public boolean isEnabled() {
        // Always true, so performBulkCancel always takes the Redis enqueue path on a node that is
        // not primary.
        return true;
    }

    @Override
    public boolean isPrimary() {
        return this.isPrimary;
    }

    @Override
    public boolean isEnabledAndPrimary() {
        return this.isPrimary;
    }

    /**
     * The local flag picks the script: a node that believes it is primary only renews, and never
     * re-runs selection.
     */
    private void initialize() {
        if (isPrimary) {
            renewPrimary();
        } else {
            attemptToAcquirePrimary();
        }

    }

    private void renewPrimary() {
        /*
        isPrimary valid value after this:
        OK -> true
        other/null -> false
         */
        try {
            // The script refreshes the lock with SET XX only if the node key still holds this
            // node's value, and returns SET's "OK". It returns nil when the lock key has already
            // expired (XX fails) or when another node has written the node key since.
            var result = client.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE, LUA_SCRIPT_FOR_PRIMARY_RENEWAL,
                    RScript.ReturnType.VALUE,
                    List.of(PRIMARY_LOCK_KEY, PRIMARY_NODE_KEY),
                    PRIMARY_LOCK_TTL_IN_SECONDS, CURRENT_NODE_VALUE);

            isPrimary = RESULT_SUCCESS.equals(result);

            // Losing the role stops the polling task without interrupting a run in progress, then
            // notifies the callback.
            if (!isPrimary) {
                handleCancelRequestsWhenPrimaryFuture.cancel(false);
                if (onPrimaryCallBack != null) {
                    onPrimaryCallBack.onPrimaryRelinquished();
                }
            }

        } catch (RedisException e) {
            // On a Redis error isPrimary is left as it was, so the next cycle tries the same
            // branch again.
            LOG.error("error executing bulk autoscale primary lock renewal command", e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(isPrimary ? "successfully renewed bulk autoscale action primary lock" : "couldn't renew bulk autoscale action primary lock");
        }

    }

    private void attemptToAcquirePrimary() {
        /*
        success -> set isPrimary to true
        failure -> past primary relinquished or never established, noop
         */
        try {
            // The script succeeds only when the lock key is absent. It then sets the lock with the
            // TTL and overwrites the node key with this node's value, taking over from a primary
            // whose lock lapsed.
            Object result = client.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE, LUA_SCRIPT_FOR_PRIMARY_SELECTION,
                    RScript.ReturnType.VALUE,
                    List.of(PRIMARY_LOCK_KEY, PRIMARY_NODE_KEY),
                    PRIMARY_LOCK_TTL_IN_SECONDS, CURRENT_NODE_VALUE);

            boolean isSuccessful = RESULT_SUCCESS.equals(result);

            // The extra isPrimary check means a success while already primary does not start a
            // second polling task.
            if (isSuccessful && !isPrimary) {
                becomePrimary();
            }

        } catch (RedisException e) {
            LOG.error("error executing bulk autoscale primary lock command", e);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(isPrimary ? "successfully acquired bulk autoscale action primary lock" : "couldn't acquire bulk autoscale action primary lock");
        }
    }

    @SuppressWarnings({"PMD.NullAssignment"})
    private void becomePrimary() {
        this.isPrimary = true;
        if (onPrimaryCallBack != null) {
            onPrimaryCallBack.onPrimaryEstablished();
        }
        // Polling starts immediately and then runs every 10 seconds on the same executor as the
        // election task.
        handleCancelRequestsWhenPrimaryFuture = executorService.scheduleAtFixedRate(this::handleCancelRequests, 0,
                CANCEL_REQUEST_QUEUE_REFRESH_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void enqueueCancelRequest(BulkAutoscaleCancelRequest bulkCancelRequest) {
        // A node that believes it is primary returns here with only an error log, so the request
        // is not queued anywhere.
        if (isEnabledAndPrimary()) {
            LOG.error("bulk cancellation request when node is primary");
            return;
        }

        /*
        OK -> enqueued
        else,null -> either this node is primary again
                      or something else happened
         */
        try {
            // Only the control filter UUID is pushed, and only if the node key names another node;
            // the primary later rebuilds the full request from the matching bulk signal. A nil
            // result means this node is now primary in Redis.
            Object result = client.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE, LUA_SCRIPT_FOR_REQUEST_ENQUEUE,
                    RScript.ReturnType.VALUE,
                    List.of(REQUEST_QUEUE_KEY, PRIMARY_NODE_KEY),
                    bulkCancelRequest.controlFilter().filterUuid(), CURRENT_NODE_VALUE);

            // The outcome is only logged; a failed enqueue is not retried.
            boolean isSuccessful = RESULT_SUCCESS.equals(result);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("status of enqueuing bulk cancellation request is %s", isSuccessful));
            }

        } catch (RedisException e) {
            LOG.error("error executing enqueuing bulk cancellation request", e);
        }
    }

    @Override
    public void registerPrimaryNodeCallBack(BulkActionPrimaryCallBack onPrimaryCallBack) {
        // Holds a single callback; a later registration replaces the earlier one.
        this.onPrimaryCallBack = onPrimaryCallBack;
    }

    private void handleCancelRequests() {
        try {
            // The script returns nil unless this node is the recorded primary; otherwise it reads
            // the whole list and deletes it in one atomic step, so each queued UUID is handed out
            // once.
            List<Object> result = client.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE, LUA_SCRIPT_FOR_REQUEST_DEQUEUE,
                    RScript.ReturnType.MULTI,
                    List.of(REQUEST_QUEUE_KEY, PRIMARY_NODE_KEY), CURRENT_NODE_VALUE);

            // A nil reply from the script arrives as null or an empty list, and both mean there is
            // nothing to do.
            if (result == null || result.isEmpty()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No bulk cancellation requests to handle");
                }
                return;
            }

            List<String> controlFilterUuids = result.stream().map(String.class::cast).toList();

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("dequeued bulk cancellation requests are %s", controlFilterUuids));
            }

            // UUIDs with no current bulk signal, or whose signal yields no cancel request, are
            // skipped.
            List<BulkAutoscaleCancelRequest> bulkCancelRequestsToHandle = controlFilterUuids.stream()
                    .map(controlSignalManager::getBulkSignal)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(signal -> CancelAutoscaleProcessUtils.getBulkCancelRequestFromFilter(signal, userUuidTransformationHelper))
                    .filter(Optional::isPresent).map(Optional::get)
                    .toList();

            // The result of offer is ignored, so a full bounded queue would lose requests.
            bulkCancelRequestsToHandle.forEach(cancelRequests::offer);
        } catch (RedisException e) {
            LOG.error("error executing popping bulk cancellation request", e);
        }
    }

    /**
     * The EXISTS check and both SETs run as one atomic script, so two nodes cannot both claim
     * primary in the same window.
     */
    private static final String LUA_SCRIPT_FOR_PRIMARY_SELECTION = "local bulkActionPrimaryLock = KEYS[1]\n" +
            "local bulkActionPrimaryNode = KEYS[2]\n" +
            "\n" +
            "if redis.call('EXISTS', bulkActionPrimaryLock) == 0 then\n" +
            "  redis.call('SET', bulkActionPrimaryLock, 'true', 'NX', 'EX', ARGV[1]);\n" +
            "  redis.call('SET', bulkActionPrimaryNode, ARGV[2]);\n" +
            "  return 'OK'\n" +
            "else\n" +
            "  return nil\n" +
            "end\n";

    private static final String LUA_SCRIPT_FOR_PRIMARY_RENEWAL = "local bulkActionPrimaryLock = KEYS[1]\n" +
            "local bulkActionPrimaryNode = KEYS[2]\n" +
            "\n" +
            "if redis.call('GET', bulkActionPrimaryNode) == ARGV[2] then\n" +
            "  return redis.call('SET', bulkActionPrimaryLock, 'true', 'XX', 'EX', ARGV[1])\n" +
            "else\n" +
            "  return nil\n" +
            "end\n";

    private static final String LUA_SCRIPT_FOR_REQUEST_ENQUEUE = "local bulkCancelRequestList = KEYS[1]\n" +
            "local bulkActionPrimaryNode = KEYS[2]\n" +
            "\n" +
            "if redis.call('GET', bulkActionPrimaryNode) ~= ARGV[2] then\n" +
            "  redis.call('RPUSH', bulkCancelRequestList, ARGV[1])\n" +
            "  return 'OK'\n" +
            "else\n" +
            "  return nil\n" +
            "end\n";

    private static final String LUA_SCRIPT_FOR_REQUEST_DEQUEUE = "local bulkCancelRequestList = KEYS[1]\n" +
            "local bulkActionPrimaryNode = KEYS[2]\n" +
            "\n" +
            "if redis.call('GET', bulkActionPrimaryNode) ~= ARGV[1] then\n" +
            "  return nil\n" +
            "end\n" +
            "\n" +
            "if redis.call('EXISTS', bulkCancelRequestList) == 1 then\n" +
            "  local result = redis.call('LRANGE', bulkCancelRequestList, 0, -1)\n" +
            "  redis.call('DEL', bulkCancelRequestList)\n" +
            "  return result\n" +
            "else\n" +
            "  return nil\n" +
            "end\n";
}
