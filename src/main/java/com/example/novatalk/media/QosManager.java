package com.example.novatalk.media;

import android.util.Log;

import java.net.DatagramSocket;

/**
 * QoS（服务质量）管理器
 * 负责设置TOS（Type of Service）/DSCP（Differentiated Services Code Point）标记
 * 用于网络流量优先级控制
 */
public class QosManager {
    private static final String TAG = "QosManager";

    // DSCP（差分服务代码点）值
    // 注意：DSCP值需要左移2位后设置到TOS字段

    public static final int DSCP_BE = 0;        // Best Effort（尽力而为）- 普通流量

    public static final int DSCP_AF11 = 10;     // Assured Forwarding 11（保证转发）- 较低优先级
    public static final int DSCP_AF21 = 18;     // Assured Forwarding 21
    public static final int DSCP_AF31 = 26;     // Assured Forwarding 31
    public static final int DSCP_AF41 = 34;     // Assured Forwarding 41

    public static final int DSCP_EF = 46;       // Expedited Forwarding（加速转发）- 最低延迟（语音推荐）

    /**
     * 设置Socket的QoS标记
     * @param socket 要设置QoS的Socket（支持MulticastSocket、DatagramSocket等）
     * @param dscp DSCP值（0-63）
     */
    public static void setQos(DatagramSocket socket, int dscp) {
        if (socket == null) {
            Log.e(TAG, "Socket不能为null");
            return;
        }

        // DSCP值需要左移2位后设置到TOS字段
        // TOS字段的高6位是DSCP，低2位是ECN（显式拥塞通知）
        int tos = (dscp << 2);

        try {
            socket.setTrafficClass(tos);
            Log.i(TAG, "QoS设置成功: DSCP=" + dscp + ", TOS=" + tos);
        } catch (Exception e) {
            Log.e(TAG, "QoS设置失败", e);
        }
    }

    /**
     * 设置语音流量的QoS（使用最高优先级）
     * @param socket Socket对象
     */
    public static void setVoiceQos(DatagramSocket socket) {
        // 语音使用EF（Expedited Forwarding）- 最低延迟
        setQos(socket, DSCP_EF);
    }

    /**
     * 设置视频流量的QoS
     * @param socket Socket对象
     */
    public static void setVideoQos(DatagramSocket socket) {
        // 视频使用AF41 - 高优先级
        setQos(socket, DSCP_AF41);
    }

    /**
     * 重置QoS为默认值（Best Effort）
     * @param socket Socket对象
     */
    public static void resetQos(DatagramSocket socket) {
        setQos(socket, DSCP_BE);
    }

    /**
     * 获取DSCP值的可读描述
     * @param dscp DSCP值
     * @return 描述字符串
     */
    public static String getDscpDescription(int dscp) {
        switch (dscp) {
            case DSCP_BE:
                return "BE (Best Effort) - 尽力而为";
            case DSCP_AF11:
                return "AF11 - 较低优先级";
            case DSCP_AF21:
                return "AF21 - 中等优先级";
            case DSCP_AF31:
                return "AF31 - 中高优先级";
            case DSCP_AF41:
                return "AF41 - 高优先级";
            case DSCP_EF:
                return "EF (Expedited Forwarding) - 最低延迟";
            default:
                return "Unknown (" + dscp + ")";
        }
    }
}
