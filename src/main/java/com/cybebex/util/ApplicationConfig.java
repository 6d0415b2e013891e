package com.cybebex.util;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the BUS Receiver. Its class also anchors the bundled resources and the program's
 * folder for ResourceExtractor.
 */
@Configuration
public class ApplicationConfig {
}
