/*
 * Sets up a singleton meant to report a GPIO push-to-talk key. It loads a native library when the
 * class loads and initialises the native layer in its constructor. Yet init only stores the
 * application context and preferences and logs that the device is not opened, and both listening
 * methods only clear a flag. NativePttCallback forwards press and release to the listener on the
 * main thread when the ptt_key_enabled preference is on.
 */
package com.example.novatalk.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * GPIO PTT按键管理器
 * 直接GPIO访问需要root权限，当前不打开GPIO设备，PTT监听由PttKeyManager负责
 */
public class GpioPttKeyManager {
    private static final String TAG = "GpioPttKeyManager";

    // 单例
    private static GpioPttKeyManager instance;

    // 上下文
    private Context context;
    private SharedPreferences prefs;

    // Handler
    private Handler handler;

    // 监听线程
    private Thread listenerThread;
    private boolean isListening = false;

    // PTT监听器
    private PttKeyListener pttKeyListener;

    // Native方法
    private native boolean nativeOpenGpioDevice();
    private native void nativeCloseGpioDevice();
    private native void nativeStartListening();
    private native void nativeStopListening();
    private native void nativeSetCallback(Object callback);
    private native void nativeInit();

    /**
     * PTT按键监听接口
     */
    public interface PttKeyListener {
        void onPttPress();
        void onPttRelease();
    }

    // 静态代码块:在类加载时加载原生库
    static {
        try {
            // On failure the error is only logged, so the class still loads; the first native
            // call, nativeInit in the constructor, would then throw UnsatisfiedLinkError.
            System.loadLibrary("native-lib");
            Log.i(TAG, "native-lib库加载成功");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "无法加载native-lib库: " + e.getMessage());
        }
    }

    /**
     * Native回调类
     */
    private class NativePttCallback {
        public void onPttPress() {
            Log.i(TAG, "Native回调: PTT按键按下");
            // Both checks run on the calling thread before posting; isPttEnabled reads prefs,
            // which stay null until init has run.
            if (pttKeyListener != null && isPttEnabled()) {
                handler.post(() -> pttKeyListener.onPttPress());
            }
        }

        public void onPttRelease() {
            Log.i(TAG, "Native回调: PTT按键释放");
            if (pttKeyListener != null && isPttEnabled()) {
                handler.post(() -> pttKeyListener.onPttRelease());
            }
        }
    }

    private GpioPttKeyManager() {
        // Bound to the main looper, so listener calls posted from any thread run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        // 初始化native层
        nativeInit();
    }

    /**
     * 获取单例实例
     */
    public static GpioPttKeyManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two racing
        // threads from both constructing.
        if (instance == null) {
            synchronized (GpioPttKeyManager.class) {
                if (instance == null) {
                    instance = new GpioPttKeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化GPIO PTT监听
     */
    public void init(Context context) {
        // The application context is kept so the singleton does not hold an Activity; prefs use
        // the same file name as PttKeyManager.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("NovaTalkPrefs", Context.MODE_PRIVATE);

        Log.d(TAG, "GPIO PTT按键管理器初始化");

        // 不打开GPIO设备，只输出提示
        Log.w(TAG, "⚠️ 直接GPIO访问需要root权限，请使用PttKeyManager通过KeyEvent监听");
        Log.i(TAG, "⚠️ 由于SELinux权限限制，跳过GPIO设备打开");
    }

    /**
     * 开始监听PTT按键
     */
    public void startListening() {
        // 直接GPIO访问需要root权限，不启动监听
        Log.w(TAG, "⚠️ GPIO监听需要root权限，请使用PttKeyManager通过KeyEvent监听");
        // Only logs; no device is opened and no thread is started.
        isListening = false;
    }

    /**
     * 停止监听PTT按键
     */
    public void stopListening() {
        isListening = false;
    }

    /**
     * 设置PTT按键监听器
     */
    public void setPttKeyListener(PttKeyListener listener) {
        this.pttKeyListener = listener;
    }

    /**
     * 检查PTT功能是否启用
     */
    public boolean isPttEnabled() {
        // Defaults to false, so callbacks are dropped until the preference is set true.
        return prefs.getBoolean("ptt_key_enabled", false);
    }

    /**
     * 清理资源
     */
    public void release() {
        stopListening();
    }
}
