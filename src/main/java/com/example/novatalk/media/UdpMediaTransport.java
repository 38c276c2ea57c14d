/*
 * Sends and receives push-to-talk voice over one UDP socket to a single server address, with
 * optional payload encryption. connect() opens the socket and starts a receive thread and a
 * heartbeat thread; sendAudio() sends on the caller's thread, while press and release control
 * frames go through a single-thread executor. The receive thread parses each datagram's 45-byte
 * little-endian header, decrypts audio when it is flagged as encrypted, and hands the audio to the
 * listener. Every 20 seconds the heartbeat thread sends the session set by setSessionInfo(),
 * restarts a dead receive thread, and reconnects after more than 60 seconds without incoming data.
 * All outgoing frames draw from one shared sequence counter, and no send succeeds until connect()
 * has opened a socket.
 */
package com.example.novatalk.media;

import android.util.Log;

import com.example.novatalk.Constant;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * UDP媒体传输类
 * 负责音频数据的发送和接收
 */
public class UdpMediaTransport {
    private static final String TAG = "UdpMediaTransport";

    /**
     * Held in a volatile field so that the double-checked lock in getInstance() publishes a fully
     * constructed object to other threads.
     */
    private static volatile UdpMediaTransport instance;
    private DatagramSocket socket;
    private String serverIp;
    private int serverPort;
    /**
     * Shared by audio, heartbeat and control frames, so each outgoing packet takes the next value
     * whatever thread sends it; after Integer.MAX_VALUE increments it wraps to a negative number.
     */
    private AtomicInteger sequenceNumber = new AtomicInteger(0);
    /**
     * Cleared by disconnect() and reconnectIfNeeded(); the receive loop and the heartbeat loop
     * both exit once it is false, and connect() sets it again.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AudioDataListener audioDataListener;
    private ReceiveThread receiveThread;

    // 加密相关
    private AesGcmEncryption encryption;
    private boolean encryptionEnabled = false;

    private Thread heartbeatThread;
    // 控制帧按提交顺序在同一后台线程发送
    private final ExecutorService controlFrameExecutor = Executors.newSingleThreadExecutor();
    /**
     * Milliseconds between heartbeat attempts, so the 60-second silence check in sendHeartbeat()
     * notices a silence 60 to 80 seconds after the last datagram, depending on where the ticks
     * fall.
     */
    private static final long HEARTBEAT_INTERVAL = 20000;

    // 心跳帧使用的会话信息
    private volatile long currentCallId = 0L;
    private volatile long currentUserId = 0L;
    private volatile long currentGroupId = 0L;

    // 最后接收时间与接收线程存活标志
    private volatile long lastReceiveTime = 0L;
    /**
     * Set true just before each receive thread starts and cleared when its run() ends;
     * sendHeartbeat() reads it to find a receive thread that exited while the transport is still
     * running.
     */
    private volatile boolean receiveThreadAlive = false;

    // 标记正在发送语音（发送期间跳过超时重连检测,避免语音丢失）
    private volatile boolean isSending = false;

    /**
     * 音频数据接收监听器
     */
    public interface AudioDataListener {
        /**
         * 收到音频数据回调
         * @param audioData 音频数据
         * @param userId 发送者用户ID
         * @param groupId 频道ID
         * @param callId 呼叫ID
         */
        void onAudioData(byte[] audioData, long userId, long groupId, long callId);
    }
    
    /**
     * Private, so getInstance() is the only way to obtain the shared transport.
     */
    private UdpMediaTransport() {
    }
    
    /**
     * The unsynchronized read serves later calls cheaply, and the second check inside the lock
     * stops two first callers from each creating an instance.
     */
    public static UdpMediaTransport getInstance() {
        if (instance == null) {
            synchronized (UdpMediaTransport.class) {
                if (instance == null) {
                    instance = new UdpMediaTransport();
                }
            }
        }
        return instance;
    }
    
