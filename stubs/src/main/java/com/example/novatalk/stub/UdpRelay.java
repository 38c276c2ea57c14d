// Stand-in for the NovaTalk server (written from the app's callers): the UDP audio relay.
package com.example.novatalk.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UDP 转发：帧格式同 UdpMediaTransport（45 字节小端头 + 负载）。
 * 音频帧原样转发给同组的其他媒体会话，单呼（groupId < 0）转发给呼叫的另一方。负载保持加密。
 */
public class UdpRelay {
    private static final int HEADER_SIZE = 45;
    private static final short MAGIC = 0x4859;
    private static final byte FRAME_TYPE_AUDIO = 0;

    /** media/connect 记录的媒体会话 */
    static class MediaSession {
        final long callId;
        final long groupId; // 组号 (> 0)，单呼为 -对方userId
        final String mode;

        MediaSession(long callId, long groupId, String mode) {
            this.callId = callId;
            this.groupId = groupId;
            this.mode = mode;
        }
    }

    private final DatagramSocket socket;
    private final Thread receiveThread;
    private final Map<Long, StubServer.CallInfo> calls;
    // userId -> 媒体会话
    final Map<Long, MediaSession> sessions = new ConcurrentHashMap<>();
    // userId -> 最近的 UDP 地址（media/connect 或该用户最近的一帧）
    final Map<Long, SocketAddress> addresses = new ConcurrentHashMap<>();

    UdpRelay(String host, int port, Map<Long, StubServer.CallInfo> calls) throws IOException {
        this.calls = calls;
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        receiveThread = new Thread(this::receiveLoop, "StubUdpRelay");
        receiveThread.setDaemon(true);
        receiveThread.start();
    }

    void stop() {
        socket.close();
        try {
            receiveThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handleFrame(packet);
            } catch (IOException e) {
                if (socket.isClosed()) break; // stop() 关闭了 socket
                System.err.println("UDP 接收失败: " + e);
            }
        }
    }

    private void handleFrame(DatagramPacket packet) throws IOException {
        int length = packet.getLength();
        if (length < HEADER_SIZE) return; // 不足一个头部，丢弃

        ByteBuffer header = ByteBuffer.wrap(packet.getData(), 0, length).order(ByteOrder.LITTLE_ENDIAN);
        if (header.getShort() != MAGIC) return; // 魔数不符，丢弃
        header.get();                       // version
        byte frameType = header.get();
        header.get();                       // 加密标志
        header.getInt();                    // 序列号
        header.getLong();                   // 时间戳
        long callId = header.getLong();
        long userId = header.getLong();
        long groupId = header.getLong();

        // 任意帧都记录发送方地址（最新的为准）
        if (userId > 0) {
            addresses.put(userId, packet.getSocketAddress());
        }
        if (frameType != FRAME_TYPE_AUDIO) return;

        byte[] frame = new byte[length];
        System.arraycopy(packet.getData(), 0, frame, 0, length);

        if (groupId > 0) {
            // 组呼：发给该组其他用户的媒体会话
            for (Map.Entry<Long, MediaSession> entry : sessions.entrySet()) {
                if (entry.getKey() != userId && entry.getValue().groupId == groupId) {
                    sendTo(entry.getKey(), frame);
                }
            }
        } else if (groupId < 0) {
            // 单呼：发给该呼叫中不是发送方的一方
            StubServer.CallInfo call = calls.get(callId);
            if (call == null || !call.active || call.groupNumber != null) return;
            if (userId == call.callerId) {
                sendTo(call.receiverId, frame);
            } else if (userId == call.receiverId) {
                sendTo(call.callerId, frame);
            }
        }
    }

    private void sendTo(long userId, byte[] frame) throws IOException {
        SocketAddress address = addresses.get(userId);
        if (address != null) {
            socket.send(new DatagramPacket(frame, frame.length, address));
        }
    }
}
