package com.cybebex.util;

public class Initializer {

	public static void initialize() {
		// Must run before Spring starts, so the extracted properties are picked up.
		ResourceExtractor.extractConfigFile();

		final String exeDir = ResourceExtractor.getExeDir();
		System.setProperty("spring.config.additional-location", "file:" + exeDir + "/");

		// Tray icon and dialogs need AWT out of headless mode.
		System.setProperty("java.awt.headless", "false");
	}
}
