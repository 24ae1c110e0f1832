package mobile;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;

import stubs.CamService;

/** Test base: the stand-in servers of stubs/ with their sample data, anew for each test, on a free loopback port; every http:// URL goes to them. */
public abstract class StandInTest {
	protected CamService service;

	@Before
	public void serve() throws Exception {
		service = new CamService(Paths.get("stubs/cams.txt"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.start(0)));
	}

	@After
	public void stop() {
		service.stop();
	}
}
