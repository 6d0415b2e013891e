/*
 * Checks that `ResourceExtractor` finds the program's folder, and writes the settings file there,
 * when the path contains a space. The test copies the util classes and application.properties into
 * tmp/BUS Receiver/classes. It then loads `ResourceExtractor` through a fresh class loader over
 * that copy plus the slf4j jar, so the class's code source location is the copy rather than the
 * build output.
 */
package com.cybebex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

class ResourceExtractorTest {
	/** The program's classes copied into a folder whose name has a space, and the first start run from there. */
	@Test
	void settingsAreWrittenBesideAProgramInAFolderWithASpace(@TempDir Path tmp) throws Exception {
		Path classes = Path.of(ApplicationConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = tmp.resolve("BUS Receiver/classes");
		FileSystemUtils.copyRecursively(classes.resolve("com/cybebex/util"), copy.resolve("com/cybebex/util"));
		Files.copy(classes.resolve("application.properties"), copy.resolve("application.properties"));
		URL slf4j = LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation();
		// Using the platform class loader as parent keeps the test's own copy of these classes out
		// of reach, so the copied ones are loaded.
		try (URLClassLoader program = new URLClassLoader(new URL[] { copy.toUri().toURL(), slf4j }, ClassLoader.getPlatformClassLoader())) {
			Class<?> extractor = program.loadClass(ResourceExtractor.class.getName());
			// The program folder is expected to be the parent of the classes folder, with its
			// space intact.
			assertEquals(tmp.resolve("BUS Receiver").toString(), extractor.getMethod("getExeDir").invoke(null));
			extractor.getMethod("extractConfigFile").invoke(null);
		}
		// The settings file must land beside the classes folder and contain the port entry.
		assertTrue(Files.readString(tmp.resolve("BUS Receiver/application.properties")).contains("network.port="));
	}
}