    /**
     * 连接到UDP服务器
     */
    public boolean connect(String serverIp, int serverPort) {
        // Stored before the socket is built so that reconnectIfNeeded() can reuse the same
        // address; every send resolves it again with InetAddress.getByName().
        this.serverIp = serverIp;
        this.serverPort = serverPort;


        try {
            Log.d(TAG, "开始连接UDP服务器: " + serverIp + ":" + serverPort);

            // 存在旧socket时先断开
            if (socket != null && !socket.isClosed()) {
                Log.d(TAG, "检测到旧socket，先断开");
                // disconnect() also stops the heartbeat thread, so the startHeartbeat() call below
                // creates a fresh one for this connection.
                disconnect();
                // 等待旧的接收线程完全停止
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            socket = new DatagramSocket();
            int localPort = socket.getLocalPort();
            Log.d(TAG, "UDP socket创建成功, 本地端口: " + localPort);
            // The 5-second timeout makes receive() return regularly, so the receive loop can
            // recheck isRunning and interruption even when no data arrives.
            socket.setSoTimeout(5000);  // 设置5秒超时
            socket.setSendBufferSize(16 * 1024); // 设置发送缓冲区
            socket.setReceiveBufferSize(16 * 1024); // 设置接收缓冲区
            socket.setReuseAddress(true); // 允许地址重用

            // 设置语音QoS
            QosManager.setVoiceQos(socket);

            isRunning.set(true);
            // 新连接尚未收到数据，不沿用上一次连接的接收时间
            lastReceiveTime = 0L;

            // 启动接收线程
            receiveThreadAlive = true;
            receiveThread = new ReceiveThread();
            receiveThread.start();
            Log.i(TAG, "接收线程已启动");

            // 启动心跳线程; setSessionInfo() 设置有效 userId 之前不会发送心跳
            Log.i(TAG, "启动心跳线程（等待 setSessionInfo 设置 userId）");
            // When this runs from reconnectIfNeeded() on the heartbeat thread itself, that thread
            // is still alive, so startHeartbeat() returns without starting a second one.
            startHeartbeat();

            Log.i(TAG, "✅ UDP连接成功 - server: " + serverIp + ":" + serverPort + ", localPort: " + localPort);
            return true;
            
        } catch (Exception e) {
            // A failure before isRunning is set leaves isRunning as it was; on the reconnect path,
            // which cleared it, the heartbeat loop then ends after this tick.
            Log.e(TAG, "Failed to connect UDP server: " + serverIp + ":" + serverPort, e);
            return false;
        }
    }
    
    /**
     * 发送音频数据
     */
    public boolean sendAudio(long callId, long userId, long groupId, byte[] audioData) {
        // The checks run in the order socket, callId, userId, payload; each failure logs and
        // returns false before a sequence number is taken, and groupId is not checked.
        if (socket == null || socket.isClosed()) {
            Log.e(TAG, "Socket not connected");
            return false;
        }

        // 校验callId/userId必须大于0，防止发送无效音频帧
        if (callId <= 0) {
            Log.e(TAG, "无效的 callId: " + callId + ", userId: " + userId + ", groupId: " + groupId);
            return false;
        }
        if (userId <= 0) {
            Log.e(TAG, "无效的 userId: " + userId + ", callId: " + callId);
            return false;
        }

        if (audioData == null || audioData.length == 0) {
            Log.e(TAG, "音频数据为空");
            return false;
        }

        try {
            // 加密音频数据
            byte[] finalAudioData;
            if (encryptionEnabled && encryption != null) {
                // Only the payload is encrypted; the header fields stay readable, and the
                // encrypted flag in the header tells the receiver to decrypt.
                finalAudioData = encryption.encrypt(audioData);
            } else {
                finalAudioData = audioData;
            }

            // 编码数据包(根据加密状态设置标志)
            byte[] packet = UdpPacketEncoder.encodeAudioFrame(
                sequenceNumber.incrementAndGet(),
                System.currentTimeMillis(),
                callId,
                userId,
                groupId,
                finalAudioData,
                encryptionEnabled
            );

            Log.d(TAG, String.format("发送音频帧 - callId: %d, userId: %d, groupId: %d, dataLen: %d, enc: %b",
                callId, userId, groupId, audioData.length, encryptionEnabled));

            // 发送
            DatagramPacket datagramPacket = new DatagramPacket(
                packet,
                packet.length,
                InetAddress.getByName(serverIp),
                serverPort
            );
            
            // Runs on the caller's thread, unlike control frames; any exception, including a
            // failed address lookup or send, is caught and reported as false.
            socket.send(datagramPacket);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to send audio", e);
            return false;
        }
    }
    
    /**
     * 发送PTT按下控制帧
     */
    public void sendPttPress(long callId, long userId, long groupId) {
        // Queued rather than sent at once, so a press and a later release from the same caller
        // reach the socket in the order they were submitted.
        sendControlFrameAsync(Constant.FRAME_TYPE_PTT_PRESS, callId, userId, groupId);
    }

    /**
     * 发送PTT释放控制帧
     */
    public void sendPttRelease(long callId, long userId, long groupId) {
        sendControlFrameAsync(Constant.FRAME_TYPE_PTT_RELEASE, callId, userId, groupId);
    }

    /**
     * 异步发送控制帧(在后台线程)
     */
    private void sendControlFrameAsync(byte frameType, long callId, long userId, long groupId) {
        // One background thread sends every control frame, which keeps network I/O off the
        // caller's (possibly main) thread and keeps a release behind its press.
        controlFrameExecutor.execute(() -> {
            // The boolean result of sendControlFrame() is dropped here, so a failed control frame
            // shows up only in the log.
            sendControlFrame(frameType, callId, userId, groupId);
        });
    }

    /**
     * 设置心跳帧所需的会话信息
     */
    public void setSessionInfo(long callId, long userId, long groupId) {
        // 如果传入的 userId 无效，拒绝设置
        if (userId <= 0) {
            Log.e(TAG, "❌ 拒绝设置无效的userId: " + userId + ", callId: " + callId + ", groupId: " + groupId);
            return;
        }

        // Only userId is validated; a zero or negative callId or groupId is stored and sent in
        // heartbeats as given.
        this.currentCallId = callId;
        this.currentUserId = userId;
        this.currentGroupId = groupId;

        Log.i(TAG, "✅ 步骤5：setSessionInfo 成功 - callId: " + callId + ", userId: " + userId + ", groupId: " + groupId);
        Log.i(TAG, "💓 心跳将从现在开始发送（每20秒一次）");
    }
    
    /**
     * 启动心跳线程
     */
    private void startHeartbeat() {
        // 心跳线程已在运行则不重复启动
        if (heartbeatThread != null && heartbeatThread.isAlive()) {
            Log.d(TAG, "心跳线程已在运行");
            return;
        }

        heartbeatThread = new Thread(() -> {
            Log.d(TAG, "心跳线程已启动，间隔: " + HEARTBEAT_INTERVAL + "ms");
            // The first heartbeat goes out one full interval after start, not at once, so
            // setSessionInfo() usually has time to run before the first attempt.
            while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL);
                    if (isRunning.get()) {  // 再次检查,避免睡眠期间被停止
                        sendHeartbeat();
                    }
                } catch (InterruptedException e) {
                    // stopHeartbeat() interrupts this sleep, which ends the loop at once instead
                    // of waiting out the 20 seconds.
                    Log.d(TAG, "心跳线程被中断");
                    break;
                }
            }
            Log.d(TAG, "心跳线程已停止");
        }, "HeartbeatThread");

        heartbeatThread.start();
    }
    
    /**
     * 停止心跳线程
     */
    private void stopHeartbeat() {
        if (heartbeatThread != null && heartbeatThread.isAlive()) {
            heartbeatThread.interrupt();
            try {
                // Waits at most one second; the reference is cleared even if the thread has not
                // finished, so a later startHeartbeat() creates a new thread.
                heartbeatThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            heartbeatThread = null;
            Log.d(TAG, "心跳线程已停止");
        }
    }
    
    /**
     * 发送心跳帧（带重连检测）
     */
    private void sendHeartbeat() {
        // 只有 userId 有效时才发送心跳
        if (currentUserId <= 0) {
            Log.w(TAG, "⏸️ userId无效(" + currentUserId + ")，跳过心跳，等待 setSessionInfo 设置");
            return;
        }

        // 检测接收线程是否意外退出，如果退出则尝试重新启动
        if (!receiveThreadAlive && isRunning.get()) {
            Log.e(TAG, "⚠️ 接收线程已死亡，尝试重启...");
            receiveThreadAlive = true;
            receiveThread = new ReceiveThread();
            receiveThread.start();
            // The clock restarts here so that the 60-second silence check counts from the restart;
            // this tick sends no heartbeat.
            lastReceiveTime = System.currentTimeMillis();
            return;
        }

        // 检测是否正在发送语音
        if (isSending) {
            Log.d(TAG, "⏸️ 正在发送语音，跳过超时重连检测");
            // 发送语音时不检测超时,避免语音丢失
            // 继续发送心跳包
            sendHeartbeatPacket();
            return;
        }

        // 检测是否超时未接收数据
        long timeSinceLastReceive = System.currentTimeMillis() - lastReceiveTime;
        // A lastReceiveTime of 0 means nothing has arrived since connect(), so this check never
        // reconnects a connection that has never received data. Example: last datagram at 10 000
        // ms and a tick at 80 001 ms give 70 001 > 60 000, which forces a reconnect.
        if (lastReceiveTime > 0 && timeSinceLastReceive > 60000) {
            Log.w(TAG, "⚠️ 超过60秒未收到数据（上次接收: " + timeSinceLastReceive + "ms 前），尝试重新连接...");
            if (!reconnectIfNeeded()) {
                Log.e(TAG, "❌ 重新连接失败，跳过本次心跳");
                return;
            }
        }

        // 检查 socket 状态
        if (socket == null || socket.isClosed()) {
            Log.w(TAG, "⚠️ Socket未连接或已关闭，尝试重新连接...");
            if (!reconnectIfNeeded()) {
                Log.e(TAG, "❌ 重新连接失败，跳过本次心跳");
                return;
            }
            Log.i(TAG, "✅ 重新连接成功");
        }

        // 正常发送心跳包
        sendHeartbeatPacket();
    }

    /**
     * 发送心跳包（内部方法）
     */
    private void sendHeartbeatPacket() {
        try {
            // Reads the session fields set by setSessionInfo() and takes the next shared sequence
            // number.
            byte[] heartbeatPacket = UdpPacketEncoder.encodeHeartbeatFrame(
                currentCallId,
                currentUserId,
                currentGroupId,
                sequenceNumber.incrementAndGet()
            );
            DatagramPacket datagramPacket = new DatagramPacket(
                heartbeatPacket,
                heartbeatPacket.length,
                InetAddress.getByName(serverIp),
                serverPort
            );
            // Only IOException is caught; that covers both the address lookup and the send.
            socket.send(datagramPacket);
            Log.i(TAG, "💓 心跳包已发送 - callId: " + currentCallId + ", userId: " + currentUserId + ", groupId: " + currentGroupId);
        } catch (IOException e) {
            Log.e(TAG, "❌ 心跳包发送失败", e);
        }
    }

    /**
     * 关闭当前连接并重新连接
     * @return true=重连成功, false=重连失败
     */
    private boolean reconnectIfNeeded() {
        try {
            Log.w(TAG, "⚠️ 检测到需要重连，停止当前接收线程并创建新连接");

            // 停止接收线程
            if (receiveThread != null) {
                // DatagramSocket.receive() does not return on interrupt; closing the socket below
                // is what unblocks it, and the interrupt lets the loop's isInterrupted() check end
                // the thread.
                receiveThread.interrupt();  // 中断线程，让它退出阻塞的 receive()
            }

            // 关闭旧的 socket
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "关闭socket失败", e);
                }
                socket = null;
            }

            // 重置状态
            isRunning.set(false);

            // 等待接收线程退出
            try {
                // Unlike disconnect(), this does not join the receive thread; clearing isRunning
                // and this short sleep are the only wait before the new connection.
                Thread.sleep(100);  // 给接收线程一点时间退出
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // 重新连接
            boolean success = connect(serverIp, serverPort);
            if (success) {
                // Restarting the clock keeps the next tick from seeing the old silence and
                // reconnecting again at once.
                lastReceiveTime = System.currentTimeMillis();
            }
            return success;

        } catch (Exception e) {
            Log.e(TAG, "重新连接异常", e);
            return false;
        }
    }
    
    /**
     * 发送控制帧(1=PTT按下, 2=PTT释放)
     */
    private boolean sendControlFrame(byte frameType, long callId, long userId, long groupId) {
        // Runs on the control-frame executor thread; an unknown frame type returns false before a
        // sequence number is taken.
        if (socket == null || socket.isClosed()) {
            return false;
        }
        
        try {
            byte[] packet;
            if (frameType == Constant.FRAME_TYPE_PTT_PRESS) {
                packet = UdpPacketEncoder.encodePttPressFrame(
                    callId, userId, groupId, sequenceNumber.incrementAndGet());
            } else if (frameType == Constant.FRAME_TYPE_PTT_RELEASE) {
                packet = UdpPacketEncoder.encodePttReleaseFrame(
                    callId, userId, groupId, sequenceNumber.incrementAndGet());
            } else {
                return false;
            }
            
            DatagramPacket datagramPacket = new DatagramPacket(
                packet,
                packet.length,
                InetAddress.getByName(serverIp),
                serverPort
            );
            
            socket.send(datagramPacket);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to send control frame", e);
            return false;
        }
    }
    
    /**
     * 断开连接
     */
    public void disconnect() {
        Log.d(TAG, "开始断开UDP连接");

        // Cleared first so both loops stop at their next check, and the receive thread treats the
        // coming socket error as a normal exit.
        isRunning.set(false);

        // 停止心跳线程
        stopHeartbeat();

        // 先关闭socket，阻塞在receive()中的接收线程随即返回
        if (socket != null) {
            socket.close();
        }

        // 中断接收线程并等待其退出
        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                long startTime = System.currentTimeMillis();
                // Waits at most two seconds; with the socket already closed the thread normally
                // exits quickly, and the reference is dropped either way.
                receiveThread.join(2000);  // 等待最多2秒
                long elapsed = System.currentTimeMillis() - startTime;
                Log.d(TAG, "接收线程已停止，耗时: " + elapsed + "ms");
            } catch (InterruptedException e) {
                Log.e(TAG, "停止接收线程被中断", e);
                Thread.currentThread().interrupt();
            }
            receiveThread = null;
        }

        // Calling close() on an already closed DatagramSocket has no effect; the field is set to
        // null so that sendAudio() and isConnected() see no socket.
        if (socket != null) {
            Log.d(TAG, "关闭socket");
            socket.close();
            socket = null;
        }

        Log.d(TAG, "UDP连接已断开");
    }
    
    /**
     * 设置音频数据监听器
     */
    public void setAudioDataListener(AudioDataListener listener) {
        // The listener is called on the receive thread, so a slow callback delays reading of the
        // next datagram.
        this.audioDataListener = listener;
    }
    
    /**
     * 检查是否已连接
     */
    public boolean isConnected() {
        // All three conditions must hold, because a socket can exist while isRunning is false, for
        // example after a failed reconnect.
        return socket != null && !socket.isClosed() && isRunning.get();
    }

    /**
     * 获取本地端口
     */
    public int getLocalPort() {
        if (socket != null && !socket.isClosed()) {
            return socket.getLocalPort();
        }
        // Returns -1 when no socket is open, which callers can tell apart from any real port.
        return -1;
    }
    
    /**
     * 接收数据线程
     */
    private class ReceiveThread extends Thread {
        /**
         * Each receive thread has its own value, so a restarted thread logs its first status line
         * at once.
         */
        private long lastLogTime = 0;  // 日志节流

        @Override
        public void run() {
            // 4096字节的接收缓冲区
            byte[] buffer = new byte[4096];
            // The buffer is reused for every datagram; a datagram longer than 4096 bytes is cut to
            // fit by DatagramSocket.
            while (isRunning.get() && !isInterrupted()) {
                try {
                    if (socket == null || socket.isClosed()) {
                        Log.w(TAG, "Socket已关闭，停止接收");
                        break;
                    }

                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // receive()最多阻塞5秒(setSoTimeout),超时后在catch中继续循环

                    socket.receive(packet);
                    // 收到数据包了，更新接收时间
                    lastReceiveTime = System.currentTimeMillis();

                    // 只处理有效长度的数据
                    byte[] receivedData = new byte[packet.getLength()];
                    // Copies only the received bytes, because the next receive() overwrites the
                    // shared buffer and processReceivedPacket() measures the frame by the array
                    // length.
                    System.arraycopy(buffer, 0, receivedData, 0, packet.getLength());

                    // 最多每5秒记录一次运行日志
                    long now = System.currentTimeMillis();
                    if (now - lastLogTime > 5000) {
                        Log.d(TAG, "接收线程正在运行, 本地端口: " + socket.getLocalPort());
                        lastLogTime = now;
                    }

                    // Parsing, decryption and the listener callback all run here on this thread
                    // before the next receive().
                    processReceivedPacket(receivedData);

                } catch (IOException e) {
                    // 如果socket已关闭或线程被中断，正常退出
                    if (!isRunning.get() || socket == null || socket.isClosed() || isInterrupted()) {
                        // During disconnect() or a reconnect, the closed socket makes receive()
                        // throw; these checks turn that into a normal exit rather than an error.
                        Log.w(TAG, "接收线程退出 - isRunning: " + isRunning.get() + ", socket: " + (socket != null && !socket.isClosed()) + ", interrupted: " + isInterrupted());
                        break;
                    }
                    // 空闲期的接收超时是正常的,不记录
                    if (!(e instanceof SocketTimeoutException)) {
                        // Timeouts and other I/O errors on a live socket keep the thread looping;
                        // only the exit conditions above end it.
                        Log.e(TAG, "❌ 接收数据异常", e);
                    }
                }
            }
            Log.w(TAG, "⚠️ 接收线程已退出");
            // 标记线程已退出,让心跳能发现并重启
            receiveThreadAlive = false;
        }
    }
    
    /**
     * 处理接收到的数据包
     */
    private void processReceivedPacket(byte[] data) {
        Log.d(TAG, "📦 收到UDP数据包，长度: " + data.length + " 字节");

        // Header layout, little-endian, in bytes: magic 2, version 1, frame type 1, encrypted flag
        // 1, sequence 4, timestamp 8, callId 8, userId 8, groupId 8, payload length 4.
        if (data.length < 45) { // 2+1+1+1+4+8+8+8+8+4 = 45字节最小头部
            Log.w(TAG, "收到数据包长度不足: " + data.length);
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 小端序
        short magic = buffer.getShort();

        if (magic != Constant.MAGIC) {
            Log.w(TAG, "收到无效魔数: " + magic + ", 期望: 18521");
            return;
        }

        byte version = buffer.get();
        byte frameType = buffer.get();

        Log.d(TAG, "📦 包头信息 - magic: 0x" + String.format("%04X", magic) + ", version: " + version + ", frameType: " + frameType);
        
        // Frames of any other type pass the header checks and are then ignored.
        if (frameType == Constant.FRAME_TYPE_AUDIO) {
            // 解析音频数据包
            byte encryptedFlag = buffer.get(); // 读取加密标志
            buffer.getInt();  // 序列号(未使用)
            buffer.getLong(); // 时间戳(未使用)
            long callId = buffer.getLong();
            long userId = buffer.getLong();
            long groupId = buffer.getLong();

            int audioLen = buffer.getInt();

            Log.d(TAG, String.format("收到音频帧 - callId: %d, sourceId: %d, groupId: %d, len: %d, enc: %b",
                callId, userId, groupId, audioLen, encryptedFlag == 1));

            // The declared length must fit in the bytes after the header: a 205-byte datagram
            // allows 1 to 160, and a zero, negative or oversized length drops the frame without a
            // log line.
            if (audioLen > 0 && audioLen <= data.length - 45) {
                byte[] audioData = new byte[audioLen];
                System.arraycopy(data, 45, audioData, 0, audioLen); // 从第45字节开始读取

                // 记录加密数据前4字节
                if (audioData.length >= 4) {
                    // Reads two little-endian 16-bit values from the payload for the log; the
                    // bytes 0x34 and 0x12 give 0x1234, which is 4660.
                    int firstWord = ((audioData[1] & 0xFF) << 8) | (audioData[0] & 0xFF);
                    int secondWord = ((audioData[3] & 0xFF) << 8) | (audioData[2] & 0xFF);
                    Log.d(TAG, "🔐 加密数据前4字节: " + firstWord + ", " + secondWord + ", 加密标志: " + encryptedFlag + ", encryption对象: " + (encryption != null));
                }

                // 已启用加密时只接受加密帧
                if (encryptionEnabled && encryptedFlag != 1) {
                    Log.w(TAG, "加密已启用，丢弃未加密的音频帧 - sourceId: " + userId + ", groupId: " + groupId);
                    return;
                }

                // 没有密钥时无法解密，丢弃加密帧
                if (encryptedFlag == 1 && encryption == null) {
                    Log.w(TAG, "未设置密钥，丢弃加密的音频帧 - sourceId: " + userId + ", groupId: " + groupId);
                    return;
                }

                // 如果数据是加密的,解密
                if (encryptedFlag == 1) {
                    // A frame flagged as encrypted is decrypted whenever an encryption object
                    // exists, whatever encryptionEnabled says; an exception during decryption
                    // drops the frame.
                    try {
                        Log.d(TAG, "🔓 开始解密 - 长度: " + audioData.length);
                        audioData = encryption.decrypt(audioData);
                        Log.d(TAG, "✅ 解密成功 - 长度: " + audioData.length);
                    } catch (Exception e) {
                        Log.e(TAG, "解密失败", e);
                        return;
                    }
                }

                // 回调通知
                if (audioDataListener != null) {
                    Log.d(TAG, "🔊 调用音频数据监听器 - sourceId: " + userId + ", groupId: " + groupId);
                    // Gets the decrypted payload together with the sender's ids taken from the
                    // header.
                    audioDataListener.onAudioData(audioData, userId, groupId, callId);
                    Log.d(TAG, "✅ 音频数据监听器调用完成");
                } else {
                    Log.w(TAG, "❌ 音频数据监听器未设置,无法播放");
                }
            }
        }
    }

    /**
     * 启用加密
     * @param callKey Call Key
     */
    public void enableEncryption(byte[] callKey) {
        try {
            // If the constructor throws, the previous encryption object and flag stay as they
            // were.
            encryption = new AesGcmEncryption(callKey);
            encryptionEnabled = true;
            Log.i(TAG, "加密已启用");
        } catch (Exception e) {
            Log.e(TAG, "启用加密失败", e);
        }
    }

    /**
     * 禁用加密
     */
    public void disableEncryption() {
        // With both cleared, outgoing audio goes out unencrypted, and incoming encrypted frames
        // are dropped because there is no key.
        encryptionEnabled = false;
        encryption = null;
        Log.i(TAG, "加密已禁用");
    }

    /**
     * 检查加密是否启用
     */
    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    /**
     * 设置发送状态
     * @param sending true=正在发送,false=未发送
     */
    public void setSending(boolean sending) {
        // Volatile, so the heartbeat thread sees the change on its next tick and, while it is
        // true, skips the silence and socket checks.
        this.isSending = sending;
        Log.d(TAG, "发送状态已设置: " + sending);
    }
}
