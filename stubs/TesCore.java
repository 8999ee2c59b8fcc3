import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * <p>
 * Description: TES核心的简单替身（stand-in），并非真正的TES核心。
 * 监听127.0.0.1上给定的端口，每个连接读取一个报文（30字节报文头，第10至20字节为总长度），
 * 将同一报文原样返回，然后关闭连接。启动：java stubs/TesCore.java 9000
 * </p>
 */

public class TesCore {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50,
				InetAddress.getByName("127.0.0.1"));
		System.out.println("TES核心替身监听 127.0.0.1:" + port);
		while (true) {
			try (Socket s = server.accept()) {
				s.getOutputStream().write(readMessage(s.getInputStream()));
			} catch (Exception e) {
				System.err.println("报文处理异常：" + e);
			}
		}
	}

	/**
	 * 按适配接口的格式读取一个报文：报文头30字节，总长度在第10至20字节
	 */
	private static byte[] readMessage(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		byte[] message = new byte[30];
		din.readFully(message);
		int lenTotal = Integer.parseInt(new String(message, 10, 10));
		message = Arrays.copyOf(message, lenTotal);
		din.readFully(message, 30, lenTotal - 30);
		return message;
	}
}
