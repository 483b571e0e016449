/*
 * Sends queued audio payloads as RTP packets over UDP to one address, either unicast or multicast.
 * Producers put byte arrays on the public queue. The run loop takes each array, writes a 12-byte
 * RTP header with a rising sequence number and timestamp, and paces the sends to the packet
 * interval. Setting running to false ends the loop after the next take returns, and the socket is
 * then closed.
 */
package com.bridalia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.conn.util.InetAddressUtils;

public class RtpSender extends Thread {

	/**
	 * Each queued array must hold at least payloadSize bytes, and exactly that many are sent.
	 */
	public BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
	private InetAddress address = null;
	private int port = 0;
	private MulticastSocket multicastSocket = null;
	private DatagramSocket socket = null;
	private DatagramPacket packet = null;
	public boolean running = false;
	private byte[] buffer;
	private int payloadSize = 0;
	private boolean multicast = false;
	private int timestampStep = 0;
	public byte payloadType = 0;
	private int intervalMs = 0;
	private long lastSendNanos = 0;

	public RtpSender(
			int audioPacketMs,
			int rtpTimestampStep,
			int payloadSize,
			byte payloadType,
			InetAddress address,
			int port) {
		
		this.payloadSize = payloadSize;
		this.timestampStep = rtpTimestampStep;
		this.intervalMs = audioPacketMs;
		this.payloadType = payloadType;
		
		this.running = true;

		this.address = address;
		this.port = port;
		// For multicast, the socket is bound to the destination port and joins the group; for
		// unicast, the socket uses any free local port.
		multicast = address.isMulticastAddress();
		if (multicast) {
			try {
				multicastSocket = new MulticastSocket(this.port);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				multicastSocket.joinGroup(this.address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				socket = new DatagramSocket();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A fixed 12-byte header is followed by the payload, so every packet has the same length.
		buffer = new byte[this.payloadSize + 12];

		packet = new DatagramPacket(buffer, buffer.length, this.address, this.port);
	}

	public void run() {

		try {
			// Stores the last non-loopback IPv4 address found in StreamService.localAddress. If
			// there are several interfaces, the last one listed wins, and any failure is ignored.
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {

				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress().toUpperCase();

						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4) {
							StreamService.localAddress = sAddr;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		try {

			long timestamp = 100000;
			short sequenceNum = 0;

			// 0x80 means version 2 with no padding, extension or CSRC entries; the marker bit
			// stays clear while payloadType is below 128.
			buffer[0] = (byte) 0x80; // version 2
			buffer[1] = payloadType;
			buffer[8] = 0; // ssrc
			buffer[9] = 0; // ssrc
			buffer[10] = 0; // ssrc
			buffer[11] = 1; // ssrc

			lastSendNanos = 0;
			
			while (running) {

				byte b[] = null;

				try {
					b = queue.take();
				} catch (Exception e) {
				}

				buffer[2] = (byte) (sequenceNum >> 8);
				buffer[3] = (byte) (sequenceNum);
				// The short wraps from 32767 to -32768, but its two bytes keep counting modulo
				// 65536.
				sequenceNum++;

				// The timestamp is advanced before the first send, so the first packet carries
				// 100000 + timestampStep; only the low 32 bits are written.
				timestamp += timestampStep;
				buffer[4] = (byte) (timestamp >>> 24);
				buffer[5] = (byte) (timestamp >>> 16);
				buffer[6] = (byte) (timestamp >>> 8);
				buffer[7] = (byte) timestamp;

				System.arraycopy(b, 0, buffer, 12, payloadSize);

				try {
					packet.setAddress(address);
					packet.setData(buffer);
					packet.setLength(buffer.length);
					packet.setPort(port);
					
					// pace packets to the audio interval unless the queue is backing up
					long sleep = intervalMs * 1000000 - (System.nanoTime() - lastSendNanos);
					// Example: with intervalMs 20 and 5 ms since the last send, sleep is 15 and
					// the thread waits 14 ms. The wait is skipped when sleep is 1 or less, or more
					// than one interval, which covers the first packet, when lastSendNanos is 0.
					sleep = sleep / 1000000;
					
					if(sleep > 1) {
						if(sleep <= intervalMs) {
							// With 10 or more packets waiting, the wait is skipped so the backlog
							// can drain.
							if(queue.size() < 10)
								Thread.sleep(sleep - 1);
						}
					}
					
					lastSendNanos = System.nanoTime();
					
					if (multicast) {
						multicastSocket.send(packet);
					} else {
						socket.send(packet);
					}
				} catch (Exception e) {
				}
			}

			// closing the multicast socket also leaves its group
			if (multicast) {
				multicastSocket.close();
			} else {
				socket.close();
			}
			
		} catch (Exception e) {
		}
	}
}
