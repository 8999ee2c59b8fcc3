/*
 * Builds, parses and exchanges length-prefixed byte messages with a core service over TCP. Each
 * message starts with a 30-byte header: a 10-byte space-padded flag, a 10-digit zero-padded total
 * buffer length and a 10-digit zero-padded used length. After the header come fields, each written
 * as a 10-digit name length, the name bytes, a 10-digit content length and the content bytes.
 * Callers get a buffer from messageInit, append fields with addContent (always keeping the
 * returned array) and read fields with readContent. sendContent and reg2tes append a CHANNELNAME
 * field, overwrite the flag and hand the bytes to tcp2core, which opens one socket per call,
 * writes the message and reads back one whole message.
 */
package com.dc.tes.adapterapi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: TES适配接口定义
 * </p>
 */

public class Adapter2Tes {

	/**
	 * Shared by every method; each failure path logs its message and then throws an Exception
	 * carrying the same text.
	 */
	public static Log log = LogFactory.getLog(Adapter2Tes.class);

	/**
	 * 消息体初始化，默认长度1024
	 *
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] messageInit() throws Exception {
		int initSize = -1;
		String initSizeProperty = System.getProperty("messageInitSize");

		// A missing or non-numeric messageInitSize falls back to 1024; a parsed negative value
		// reaches allInit and is rejected there.
		if (initSizeProperty == null) {
			initSize = 1024;
		} else {
			try {
				initSize = Integer.parseInt(initSizeProperty);
			} catch (Exception e) {
				initSize = 1024;
			}
		}

		return messageInit(initSize);
	}

	/**
	 * 消息体初始化，指定长度
	 *
	 * @param len
	 *            int
	 * @return byte[]
	 * @throws Exception
	 */
	private static byte[] messageInit(int len) throws Exception {
		return allInit(len, "MESSAGE");

	}

	/**
	 * 报文体初始化
	 *
	 * @param len
	 *            int
	 * @param flag
	 *            报文体的标识名
	 * @return byte[]
	 */
	private static byte[] allInit(int len, String flag) throws Exception {
		// Test
		if (len < 0) {
			log.error("指定长度不能小于零！");
			throw new Exception("指定长度不能小于零！");
		}
		// Caps the payload capacity at 65536 bytes, so the largest fresh buffer is 65566 bytes.
		if (len > 65536) {
			log.error("指定长度不能小于零！");
			throw new Exception("指定长度不能小于零！");
		}
		// The flag is measured in bytes because it must fit the 10-byte header slot.
		if (flag == null || flag.getBytes().length > 10) {
			log.error("给定的消息体标志位为空或大于10字节！");
			throw new Exception("给定的消息体标志位为空或大于10字节！");
		}
		// Realization
		byte[] message = new byte[len + 30];
		// Example: len 1024 gives a 1054-byte array whose header reads "   MESSAGE", "0000001054",
		// "0000000030"; the 30 is the used length, since only the header is filled.
		byte[] messageFlag = fixLength(flag, 10, " ", true).getBytes();
		int lenTotal = len + 30;
		int lenNow = 30;
		byte[] lenTotalC = fixLength(String.valueOf(lenTotal), 10, "0", true)
				.getBytes();
		byte[] lenNowC = fixLength(String.valueOf(lenNow), 10, "0", true)
				.getBytes();
		System.arraycopy(messageFlag, 0, message, 0, 10);// 消息标志初始化
		System.arraycopy(lenTotalC, 0, message, 10, 10);// messageLen总长度初始化
		System.arraycopy(lenNowC, 0, message, 20, 10);// messageLen当前长度初始化

		return message;
	}

