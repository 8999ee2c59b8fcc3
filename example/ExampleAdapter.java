/*
 * Registers with the TES core via reg2tes, then sends a TRANCODE/BODY message via sendContent,
 * printing each reply's type and chosen fields. The tesAddr, channelName and adapterConfig system
 * properties must be set beforehand.
 */
import com.dc.tes.adapterapi.Adapter2Tes;

/**
 * <p>
 * Description: 示例适配器：向TES核心注册，发送一个报文，打印两次返回中读到的字段
 * </p>
 */

public class ExampleAdapter {

	public static void main(String[] args) throws Exception {
		byte[] regC = Adapter2Tes.messageInit();
		regC = Adapter2Tes.addContent(regC, "VERSION", "1.0".getBytes());
		byte[] regReply = Adapter2Tes.reg2tes(regC);
		// The first 10 bytes hold the message type padded with leading spaces, hence the trim.
		System.out.println("注册返回：" + new String(regReply, 0, 10).trim());
		print(regReply, "CHANNELNAME", "VERSION", "CONFIGINFO");

		byte[] sendC = Adapter2Tes.messageInit();
		sendC = Adapter2Tes.addContent(sendC, "TRANCODE", "0001".getBytes());
		sendC = Adapter2Tes.addContent(sendC, "BODY", "hello TES".getBytes());
		byte[] sendReply = Adapter2Tes.sendContent(sendC);
		System.out.println("报文返回：" + new String(sendReply, 0, 10).trim());
		print(sendReply, "CHANNELNAME", "TRANCODE", "BODY");
	}

	private static void print(byte[] message, String... names) throws Exception {
		for (String name : names) {
			System.out.println("  " + name + " = "
					+ new String(Adapter2Tes.readContent(message, name)).trim());
		}
	}
}
