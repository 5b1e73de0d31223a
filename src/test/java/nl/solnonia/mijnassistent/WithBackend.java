package nl.solnonia.mijnassistent;

import org.junit.After;
import org.junit.Before;

import standin.backend.Backend;

/**
 * Runs each test in a new process of the app, with the backend stand-in running.
 */
public abstract class WithBackend {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		AppHost.newProcess();
		backend = Backend.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}
}