	/**
	 * 在消息体中增加新字段
	 *
	 * @param message
	 *            byte[]
	 * @param name
	 *            String
	 * @param content
	 *            byte[]
	 * @return byte[]
	 */
	public static byte[] addContent(byte[] message, String name, byte[] content)
			throws Exception {

		// Test
		if (message == null || message.length < 30) {
			log.error("给定的消息体未用给定接口初始化！");
			throw new Exception("给定的消息体未用给定接口初始化！");
		}
		if (name == null || name.length() == 0) {
			log.error("给定的字段名不能为空！");
			throw new Exception("给定的字段名不能为空！");
		}
		if (content == null || content.length == 0) {
			log.error("给定的字段内容不能为空！");
			throw new Exception("给定的字段内容不能为空！");
		}

		// Run

		// Get lenTotal,lenNow;
		byte[] lenTB = null;
		byte[] lenNB = null;
		int lenTotal = -1;
		int lenNow = -1;
		try {
			lenTB = new byte[10];
			lenNB = new byte[10];
			System.arraycopy(message, 10, lenTB, 0, 10);
			System.arraycopy(message, 20, lenNB, 0, 10);
			// Non-digit header bytes make parseInt throw, which is reported as a header error.
			lenTotal = Integer.parseInt(new String(lenTB));
			lenNow = Integer.parseInt(new String(lenNB));
		} catch (Exception e) {
			log.error("消息体报文头错误！");
			throw new Exception("消息体报文头错误！");
		}

		// Check header against actual length
		if (message.length != lenTotal || message.length < lenNow) {
			log.error("消息体报文头错误！");
			throw new Exception("消息体报文头错误！");
		}

		// Test Space is Enough
		byte[] fn = name.getBytes();
		int lenN = fn.length;
		int lenC = content.length;

		// Add New Bytes
		int shortfall = lenNow + 10 + lenN + 10 + lenC - lenTotal;

		if (shortfall > 0) {
			byte[] newMessage = new byte[lenTotal + shortfall];
			lenTotal += shortfall;
			// Only the new array gets the updated total length; the caller's old array is left
			// stale, so the return value must replace it.
			System.arraycopy(message, 0, newMessage, 0, message.length);
			System.arraycopy(fixLength(String.valueOf(lenTotal), 10, "0", true)
					.getBytes(), 0, newMessage, 10, 10);
			message = newMessage;
		}
		// Fields are written starting at lenNow, the current end of the used bytes.
		System.arraycopy(fixLength(String.valueOf(lenN), 10, "0", true)
				.getBytes(), 0, message, lenNow, 10);
		lenNow += 10;
		System.arraycopy(name.getBytes(), 0, message, lenNow, lenN);
		lenNow += lenN;
		System.arraycopy(fixLength(String.valueOf(lenC), 10, "0", true)
				.getBytes(), 0, message, lenNow, 10);
		lenNow += 10;
		System.arraycopy(content, 0, message, lenNow, lenC);
		lenNow += lenC;

		// Change lenNow condition
		byte[] len = fixLength(String.valueOf(lenNow), 10, "0", true)
				.getBytes();
		// The used-length slot is rewritten last, so the header covers the field just appended.
		System.arraycopy(len, 0, message, 20, 10);

		return message;
	}

