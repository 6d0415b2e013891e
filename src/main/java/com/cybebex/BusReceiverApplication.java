/*
 * Starts the receiver as a Spring application with no web server, and runs Initializer before any
 * Spring bean is created.
 */
package com.cybebex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.WebApplicationType;

import com.cybebex.util.Initializer;

@SpringBootApplication
public class BusReceiverApplication {
	public static void main(String[] args) {
		Initializer.initialize();
		SpringApplication application = new SpringApplication(BusReceiverApplication.class);
		application.setWebApplicationType(WebApplicationType.NONE);
		// Turning headless off lets AWT components be created.
		application.setHeadless(false);
		application.run(args);
	}
}
