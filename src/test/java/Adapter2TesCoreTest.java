/*
 * Runs TesCore, which echoes each request unchanged, on a free loopback port in a background
 * thread, so each reply shows exactly what reg2tes or sendContent wrote. Connection settings are
 * system properties set before and cleared after every test, since errorPaths removes and alters
 * them. A temporary file is the adapter configuration whose bytes reg2tes must embed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.dc.tes.adapterapi.Adapter2Tes;

/**
 * <p>
 * Description: reg2tes、sendContent通过stubs/TesCore（TES核心替身）的测试
 * </p>
 */

public class Adapter2TesCoreTest {

	private static int corePort;
	private static File config;

	@BeforeClass
	public static void startCore() throws Exception {
		corePort = freePort();
		Thread core = new Thread(() -> {
			try {
				TesCore.main(new String[] { String.valueOf(corePort) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// TesCore.main never returns, so a daemon thread lets the JVM exit once the tests finish.
		core.setDaemon(true);
		core.start();
		// Polls until the server accepts a connection, up to 50 tries 100 ms apart (about 5
		// seconds); if it never does, setup still continues.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", corePort)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		config = File.createTempFile("adapter", ".conf");
		config.deleteOnExit();
		Files.write(config.toPath(), "channel=TEST\n".getBytes());
	}

	@Before
	public void setProperties() {
		System.setProperty("tesAddr", "//127.0.0.1:" + corePort);
		System.setProperty("channelName", "TESTCHANNEL");
		System.setProperty("adapterConfig", config.getPath());
	}

	@After
	public void clearProperties() {
		System.clearProperty("tesAddr");
		System.clearProperty("channelName");
		System.clearProperty("adapterConfig");
	}

	@Test
	public void reg2tes() throws Exception {
		byte[] reply = Adapter2Tes.reg2tes(Adapter2Tes.addContent(
				Adapter2Tes.messageInit(), "F", "v".getBytes()));
		// Because TesCore echoes the request, these checks show what reg2tes itself put in: type
		// REG, the channelName property as CHANNELNAME, the config file's bytes as CONFIGINFO, and
		// the caller's F field kept.
		assertEquals("REG", new String(reply, 0, 10).trim());
		assertArrayEquals("TESTCHANNEL".getBytes(),
				Adapter2Tes.readContent(reply, "CHANNELNAME"));
		assertArrayEquals(Files.readAllBytes(config.toPath()),
				Adapter2Tes.readContent(reply, "CONFIGINFO"));
		assertArrayEquals("v".getBytes(), Adapter2Tes.readContent(reply, "F"));
	}

	@Test
	public void sendContent() throws Exception {
		byte[] reply = Adapter2Tes.sendContent(Adapter2Tes.addContent(
				Adapter2Tes.messageInit(), "F", "v".getBytes()));
		assertEquals("MESSAGE", new String(reply, 0, 10).trim());
		assertArrayEquals("TESTCHANNEL".getBytes(),
				Adapter2Tes.readContent(reply, "CHANNELNAME"));
		assertArrayEquals("v".getBytes(), Adapter2Tes.readContent(reply, "F"));
	}

	@Test
	public void errorPaths() throws Exception {
		byte[] message = Adapter2Tes.messageInit();
		System.clearProperty("channelName");
		assertMessage("环境变量[channelName]未设置！",
				() -> Adapter2Tes.sendContent(message));
		System.setProperty("channelName", "TESTCHANNEL");

		System.clearProperty("tesAddr");
		assertMessage("环境变量[tesAddr]未设置！",
				() -> Adapter2Tes.sendContent(Adapter2Tes.messageInit()));
		// freePort binds and releases a port, so nothing listens at this address and the send
		// fails.
		System.setProperty("tesAddr", "//127.0.0.1:" + freePort());
		assertMessage("报文发送异常！",
				() -> Adapter2Tes.sendContent(Adapter2Tes.messageInit()));

		// tesAddr still points at the dead port here, so getting the config error means reg2tes
		// checks adapterConfig before trying to send.
		System.setProperty("adapterConfig", config.getPath() + ".missing");
		assertMessage("给定的文件[" + config.getPath() + ".missing]不存在或权限不足！",
				() -> Adapter2Tes.reg2tes(message));
		System.clearProperty("adapterConfig");
		assertMessage("环境变量[adapterConfig]未设置！",
				() -> Adapter2Tes.reg2tes(message));
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void assertMessage(String expected, ThrowingRunnable call) {
		assertEquals(expected, assertThrows(Exception.class, call).getMessage());
	}
}