	/**
	 * 读取消息体中的字段
	 *
	 * @param message
	 *            byte[]
	 * @param name
	 *            String
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] readContent(byte[] message, String name)
			throws Exception {

		// Test
		if (message == null || message.length < 30) {
			log.error("给定的消息体未用给定接口初始化！");
			throw new Exception("给定的消息体未用给定接口初始化！");
		}
		if (name == null || name.length() == 0) {
			log.error("给定的字段名不能为空！");
			throw new Exception("给定的字段名不能为空！");
		}

		// Run
		// Get lenTotal,lenNow;
		byte[] lenTB = null;
		byte[] lenNB = null;
		int lenTotal = -1;
		int lenNow = -1;
		try {
			lenTB = new byte[10];
			lenNB = new byte[10];
			System.arraycopy(message, 10, lenTB, 0, 10);
			System.arraycopy(message, 20, lenNB, 0, 10);
			lenTotal = Integer.parseInt(new String(lenTB));
			lenNow = Integer.parseInt(new String(lenNB));
		} catch (NumberFormatException nfe) {
			log.error("消息体报文头错误！");
			throw new Exception("消息体报文头错误！");
		}

		// Check header against actual length
		if (message.length != lenTotal || message.length < lenNow) {
			log.error("消息体报文头错误！");
			throw new Exception("消息体报文头错误！");
		}
		// Only used bytes are scanned; anything past lenNow is spare capacity.
		int messageSize = lenNow;

		// Start Read
		int offset = 30;
		while (offset < messageSize) {
			try {
				// Get fieldname
				byte[] buff = new byte[10];
				System.arraycopy(message, offset, buff, 0, 10);
				offset += 10;
				int readSize = Integer.parseInt(new String(buff));
				buff = new byte[readSize];
				System.arraycopy(message, offset, buff, 0, readSize);
				offset += readSize;
				String fieldName = new String(buff);

				// Get content length
				buff = new byte[10];
				System.arraycopy(message, offset, buff, 0, 10);
				offset += 10;
				readSize = Integer.parseInt(new String(buff));
				// The first field with a matching name wins, so a duplicate name added later is
				// never returned.
				if (fieldName.equals(name)) {
					buff = new byte[readSize];
					System.arraycopy(message, offset, buff, 0, readSize);
					return buff;
				}
				offset += readSize;
			} catch (Exception e) {
				log.error("消息体不符合接口定义格式规范！");
				throw new Exception("消息体不符合接口定义格式规范！");
			}
		}

		// The scan reached the used length without finding the name.
		log.error("字段" + name + "在消息体中不存在。");
		throw new Exception("字段" + name + "在消息体中不存在。");
	}

	/**
	 * 注册适配连接
	 *
	 * @param regC
	 *            byte[]
	 * @throws Exception
	 * @return byte[]
	 */
	public static byte[] reg2tes(byte[] regC) throws Exception {

		String adapterConfig = System.getProperty("adapterConfig");
		if (adapterConfig == null) {
			log.error("环境变量[adapterConfig]未设置！");
			throw new Exception("环境变量[adapterConfig]未设置！");
		}
		// The config file is read before any connection is made, so an unreadable file fails
		// without network traffic.
		byte[] configFile = readFromFile(adapterConfig);

		// addChannelName may return a reallocated array, so it is assigned back before the flag is
		// written into it.
		regC = addChannelName(regC);
		byte[] messageFlag = fixLength("REG", 10, " ", true).getBytes();
		System.arraycopy(messageFlag, 0, regC, 0, 10);
		byte[] recvbuf = tcp2core(regC);

		// CONFIGINFO is appended to the received reply locally; it is not part of what was sent.
		recvbuf = addContent(recvbuf, "CONFIGINFO", configFile);

		return recvbuf;
	}

	/**
	 * 向核心发送报文
	 *
	 * @param sendC
	 *            byte[] 报文体
	 * @throws Exception
	 * @return byte[] 返回报文体
	 */
	public static byte[] sendContent(byte[] sendC) throws Exception {
		// Same sequence as reg2tes, but with the flag "MESSAGE" and no config field.
		sendC = addChannelName(sendC);
		byte[] messageFlag = fixLength("MESSAGE", 10, " ", true).getBytes();
		System.arraycopy(messageFlag, 0, sendC, 0, 10);
		return tcp2core(sendC);

	}

