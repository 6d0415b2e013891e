/*
 * Copies a bundled config resource next to the running jar or class directory on first run. An
 * existing copy is left untouched, so edits to it survive restarts. getExeDir derives that
 * directory from the code source location. Failures are only logged, and the caller carries on
 * either way.
 */
package com.cybebex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cybebex.constant.Constant;

public class ResourceExtractor {
	private static Logger LOG = LoggerFactory.getLogger(ResourceExtractor.class);

	public static void extractConfigFile() {
		final String resourceName = "/" + Constant.CONFIG_FILE_NAME;
		final String targetFileName = Constant.CONFIG_FILE_NAME;

		final String exeDir = getExeDir();

		final File targetFile = new File(exeDir + "/" + targetFileName);

		// The copy happens only when the target is absent, so it never overwrites a file already
		// on disk.
		if (!targetFile.exists()) {
			final URL resourceUrl = ApplicationConfig.class.getResource(resourceName);
			if (resourceUrl != null) {
				// try-with-resources closes both streams even when reading or writing throws.
				try (final InputStream in = ApplicationConfig.class.getResourceAsStream(resourceName);
						final FileOutputStream out = new FileOutputStream(targetFile)) {

					byte[] buffer = new byte[1024];
					int bytesRead;
					// read returns -1 at the end of the stream. Writing only bytesRead bytes keeps
					// a short final chunk, such as 300 bytes, from adding stale buffer contents.
					while ((bytesRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, bytesRead);
					}

					LOG.debug("Successfully extracted '{}' to '{}'.", resourceName, targetFile.getAbsolutePath());
				} catch (final IOException e) {
					LOG.error("Failed to extract '{}': {}", resourceName, e.getMessage());
				}
			} else {
				LOG.error("Resource not found: '{}'", resourceName);
			}
		} else {
			LOG.debug("Target file already exists: '{}'", targetFile.getAbsolutePath());
		}
	}

	public static String getExeDir() {
		// For a jar at /opt/app/app.jar this gives /opt/app. When running from a class directory,
		// it gives that directory's parent.
		return getExeFile().getParent();
	}

	/** The code source location, the jar or class directory, read as a URI so that escaped characters such as %20 for a space are decoded. */
	public static File getExeFile() {
		return new File(URI.create(ApplicationConfig.class.getProtectionDomain().getCodeSource().getLocation().toString()));
	}
}
