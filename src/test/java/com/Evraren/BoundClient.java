/*
 * Base for the Robolectric tests. Before each test it builds a fresh host and binds a fresh
 * service, so no state carries over between tests.
 */
package com.Evraren;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A client app bound to AudioCacheService, which AndroidHost runs under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoundClient {
	/**
	 * Loopback URIs used as item keys. Tests that only set state never fetch them.
	 */
	static final String A = "http://127.0.0.1/a.mp3";
	static final String B = "http://127.0.0.1/b.mp3";

	AndroidHost host;
	AudioCacheService service;

	@Before
	public void bind() throws Exception {
		host = new AndroidHost();
		service = host.startAndBind();
	}
}
