package com.torneno.globalization;

import com.torneno.common.config.AppianSharedSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The globalization settings of the product: here only the shared settings (imported) that the
 * process calendars and time zones ({@link BaseCalendarUtils}) read; users' locales and time zones
 * come from the session.
 */
@Configuration
@Import(AppianSharedSpringConfig.class)
public class GlobalizationSpringConfig {
}
