/*
 * Plays the raw resource named xingling on one shared static MediaPlayer and reports the end to an
 * optional listener. A call made while a play is preparing or playing is skipped. The listener is
 * called on completion, on a player error or when setup fails, and is then cleared. isPlaying is
 * set before asynchronous preparation, and stop clears it so a player still preparing does not
 * start.
 */
package com.example.novatalk.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * 信令音播放管理类
 * 管理 xingling.mp3 信令音的播放，支持播放完成回调
 */
public class SignalTonePlayer {
    private static final String TAG = "SignalTonePlayer";

    /**
     * Released and replaced on each accepted play.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Cleared right after it is called, so a completion following an error does not call it again.
     */
    private static OnCompletionListener onCompletionListener;
    /**
     * Volatile so the unsynchronized isPlaying() and the player callbacks see the latest value.
     */
    private static volatile boolean isPlaying = false;

    /**
     * 信令音播放完成回调接口
     */
    public interface OnCompletionListener {
        void onCompletion();
    }

    /**
     * 播放信令音（无回调）
     * @param context 上下文
     */
    public static synchronized void play(Context context) {
        play(context, null);
    }

    /**
     * 播放信令音（带完成回调）
     * @param context 上下文
     * @param listener 播放完成回调
     */
    public static synchronized void play(Context context, OnCompletionListener listener) {
        // 如果正在播放，跳过本次播放
        if (isPlaying) {
            Log.d(TAG, "信令音已在播放中，跳过");
            return;
        }

        // Stored before the try so every failure path below can report to it.
        onCompletionListener = listener;

        try {
            // 释放旧的 MediaPlayer
            if (mediaPlayer != null) {
                // release takes the same class lock, which this thread already holds, so the call
                // does not block.
                release();
            }

            mediaPlayer = new MediaPlayer();

            // 获取 raw 资源 ID
            int resourceId = context.getResources().getIdentifier(
                "xingling", "raw", context.getPackageName());

            // getIdentifier returns 0 when no such resource exists; the exception thrown here goes
            // to the general catch, which calls the listener.
            if (resourceId == 0) {
                Log.e(TAG, "未找到信令音资源文件 xingling.mp3");
                throw new IllegalStateException("信令音资源文件不存在");
            }

            // 设置数据源
            mediaPlayer.setDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId));

            // 设置音频流类型
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // 设置准备完成监听器
            mediaPlayer.setOnPreparedListener(mp -> {
                // 准备期间已调用 stop() 则不再开始播放
                if (!isPlaying) {
                    return;
                }
                // Runs only if no stop() came during preparation, since stop clears isPlaying
                // first.
                mediaPlayer.start();
                Log.d(TAG, "✅ 信令音开始播放");
            });

            // 设置播放完成监听器
            mediaPlayer.setOnCompletionListener(mp -> {
                // Clearing the flag first lets the next play() proceed; the try keeps a listener
                // exception inside this callback.
                isPlaying = false;
                Log.d(TAG, "✅ 信令音播放完成");

                if (onCompletionListener != null) {
                    try {
                        onCompletionListener.onCompletion();
                    } catch (Exception e) {
                        Log.e(TAG, "调用完成回调异常", e);
                    }
                    onCompletionListener = null;
                }
            });

            // 设置错误监听器
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "❌ 信令音播放错误 - what: " + what + ", extra: " + extra);
                isPlaying = false;
                if (onCompletionListener != null) {
                    try {
                        onCompletionListener.onCompletion();
                    } catch (Exception e) {
                        Log.e(TAG, "调用完成回调异常", e);
                    }
                    onCompletionListener = null;
                }
                // Returning false makes MediaPlayer also call the completion callback, which then
                // finds the listener already cleared.
                return false;
            });

            // 准备播放（准备期间即视为正在播放，再次调用会被跳过）
            isPlaying = true;
            // Preparation finishes asynchronously; the prepared callback then starts playback.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            Log.e(TAG, "❌ 播放信令音失败", e);
            isPlaying = false;
            if (onCompletionListener != null) {
                try {
                    onCompletionListener.onCompletion();
                } catch (Exception ex) {
                    Log.e(TAG, "调用完成回调异常", ex);
                }
                onCompletionListener = null;
            }
        } catch (Exception e) {
            // Also catches the missing-resource exception and any failure from prepareAsync.
            Log.e(TAG, "❌ 播放信令音异常", e);
            isPlaying = false;
            if (onCompletionListener != null) {
                try {
                    onCompletionListener.onCompletion();
                } catch (Exception ex) {
                    Log.e(TAG, "调用完成回调异常", ex);
                }
                onCompletionListener = null;
            }
        }
    }

    /**
     * 停止信令音播放
     */
    public static synchronized void stop() {
        // Does nothing unless a play is active; the stored listener is not called here and stays
        // until the next play replaces it.
        if (mediaPlayer != null && isPlaying) {
            try {
                isPlaying = false;
                mediaPlayer.stop();
                Log.d(TAG, "信令音已停止");
            } catch (Exception e) {
                Log.e(TAG, "停止信令音失败", e);
            }
        }
    }

    /**
     * 释放信令音资源
     */
    public static synchronized void release() {
        // Also clears isPlaying so the next play() proceeds; the stored listener is neither called
        // nor cleared.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
                Log.d(TAG, "信令音资源已释放");
            } catch (Exception e) {
                Log.e(TAG, "释放信令音资源失败", e);
            }
        }
    }

    /**
     * 检查是否正在播放
     * @return true-正在播放，false-未播放
     */
    public static boolean isPlaying() {
        return isPlaying;
    }
}
