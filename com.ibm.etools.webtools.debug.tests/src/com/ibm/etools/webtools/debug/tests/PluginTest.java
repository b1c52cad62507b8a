package com.ibm.etools.webtools.debug.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

public class PluginTest {
	@Test
	public void started() {
		assertNotNull(org.eclipse.core.runtime.Platform.getBundle("com.ibm.etools.webtools.debug"));
	}
}