	/**
	 * 返回到核心连接
	 *
	 * @param message
	 *            byte[]
	 * @throws Exception
	 * @return byte[]
	 */
	private static byte[] tcp2core(byte[] message) throws Exception {
		// 连接核心
		String tesAddr = System.getProperty("tesAddr");
		if (tesAddr == null) {
			log.error("环境变量[tesAddr]未设置！");
			throw new Exception("环境变量[tesAddr]未设置！");
		}
		String[] addrParts = tesAddr.split(":");
		// The first two characters of the host part are dropped; for example, "abhost:9000" gives
		// host "host" and port 9000.
		String IPaddress = addrParts[0].substring(2);
		int IPport = Integer.parseInt(addrParts[1]);
		Socket s4tcp = null;
		InputStream ips;
		try {
			s4tcp = new Socket(IPaddress, IPport);
			ips = s4tcp.getInputStream();
			OutputStream out = s4tcp.getOutputStream();
			out.write(message);
			out.flush();
		} catch (UnknownHostException ue) {
			log.error("给定的核心地址无法连接！");
			throw new Exception("给定的核心地址无法连接！");
		} catch (IOException ioe) {
			log.error("报文发送异常！");
			if (s4tcp != null)
				s4tcp.close();
			throw new Exception("报文发送异常！");
		}

		// 接收核心返回
		byte[] buff;
		// nsize counts all bytes received so far, across both the header and the body.
		int nsize = 0;
		int tsize = 30;
		// 接收报文头
		byte[] trans = new byte[tsize];
		try {
			// A read may return fewer bytes than asked for, so reading loops until all 30 header
			// bytes arrive; a return of 0 or -1 aborts.
			while (nsize < tsize) {
				int recvlen = ips.read(trans, nsize, tsize - nsize);
				nsize += recvlen;
				if (recvlen <= 0) {
					log.error("报文头接收过程中通讯中断！");
					throw new Exception("报文头接收过程中通讯中断！");
				}
			}

			// 接收报文体
			buff = new byte[10];
			System.arraycopy(trans, 10, buff, 0, 10);
			// The total length in the received header decides how many more bytes to read; a value
			// below 30 cannot hold even a header.
			tsize = Integer.parseInt(new String(buff));
			if (tsize < 30) {
				log.error("消息体报文头错误！");
				throw new Exception("消息体报文头错误！");
			}

			// The initial capacity is capped at 65536 so a large declared length does not
			// preallocate everything; the stream grows as bytes arrive.
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(
					tsize, 65536));
			body.write(trans, 0, 30);
			byte[] chunk = new byte[1024];
			while (nsize < tsize) {
				// Reads ask for no more than the remaining byte count, so no bytes beyond the
				// declared total are consumed.
				int recvlen = ips.read(chunk, 0, Math.min(chunk.length, tsize
						- nsize));
				if (recvlen <= 0) {
					log.error("报文体接收过程中通讯中断！");
					throw new Exception("报文体接收过程中通讯中断！");
				}
				body.write(chunk, 0, recvlen);
				nsize += recvlen;
			}
			buff = body.toByteArray();
		} catch (IOException ioe) {
			log.error("报文接收异常！");
			throw new Exception("报文接收异常！");
		} finally {
			// 关闭连接
			try {
				// Runs after every connected path, including header errors, so the socket is
				// closed on failure too.
				if (s4tcp != null)
					s4tcp.close();
			} catch (IOException ioe) {
				log.error("套接字关闭异常！");
				throw new Exception("套接字关闭异常！");
			}
		}
		return buff;
	}

	/**
	 * 补足固定长
	 *
	 * @param src
	 *            String 字段
	 * @param length
	 *            int
	 * @param padding
	 *            String
	 * @param leadingPad
	 *            boolean true 左补 false 右补
	 * @return String
	 */
	private static String fixLength(String src, int length, String padding,
			boolean leadingPad) {
		// A null source is padded as if it were empty.
		if (src == null) {
			src = "";
		}
		// Strings already at or over the target length come back unchanged, not truncated.
		if (length <= src.length()) {
			return src;
		}
		StringBuffer sb = new StringBuffer(src);
		// One padding string is added per missing character; for example, "30" with "0" and length
		// 10 becomes "0000000030".
		for (int i = src.length(); i < length; i++) {
			if (leadingPad) {
				sb.insert(0, padding);
			} else {
				sb.append(padding);
			}
		}
		return sb.toString();
	}

	/**
	 * 给报文体添加适配名
	 *
	 * @param message
	 *            byte[]
	 * @throws Exception
	 * @return byte[]
	 */
	private static byte[] addChannelName(byte[] message) throws Exception {
		String channelName = System.getProperty("channelName");
		// The channel name must come from a system property; without it, nothing is sent.
		if (channelName == null) {
			log.error("环境变量[channelName]未设置！");
			throw new Exception("环境变量[channelName]未设置！");
		}
		// Each call appends another CHANNELNAME field; if the message already has one, readContent
		// still returns the first.
		return addContent(message, "CHANNELNAME", channelName.getBytes());
	}

	/**
	 * 读取资源文件
	 *
	 * @param fileName
	 *            String
	 * @throws Exception
	 * @return byte[]
	 */
	private static byte[] readFromFile(String fileName) throws Exception {
		byte[] content = null;
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(fileName));
			// 65536 is only the starting capacity; larger files still grow the buffer.
			ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
			byte[] temp = new byte[1024];
			int size = 0;
			while ((size = in.read(temp)) != -1) {
				out.write(temp, 0, size);
			}

			in.close();
			content = out.toByteArray();
		} catch (Exception e) {
			log.error("给定的文件[" + fileName + "]不存在或权限不足！");
			throw new Exception("给定的文件[" + fileName + "]不存在或权限不足！");
		}

		return content;
	}

}
