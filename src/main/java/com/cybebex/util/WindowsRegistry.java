/*
 * Queries, adds and deletes this program's logon Run value by running reg command lines built from
 * Constant pieces. Each method returns whether its command exited with 0. run keeps double-quoted
 * parts as one argument, so a program path with spaces survives.
 */
package com.cybebex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cybebex.constant.Constant;

/**
 * The Run value Constant.APP_NAME that starts this program at logon, through the Windows reg command.
 */
public class WindowsRegistry {
	private static Logger LOG = LoggerFactory.getLogger(WindowsRegistry.class);

	public static boolean keyExists() {
		return run(Constant.QUE_REG_CMD_PREFIX + Constant.APP_NAME);
	}

	public static boolean createKey() {
		final String program = ResourceExtractor.getExeFile().getAbsolutePath();
		return run(Constant.ADD_REG_CMD_PREFIX + Constant.APP_NAME + Constant.ADD_REG_CMD_INFIX + program + Constant.ADD_REG_CMD_SUFFIX);
	}

	public static boolean deleteKey() {
		return run(Constant.DEL_REG_CMD_PREFIX + Constant.APP_NAME + Constant.DEL_REG_CMD_SUFFIX);
	}

	/** Runs the command line (quoted parts stay one argument); true when it exits with 0. */
	private static boolean run(final String commandLine) {
		final List<String> args = new ArrayList<>();
		// Group 1 holds a quoted part without its quotes, group 2 any other run of non-space
		// characters; `a "b c" d` gives a, b c, d.
		final Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commandLine);
		while (m.find())
			args.add(m.group(1) != null ? m.group(1) : m.group(2));
		try {
			final Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
			// Reading the merged output fully before waitFor keeps the child from blocking on a
			// full pipe.
			final String output = new String(process.getInputStream().readAllBytes());
			final int exit = process.waitFor();
			LOG.debug("{} -> {} {}", commandLine, exit, output.trim());
			return exit == 0;
		} catch (final IOException e) {
			LOG.error("'{}' failed: {}", commandLine, e.getMessage());
			return false;
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so callers still see it.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
