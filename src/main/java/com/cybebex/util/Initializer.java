/*
 * Extracts the config file into the executable's directory, then sets a config location ending in
 * that directory plus a slash, and a headless property.
 */
package com.cybebex.util;

import com.cybebex.constant.Constant;

public class Initializer {

	public static void initialize() {
		ResourceExtractor.extractConfigFile();

		final String exeDir = ResourceExtractor.getExeDir();
		System.setProperty(Constant.SPRING_CONFIG_LOCATION_KEY, Constant.SPRING_CONFIG_LOCATION_VALUE_PREFIX + exeDir + "/");

		System.setProperty(Constant.HEADLESS_KEY, Constant.HEADLESS_VALUE);
	}
}
