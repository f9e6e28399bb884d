package dk.ralvotra.babyapp;

import org.junit.After;
import org.junit.Before;

/** Tests that start from a new device with the stub server running. */
public abstract class WithStubServer {

	@Before
	public void hostUp() throws Exception {
		Host.startServer();
		Host.device(true, true);
	}

	@After
	public void hostDown() throws Exception {
		Host.stopServer();
	}
}
