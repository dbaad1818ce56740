/*
 * Builds the AWS clients, creates or looks up the EPEx DynamoDB table, and can attach
 * target-tracking autoscaling to it, all driven by the static DynamoDbConfiguration. The region
 * comes from the AWS_REGION environment variable. Credentials come from a named profile in the
 * file that AWS_CONFIG_FILE points to, and are built once and cached. getOrCreateTable either just
 * looks the table up, or sends a create request with string partition and sort keys and waits
 * until the table is active. For provisioned tables with autoscaling on, it then calls
 * updateAutoscaling, which registers write and read capacity as scalable targets, attaches a
 * utilization policy to each and returns both policy descriptions.
 */
package com.torneno.expr.server.environment.epex.dynamodb;

import static com.torneno.expr.server.environment.epex.dynamodb.DynamoDbConfiguration.KEY_TYPE;
import static com.torneno.expr.server.environment.epex.dynamodb.DynamoDbConfiguration.PARTITION_KEY;
import static com.torneno.expr.server.environment.epex.dynamodb.DynamoDbConfiguration.SORT_KEY;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.auth.profile.ProfilesConfigFile;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.applicationautoscaling.AWSApplicationAutoScalingClient;
import com.amazonaws.services.applicationautoscaling.AWSApplicationAutoScalingClientBuilder;
import com.amazonaws.services.applicationautoscaling.model.DescribeScalableTargetsRequest;
import com.amazonaws.services.applicationautoscaling.model.DescribeScalableTargetsResult;
import com.amazonaws.services.applicationautoscaling.model.DescribeScalingPoliciesRequest;
import com.amazonaws.services.applicationautoscaling.model.DescribeScalingPoliciesResult;
import com.amazonaws.services.applicationautoscaling.model.MetricType;
import com.amazonaws.services.applicationautoscaling.model.PolicyType;
import com.amazonaws.services.applicationautoscaling.model.PredefinedMetricSpecification;
import com.amazonaws.services.applicationautoscaling.model.PutScalingPolicyRequest;
import com.amazonaws.services.applicationautoscaling.model.RegisterScalableTargetRequest;
import com.amazonaws.services.applicationautoscaling.model.ScalableDimension;
import com.amazonaws.services.applicationautoscaling.model.ServiceNamespace;
import com.amazonaws.services.applicationautoscaling.model.TargetTrackingScalingPolicyConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.torneno.expr.server.environment.epex.exceptions.EPExIllegalStateRuntimeException;
import com.torneno.expr.server.environment.epex.exceptions.EPExScalableTargetRuntimeException;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class DynamoDbTableUtils {

    private static final String REGION_KEY = "AWS_REGION";
    /**
     * Loaded when the class initialises; every method reads its settings through this one
     * instance.
     */
    private static final DynamoDbConfiguration dynamoConfig = (DynamoDbConfiguration) ConfigurationFactory.getConfiguration(
            DynamoDbConfiguration.class);
    private static final Logger LOG = Logger.getLogger(DynamoDbTableUtils.class);
    /**
     * Filled lazily by getCredentials and handed out on every later call.
     */
    private static AWSCredentialsProvider credentials;

    private DynamoDbTableUtils() {
    }

    public static AmazonDynamoDB createDynamoDbClient() {
        // Each call builds a new client for the current region using the cached credentials.
        return AmazonDynamoDBClientBuilder.standard().withRegion(getRegion()).withCredentials(getCredentials()).build();
    }

    public static AWSCredentialsProvider getCredentials() {
        // The first call reads the profile file named by AWS_CONFIG_FILE and selects the
        // configured profile. Later calls return that same provider, so later changes to the
        // environment variable or profile name are not seen.
        if (credentials == null) {
            final ProfilesConfigFile awsConfigFile = new ProfilesConfigFile(System.getenv("AWS_CONFIG_FILE"));
            credentials = new ProfileCredentialsProvider(awsConfigFile, dynamoConfig.getAwsProfileName());
        }
        return credentials;
    }

    /**
     * The credentials argument is used only for autoscaling; the table itself is created or
     * fetched through the given DynamoDB client.
     */
    public static Table getOrCreateTable(String tableName, DynamoDB dynamoDB, AWSCredentialsProvider credentials) {
        // With creation disabled the table is only looked up; its key schema and capacity are not
        // checked.
        if (!dynamoConfig.isTableCreateEnabled()) {
            return getTable(tableName, dynamoDB);
        }
        // Both keys are strings, partitionKey as HASH and sortKey as RANGE, and each key attribute
        // also gets a matching attribute definition, which is set on the request below.
        final List<KeySchemaElement> keySchema = new ArrayList<>();
        final List<AttributeDefinition> attributeDefinitions = new ArrayList<>();
        keySchema.add(new KeySchemaElement().withAttributeName(PARTITION_KEY).withKeyType(KeyType.HASH));
        attributeDefinitions.add(new AttributeDefinition().withAttributeName(PARTITION_KEY).withAttributeType(KEY_TYPE));
        keySchema.add(new KeySchemaElement().withAttributeName(SORT_KEY).withKeyType(KeyType.RANGE));
        attributeDefinitions.add(new AttributeDefinition().withAttributeName(SORT_KEY).withAttributeType(KEY_TYPE));

        CreateTableRequest request = new CreateTableRequest().withTableName(tableName).withKeySchema(keySchema);

        // Provisioned mode needs explicit throughput, so the table starts at the configured
        // minimums (25 read and 25 write units by default). On-demand mode takes no throughput and
        // later gets no autoscaling.
        if (dynamoConfig.isProvisionedCapacity()) {
            request = request.withBillingMode(BillingMode.PROVISIONED)
                    .withProvisionedThroughput(new ProvisionedThroughput().withReadCapacityUnits((long) dynamoConfig.getMinReadCapacity())
                            .withWriteCapacityUnits((long) dynamoConfig.getMinWriteCapacity()));
        } else {
            request = request.withBillingMode(BillingMode.PAY_PER_REQUEST);
        }
        request.setAttributeDefinitions(attributeDefinitions);

        long startTime = System.currentTimeMillis();
        Table table;
        try {
            // createTable returns before the table is usable; waitForActive blocks until it is
            // active, and only then is autoscaling registered.
            table = dynamoDB.createTable(request);

            table.waitForActive();
            LOG.info("DynamoDB Table " + tableName + " created in " + (System.currentTimeMillis() - startTime) + "ms");
            if (dynamoConfig.isProvisionedAutoscalingEnabled()) {
                updateAutoscaling(tableName, credentials);
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait means the table may or may not exist, so the caller
            // gets an illegal-state exception rather than a table.
            String msg = "Interrupted while waiting for DynamoDb table creation. Table has unknown existence";
            LOG.error(msg);
            throw new EPExIllegalStateRuntimeException(msg, e);
        } catch (ResourceInUseException e) {
            // An existing table with the same name is reused as it is: its capacity mode and
            // scaling are left alone, and autoscaling is not applied even when enabled.
            LOG.info("DynamoDb table with name " + tableName + " already exists. Using existing table. Autoscaling policies of the existing "
                    + "table will not be modified.");
            table = dynamoDB.getTable(tableName);
        }
        return table;
    }

    /**
     * A missing table surfaces as ResourceNotFoundException, which is logged and rethrown as an
     * illegal-state exception naming the table.
     */
    private static Table getTable(String tableName, DynamoDB dynamoDB) {
        long startTime = System.currentTimeMillis();
        try {
            Table table = dynamoDB.getTable(tableName);
            LOG.info("DynamoDB Table " + tableName + " retrieved in " + (System.currentTimeMillis() - startTime) + "ms");
            return table;
        } catch (ResourceNotFoundException e) {
            final String msg = "DynamoDb table with name " + tableName + " does not exist.";
            LOG.error(msg);
            throw new EPExIllegalStateRuntimeException(msg, e);
        }
    }

    public static AWSApplicationAutoScalingClient createAutoscalingClient(AWSCredentialsProvider credentials) {
        // The builder's result is cast to the concrete client class that the update methods
        // accept.
        return (AWSApplicationAutoScalingClient) AWSApplicationAutoScalingClientBuilder.standard().withRegion(getRegion())
                .withCredentials(credentials).build();
    }

    public static DescribeScalingPoliciesResult[] updateAutoscaling(String tableName, AWSCredentialsProvider credentials) {
        AWSApplicationAutoScalingClient aaClient = createAutoscalingClient(credentials);
        ServiceNamespace ns = ServiceNamespace.Dynamodb;
        // Application Auto Scaling identifies a DynamoDB table by "table/" plus its name, e.g.
        // "table/epex-dev".
        String resourceID = "table/" + tableName;

        // Java evaluates the array elements left to right, so write scaling finishes before read
        // scaling starts. If the write step throws, the read step never runs, and the array holds
        // the write result first, then the read result.
        return new DescribeScalingPoliciesResult[] {updateWriteAutoscaling(aaClient, ns, resourceID), updateReadAutoscaling(aaClient, ns, resourceID)};
    }

    static Regions getRegion() {
        String regionString = System.getenv(REGION_KEY);
        // An unset AWS_REGION defaults to us-east-1; a name Regions.fromName does not know makes
        // it throw IllegalArgumentException.
        return Regions.fromName(regionString == null ? "us-east-1" : regionString);
    }

    private static DescribeScalingPoliciesResult updateWriteAutoscaling(AWSApplicationAutoScalingClient aaClient, ServiceNamespace ns,
            String resourceID) {
        //Configure write autoscaling to track target utilization
        ScalableDimension tableWCUs = ScalableDimension.DynamodbTableWriteCapacityUnits;
        // The registered target sets the bounds the policy may move write capacity between, both
        // 25 by default.
        RegisterScalableTargetRequest writeRequest = new RegisterScalableTargetRequest().withServiceNamespace(ns).withResourceId(resourceID)
                .withScalableDimension(tableWCUs).withMinCapacity(dynamoConfig.getMinWriteCapacity())
                .withMaxCapacity(dynamoConfig.getMaxWriteCapacity());
        try {
            aaClient.registerScalableTarget(writeRequest);
        } catch (Exception e) {
            // Each AWS step logs any failure and wraps it in EPExScalableTargetRuntimeException;
            // steps that already succeeded stay in place on the service.
            String msg = "Unable to register scalable target";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }

        //describe scalable target
        DescribeScalableTargetsRequest describeWriteRequest = new DescribeScalableTargetsRequest().withServiceNamespace(ns)
                .withScalableDimension(tableWCUs).withResourceIds(new String[] {resourceID});

        try {
            aaClient.describeScalableTargets(describeWriteRequest);
        } catch (Exception e) {
            String msg = "Unable to describe scalable target: ";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }

        // configure and apply scaling polices
        TargetTrackingScalingPolicyConfiguration writePolicyConfiguration = new TargetTrackingScalingPolicyConfiguration().withPredefinedMetricSpecification(
                        new PredefinedMetricSpecification().withPredefinedMetricType(MetricType.DynamoDBWriteCapacityUtilization))
                .withTargetValue(dynamoConfig.getScalingThreshold());
        // The policy keeps write capacity utilization near the configured threshold, 70 percent by
        // default. Because it is put under the fixed name WcuScalingPolicy for this resource, a
        // repeated run replaces that policy instead of adding another.
        PutScalingPolicyRequest writeScalingRequest = new PutScalingPolicyRequest().withServiceNamespace(ns).withScalableDimension(tableWCUs)
                .withResourceId(resourceID).withPolicyName("WcuScalingPolicy").withPolicyType(PolicyType.TargetTrackingScaling)
                .withTargetTrackingScalingPolicyConfiguration(writePolicyConfiguration);

        try {
            aaClient.putScalingPolicy(writeScalingRequest);
        } catch (Exception e) {
            String msg = "Unable to put scaling policy";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }

        //describe scaling policies
        DescribeScalingPoliciesRequest describeWritePolicyRequest = new DescribeScalingPoliciesRequest().withServiceNamespace(ns)
                .withScalableDimension(tableWCUs).withResourceId(resourceID);

        try {
            // The request filters only by namespace, dimension and resource, so the result lists
            // every scaling policy on this table's write capacity, not only the one just put.
            DescribeScalingPoliciesResult dspResult = aaClient.describeScalingPolicies(describeWritePolicyRequest);
            LOG.info("Write autoscaling enabled for " + dynamoConfig.getTableName() + ". describeScalableTargets result: " + dspResult);
            return dspResult;
        } catch (Exception e) {
            String msg = "Unable to describe scaling policy";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }
    }

    /**
     * Runs the same four steps as the write method, this time on read capacity units with the read
     * bounds and the RcuScalingPolicy name.
     */
    private static DescribeScalingPoliciesResult updateReadAutoscaling(AWSApplicationAutoScalingClient aaClient, ServiceNamespace ns,
            String resourceID) {
        //Configure read autoscaling to track target utilization
        ScalableDimension tableRCUs = ScalableDimension.DynamodbTableReadCapacityUnits;
        RegisterScalableTargetRequest readRequest = new RegisterScalableTargetRequest().withServiceNamespace(ns).withResourceId(resourceID)
                .withScalableDimension(tableRCUs).withMinCapacity(dynamoConfig.getMinReadCapacity()).withMaxCapacity(dynamoConfig.getMaxReadCapacity());
        try {
            aaClient.registerScalableTarget(readRequest);
        } catch (Exception e) {
            String msg = "Unable to register scalable target";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }

        //describe scalable target
        DescribeScalableTargetsRequest describeReadRequest = new DescribeScalableTargetsRequest().withServiceNamespace(ns)
                .withScalableDimension(tableRCUs).withResourceIds(new String[] {resourceID});
        try {
            DescribeScalableTargetsResult readResult = aaClient.describeScalableTargets(describeReadRequest);
            LOG.info("Read autoscaling enabled for " + dynamoConfig.getTableName() + ". describeScalableTargets result: " + readResult);
        } catch (Exception e) {
            String msg = "Unable to describe scalable target: ";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }

        // configure and apply scaling polices
        TargetTrackingScalingPolicyConfiguration readPolicyConfiguration = new TargetTrackingScalingPolicyConfiguration().withPredefinedMetricSpecification(
                        new PredefinedMetricSpecification().withPredefinedMetricType(MetricType.DynamoDBReadCapacityUtilization))
                .withTargetValue(dynamoConfig.getScalingThreshold());
        // Uses the same threshold as writes, so read and write utilization targets always match.
        PutScalingPolicyRequest readScalingRequest = new PutScalingPolicyRequest().withServiceNamespace(ns).withScalableDimension(tableRCUs)
                .withResourceId(resourceID).withPolicyName("RcuScalingPolicy").withPolicyType(PolicyType.TargetTrackingScaling)
                .withTargetTrackingScalingPolicyConfiguration(readPolicyConfiguration);
        try {
            aaClient.putScalingPolicy(readScalingRequest);
        } catch (Exception e) {
            String msg = "Unable to put scaling policy";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }

        //describe scaling policies
        DescribeScalingPoliciesRequest describeReadPolicyRequest = new DescribeScalingPoliciesRequest().withServiceNamespace(ns)
                .withScalableDimension(tableRCUs).withResourceId(resourceID);
        try {
            // As with writes, the result lists every policy on this table's read capacity
            // dimension.
            DescribeScalingPoliciesResult dspResult = aaClient.describeScalingPolicies(describeReadPolicyRequest);
            LOG.info("DescribeScalingPolicies result: " + dspResult);
            return dspResult;
        } catch (Exception e) {
            String msg = "Unable to describe scaling policy";
            LOG.error(msg, e);
            throw new EPExScalableTargetRuntimeException(msg, e);
        }
    }

}
