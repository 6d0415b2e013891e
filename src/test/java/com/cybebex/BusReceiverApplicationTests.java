package com.cybebex;

import com.cybebex.constant.Constant;

import org.junit.jupiter.api.BeforeAll;
import org.springframework.boot.test.context.SpringBootTest;
import org.junit.jupiter.api.Test;

@SpringBootTest
class BusReceiverApplicationTests {
	/**
	 * This runs before the Spring context starts, so beans that create AWT components see headless
	 * mode switched off.
	 */
	@BeforeAll
	public static void setUp() {
		System.setProperty(Constant.HEADLESS_KEY, Constant.HEADLESS_VALUE);
	}

	@Test
	void contextLoads() {
	}
}
