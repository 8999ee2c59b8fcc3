/*
 * Checks message layout without any network: a 30-byte header whose first 10 bytes are the
 * space-padded type, followed by two 10-digit numbers, the total length and a second count that is
 * 30 when empty, then named fields that must read back intact. The messageInitSize property sets
 * the initial body size.
 */
package com.dc.tes.adapterapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

/**
 * <p>
 * Description: 消息体接口测试：messageInit、addContent、readContent
 * </p>
 */

public class Adapter2TesTest {

	@After
	public void clearProperties() {
		System.clearProperty("messageInitSize");
	}

	@Test
	public void messageInitSizedByProperty() throws Exception {
		// The default body is 1024 bytes: total 1054 = 30 + 1024.
		assertEquals("   MESSAGE00000010540000000030",
				new String(Adapter2Tes.messageInit(), 0, 30));

		System.setProperty("messageInitSize", "10");
		assertEquals("   MESSAGE00000000400000000030",
				new String(Adapter2Tes.messageInit(), 0, 30));

		// A non-numeric size falls back to the default 1054 bytes, while negative sizes and sizes
		// above 65536 are expected to throw.
		System.setProperty("messageInitSize", "abc");
		assertEquals(1054, Adapter2Tes.messageInit().length);

		System.setProperty("messageInitSize", "-1");
		assertThrows(Exception.class, Adapter2Tes::messageInit);
		System.setProperty("messageInitSize", "65537");
		assertThrows(Exception.class, Adapter2Tes::messageInit);
	}

	@Test
	public void fieldsReadBackByName() throws Exception {
		byte[] message = Adapter2Tes.messageInit();
		message = Adapter2Tes.addContent(message, "A", "one".getBytes());
		message = Adapter2Tes.addContent(message, "名称", "二".getBytes());
		assertEquals(1054, message.length);
		assertArrayEquals("one".getBytes(), Adapter2Tes.readContent(message, "A"));
		assertArrayEquals("二".getBytes(), Adapter2Tes.readContent(message, "名称"));
	}

	@Test
	public void bodyGrowsWhenFull() throws Exception {
		// With a zero-sized body every add must grow the array; the expected 24 and 2023 fit 20
		// framing bytes per field plus name and value (1+3+20, 3+2000+20).
		System.setProperty("messageInitSize", "0");
		byte[] big = new byte[2000];
		java.util.Arrays.fill(big, (byte) 'x');
		byte[] message = Adapter2Tes.addContent(Adapter2Tes.messageInit(), "A",
				"one".getBytes());
		message = Adapter2Tes.addContent(message, "BIG", big);
		assertEquals(30 + 24 + 2023, message.length);
		// After growth both header numbers equal the array length, so no spare room is left.
		assertEquals(String.format("%010d%010d", message.length, message.length),
				new String(message, 10, 20));
		assertArrayEquals("one".getBytes(), Adapter2Tes.readContent(message, "A"));
		assertArrayEquals(big, Adapter2Tes.readContent(message, "BIG"));
	}

	@Test
	public void errorPaths() throws Exception {
		byte[] message = Adapter2Tes.addContent(Adapter2Tes.messageInit(), "A",
				"one".getBytes());
		assertMessage("给定的字段名不能为空！",
				() -> Adapter2Tes.addContent(message, "", "x".getBytes()));
		assertMessage("给定的字段内容不能为空！",
				() -> Adapter2Tes.addContent(message, "B", new byte[0]));
		assertMessage("给定的消息体未用给定接口初始化！",
				() -> Adapter2Tes.readContent(new byte[10], "A"));
		// Truncating to 1000 bytes leaves a header that still declares 1054, which is expected to
		// fail as a header error.
		byte[] shorter = java.util.Arrays.copyOf(message, 1000);
		assertMessage("消息体报文头错误！",
				() -> Adapter2Tes.addContent(shorter, "B", "x".getBytes()));
		assertMessage("消息体报文头错误！",
				() -> Adapter2Tes.readContent(shorter, "A"));
		assertMessage("字段B在消息体中不存在。",
				() -> Adapter2Tes.readContent(message, "B"));
	}

	private static void assertMessage(String expected,
			org.junit.function.ThrowingRunnable call) {
		assertEquals(expected, assertThrows(Exception.class, call).getMessage());
	}
}
