package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures how long a named step takes: beg starts it, end logs and returns the milliseconds.
 */
public class TimeSpan {
	protected static Logger log = LoggerFactory.getLogger(TimeSpan.class);

	private String name = "";
	private long begin = System.currentTimeMillis();

	public void beg(String name) {
		this.name = name;
		this.begin = System.currentTimeMillis();
	}

	public long end() {
		long ms = System.currentTimeMillis() - begin;
		log.trace("{} : {} ms", name, ms);
		return ms;
	}
}
