/*
 * Serializes outgoing media-channel frames into little-endian byte arrays. All four share one
 * fixed 45-byte header: magic, version, frame type, encryption flag, sequence number, timestamp,
 * call id, user id, group id and payload length. Audio frames append their payload after the
 * header. PTT press, PTT release and heartbeat frames carry no payload, write a zero flag and a
 * zero length, and stamp the current wall-clock time themselves.
 */
package com.example.novatalk.media;

import android.util.Log;

import com.example.novatalk.Constant;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UdpPacketEncoder {

    public static byte[] encodeAudioFrame(int seq, long timestamp, long callId, 
                                          long userId, long groupId, 
                                          byte[] audioData, boolean encrypted) {
        // The header is 2+1+1+1+4+8+8+8+8+4 = 45 bytes, so a 160-byte audio payload gives a
        // 205-byte frame and null audio gives exactly 45 bytes.
        int size = 2 + 1 + 1 + 1 + 4 + 8 + 8 + 8 + 8 + 4 + (audioData != null ? audioData.length : 0);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The receiver's parser must read the same byte order; ByteBuffer defaults to big-endian,
        // so without this call every multi-byte field would be reversed.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(Constant.MAGIC);
        buffer.put(Constant.VERSION);
        buffer.put(Constant.FRAME_TYPE_AUDIO);
        buffer.put((byte) (encrypted ? 1 : 0));
        buffer.putInt(seq);
        buffer.putLong(timestamp);
        buffer.putLong(callId);
        buffer.putLong(userId);
        buffer.putLong(groupId);
        // The length field is written even when there is no payload, so the header layout stays
        // the same for every frame type.
        buffer.putInt(audioData != null ? audioData.length : 0);

        if (audioData != null && audioData.length > 0) {
            buffer.put(audioData);
        }

        // The buffer is sized exactly, so the backing array is the whole frame with no spare bytes
        // at the end.
        return buffer.array();
    }

    public static byte[] encodePttPressFrame(long callId, long userId, long groupId, int sequenceNumber) {
        int size = 2 + 1 + 1 + 1 + 4 + 8 + 8 + 8 + 8 + 4;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(Constant.MAGIC);
        buffer.put(Constant.VERSION);
        buffer.put(Constant.FRAME_TYPE_PTT_PRESS);
        buffer.put((byte) 0);
        buffer.putInt(sequenceNumber);
        // The caller passes no timestamp for control frames; milliseconds since the epoch at
        // encode time are used instead.
        buffer.putLong(System.currentTimeMillis());
        buffer.putLong(callId);
        buffer.putLong(userId);
        buffer.putLong(groupId);
        buffer.putInt(0);

        return buffer.array();
    }

    public static byte[] encodePttReleaseFrame(long callId, long userId, long groupId, int sequenceNumber) {
        int size = 2 + 1 + 1 + 1 + 4 + 8 + 8 + 8 + 8 + 4;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(Constant.MAGIC);
        buffer.put(Constant.VERSION);
        buffer.put(Constant.FRAME_TYPE_PTT_RELEASE);
        buffer.put((byte) 0);
        buffer.putInt(sequenceNumber);
        buffer.putLong(System.currentTimeMillis());
        buffer.putLong(callId);
        buffer.putLong(userId);
        buffer.putLong(groupId);
        buffer.putInt(0);

        return buffer.array();
    }

    public static byte[] encodeHeartbeatFrame(long callId, long userId, long groupId, int sequenceNumber) {
        // Logs every field before encoding, with userId singled out because a zero id is written
        // into the frame unchanged.
        Log.d("UdpPacketEncoder", "🔧 编码心跳帧参数:");
        Log.d("UdpPacketEncoder", "  callId: " + callId);
        Log.d("UdpPacketEncoder", "  userId: " + userId + " ⚠️ 检查是否为0");
        Log.d("UdpPacketEncoder", "  groupId: " + groupId);
        Log.d("UdpPacketEncoder", "  sequenceNumber: " + sequenceNumber);
        
        int size = 2 + 1 + 1 + 1 + 4 + 8 + 8 + 8 + 8 + 4;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putShort(Constant.MAGIC);
        buffer.put(Constant.VERSION);
        buffer.put(Constant.FRAME_TYPE_HEARTBEAT);
        buffer.put((byte) 0);
        buffer.putInt(sequenceNumber);
        buffer.putLong(System.currentTimeMillis());
        buffer.putLong(callId);
        buffer.putLong(userId);
        buffer.putLong(groupId);
        buffer.putInt(0);

        return buffer.array();
    }
}
