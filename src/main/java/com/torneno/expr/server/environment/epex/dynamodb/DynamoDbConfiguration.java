/*
 * Reads the EPEx DynamoDB table settings from the non-reloadable conf.epex.dynamodb resource
 * bundle and supplies defaults when a key is absent. The defaults are 25 for each capacity bound,
 * 70 as the scaling target, provisioned capacity and a fixed AWS profile name. The class also
 * fixes the key attribute names and type, and derives a table name from the deployment site ID
 * when none is configured. The capacity-type and autoscaling flags combine so that provisioned
 * autoscaling is reported on only for provisioned tables.
 */
package com.torneno.expr.server.environment.epex.dynamodb;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

public class DynamoDbConfiguration extends AbstractConfiguration {
    public static final String KEY_TYPE = "S";
    public static final String PARTITION_KEY = "partitionKey";
    public static final String SORT_KEY = "sortKey";
    public static final String EPEX_DEV_TABLE = "epex-dev";
    public static final String VALUE = "storedValue";
    /**
     * Looked up once, when the class is initialised, from the deployment environment
     * configuration.
     */
    public static final int SITE_ID = ((DeploymentEnvironmentConfiguration) ConfigurationFactory.getConfiguration(
            DeploymentEnvironmentConfiguration.class)).getSiteId();
    private static final String RESOURCE_BUNDLE = "conf.epex.dynamodb";
    private static final boolean RELOADABLE = false;
    private static final int DEFAULT_CAPACITY = 25;
    private static final int DEFAULT_SCALING_PERCENTAGE_THRESHOLD = 70;
    private static final String PROVISIONED_CAPACITY = "provisioned";
    private static final DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration = (DeploymentEnvironmentConfiguration) ConfigurationFactory.getConfiguration(
            DeploymentEnvironmentConfiguration.class);
    private static final int SITE_ID_REMOTE_DEV_MAX = 100;
    private static final String DEFAULT_PROFILE_NAME = "tvm-kv-store";

    public DynamoDbConfiguration() {
        super(RESOURCE_BUNDLE, RELOADABLE);
    }

    /**
     * Returns the tablename if it exists in the configuration. If not then it returns the site ID for non dev environments and epex-dev for dev
     */
    public String getTableName() {
        String tableName = getString("tableName");
        // A missing or empty tableName falls back to the site: IDs below 100 share the epex-dev
        // table and the others use the ID as text, so site 42 gives epex-dev and site 310 gives
        // "310".
        if (tableName == null || tableName.isEmpty()) {
            final int siteId = deploymentEnvironmentConfiguration.getSiteId();
            tableName = siteId < SITE_ID_REMOTE_DEV_MAX ? EPEX_DEV_TABLE : String.valueOf(siteId);
        }
        return tableName;
    }

    public int getMinWriteCapacity() {
        return getInt("minWriteCapacity", DEFAULT_CAPACITY);
    }

    public int getMaxWriteCapacity() {
        return getInt("maxWriteCapacity", DEFAULT_CAPACITY);
    }

    public int getMinReadCapacity() {
        return getInt("minReadCapacity", DEFAULT_CAPACITY);
    }

    public int getMaxReadCapacity() {
        return getInt("maxReadCapacity", DEFAULT_CAPACITY);
    }

    public boolean isTableCreateEnabled() {
        return getBoolean("tableCreateEnabled", true);
    }

    public boolean isTableAutoscalingEnabled() {
        return getBoolean("tableAutoScalingEnabled", true);
    }

    public double getScalingThreshold() {
        // Stored as a whole-number percent and widened to double, e.g. 70 becomes 70.0, the type
        // the autoscaling target value takes.
        return (double) getInt("tableScalingPercentageThreshold", DEFAULT_SCALING_PERCENTAGE_THRESHOLD);
    }

    public String getCapacityType() {
        return getString("capacityType", PROVISIONED_CAPACITY);
    }

    public boolean isProvisionedCapacity() {
        // Any capacityType other than exactly "provisioned", including a different letter case,
        // counts as not provisioned.
        return PROVISIONED_CAPACITY.equals(getCapacityType());
    }

    public boolean isProvisionedAutoscalingEnabled() {
        return isProvisionedCapacity() && isTableAutoscalingEnabled();
    }

    public String getAwsProfileName() {
        return getString("awsProfileName", DEFAULT_PROFILE_NAME);
    }

}
