package com.cybebex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cybebex.constant.Constant;

public class StartupNotifier {
	private static Logger LOG = LoggerFactory.getLogger(StartupNotifier.class);

	/** Held while the program runs; the operating system frees it when the process ends. */
	private static FileLock lock;

	/**
	 * Returns true for the first instance: the one that holds the lock on Constant.LOCK_FILE in the program's
	 * folder, now or since an earlier call.
	 */
	public static synchronized boolean registerStartup() {
		if (lock != null)
			return true;
		final File lockFile = new File(ResourceExtractor.getExeDir(), Constant.LOCK_FILE);
		try {
			lock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
		} catch (final IOException e) {
			LOG.error("Cannot lock '{}': {}", lockFile.getAbsolutePath(), e.getMessage());
		}
		return lock != null;
	}
}
