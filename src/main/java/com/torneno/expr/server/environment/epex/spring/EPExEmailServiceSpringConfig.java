/*
 * Provides the email beans: an in-memory digest data store, a query service over the query-service
 * driver, and an EmailService built on that query service. The configuration is not conditional.
 */
package com.torneno.expr.server.environment.epex.spring;

import com.torneno.expr.server.environment.epex.Driver;
import com.torneno.expr.server.environment.epex.DriverConfig;
import com.torneno.expr.server.environment.epex.DriverFactory;
import com.torneno.expr.server.environment.epex.email.DigestEmailDataStore;
import com.torneno.expr.server.environment.epex.email.EmailQueryService;
import com.torneno.expr.server.environment.epex.email.EmailQueryServiceImpl;
import com.torneno.expr.server.environment.epex.email.EmailService;
import com.torneno.expr.server.environment.epex.email.InMemoryDigestEmailDataStore;
import com.torneno.expr.server.environment.epex.email.NoOpEmailQueryService;
import com.torneno.expr.server.environment.epex.exceptions.DynamoDbLocalEndpointException;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EPExEmailServiceSpringConfig {

    private static final Logger LOG = Logger.getLogger(EPExEmailServiceSpringConfig.class);

    /**
     * Data lives in the InMemoryDigestEmailDataStore instance held by this singleton bean.
     */
    @Bean
    public DigestEmailDataStore digestEmailDataStore() {
        return new InMemoryDigestEmailDataStore();
    }

    /**
     * When getting the query-service driver throws DynamoDbLocalEndpointException, the exception
     * is logged and a no-op query service is returned instead.
     */
    @Bean
    public EmailQueryService emailQueryService(DriverFactory driverFactory) {
        try {
            Driver driver = driverFactory.getDriver(DriverConfig.forQueryService());
            return new EmailQueryServiceImpl(driver);
        } catch (DynamoDbLocalEndpointException e) {
            LOG.warn("DynamoDbLocalEndpointException: occurs in CI jobs where Redis/DynamoDb is not loaded, using NoOpEmailQueryService.", e);
            return new NoOpEmailQueryService();
        }
    }

    /**
     * Receives whichever query service the bean above produced, including the no-op one.
     */
    @Bean
    public EmailService emailService(EmailQueryService emailQueryService) {
        return new EmailService(emailQueryService);
    }
}
