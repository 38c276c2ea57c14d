/*
 * Captures 8 kHz mono 16-bit PCM from the microphone and plays received PCM through a streaming
 * AudioTrack, using one shared instance for the process. startRecording creates the recorder and
 * starts a capture loop on a pool thread, which passes a copy of each frame it reads to the
 * AudioDataListener. playAudio and stopPlayback queue work on a single playback thread, and each
 * task holds audioTrackLock while it touches the track. The volatile isSpeaking flag makes the
 * link half-duplex: it is set when recording starts and cleared when recording stops, and
 * playAudio drops data while it is set. release shuts down both executors and clears the
 * singleton, while forceReleaseAudioResources frees the devices and keeps the executors running.
 */
package com.example.novatalk.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.example.novatalk.Constant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioController {
    private static final String TAG = "AudioController";
    /**
     * The recorder and the player both use this rate, so with 16-bit mono samples one second is
     * 16000 bytes; a 320-byte buffer therefore holds 20 ms of audio.
     */
    private static final int SAMPLE_RATE = 8000;
    
    /**
     * Declared volatile so that a thread taking the unsynchronized fast path in getInstance sees a
     * fully constructed object.
     */
    private static volatile AudioController instance;
    /**
     * initRecorder replaces this field, and the stop and release paths set it to null. The capture
     * loop reads the field again on every pass, so after a retry it reads from the new recorder.
     */
    private AudioRecord audioRecord;
    /**
     * initPlayer creates the track lazily on the playback thread, and later chunks reuse it until
     * a failure or a release drops it.
     */
    private AudioTrack audioTrack;
    
    /**
     * The capture loop tests this flag before each read, so clearing it ends capture once the
     * current pass finishes.
     */
    private volatile boolean isRecording = false;
    /**
     * When this is true, playback tasks skip initPlayer and go straight to the play-state check.
     */
    private volatile boolean isPlaying = false;
    /**
     * This is only checked in playAudio on the caller's thread, before a chunk is queued. A chunk
     * queued before recording started is still written later.
     */
    private volatile boolean isSpeaking = false;  // 半双工：正在说话时不播放接收到的音频
    private final Object audioTrackLock = new Object();  // 保护 AudioTrack 的锁
    private ThreadPoolExecutor threadPool;
    // 播放任务按提交顺序在同一线程执行
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();
    /**
     * Called on the capture thread, and the loop does not read again until the call returns.
     */
    private AudioDataListener audioDataListener;
    /**
     * Both callbacks run on the playback thread while it holds audioTrackLock.
     */
    private PlaybackStateListener playbackStateListener;
    
    public interface AudioDataListener {
        /**
         * Each call gets a new array whose length is exactly the number of bytes read, so the
         * receiver may keep it without copying.
         */
        void onAudioData(byte[] audioData);
    }
    
    /**
     * 播放状态监听器
     */
    public interface PlaybackStateListener {
        /**
         * Fires when a playAudio task calls play() on the track. It also fires when the task finds
         * the track already playing while isPlaying was false.
         */
        void onPlaybackStarted();
        /**
         * Fires only from a stopPlayback task that found playback active.
         * forceReleaseAudioResources clears isPlaying without calling it.
         */
        void onPlaybackStopped();
    }
    
    /**
     * Uses double-checked locking: the second null test inside the lock stops two racing callers
     * from each building an instance.
     */
    public static AudioController getInstance() {
        if (instance == null) {
            synchronized (AudioController.class) {
                if (instance == null) {
                    instance = new AudioController();
                }
            }
        }
        return instance;
    }
    
    /**
     * Threads above the core size are only added when the queue is full. An unbounded
     * LinkedBlockingQueue never fills, so at most 2 threads run. While recording, the capture loop
     * holds one of them. playAudio and stopPlayback tasks run on playbackExecutor instead, one at
     * a time in the order they were submitted.
     */
    private AudioController() {
        threadPool = new ThreadPoolExecutor(
                2,  // 核心线程数
                4,  // 最大线程数
                60, TimeUnit.SECONDS,  // 空闲线程存活时间
                new LinkedBlockingQueue<>()  // 任务队列
        );
    }
    
    /**
     * 初始化录音器
     */
    public boolean initRecorder() {
        // 确保之前的实例已释放（防止资源泄漏）
        if (audioRecord != null) {
            // This runs both from startRecording and from the capture loop's retry path. In the
            // retry case it releases the recorder that just failed, before the new one takes its
            // place.
            try {
                Log.d(TAG, "释放旧的AudioRecord对象");
                audioRecord.release();
            } catch (Exception e) {
                Log.e(TAG, "释放旧AudioRecord时异常", e);
            }
            audioRecord = null;
        }
        
        try {
            int bufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            
            // getMinBufferSize reports failure as a negative code rather than throwing, so the
            // code is rejected before it is multiplied.
            if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Log.e(TAG, "Invalid buffer size");
                return false;
            }
            
            // 增加缓冲区大小，减少 OVERRUN 错误
            // 对于实时通信，可以使用更大的缓冲区（4-8倍）来避免数据丢失
            int actualBufferSize = bufferSize * 4; // 使用4倍缓冲区减少 OVERRUN
            
            // Worked example: if the minimum were 640 bytes, the recorder would get 2560 bytes,
            // which is 160 ms at 16000 bytes per second. The constructor does not throw for a
            // device that fails to open; that failure only shows up in getState below.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    actualBufferSize
            );
            
            // 延迟等待设备完全初始化，给设备更多时间准备
            try {
                // This sleep runs on the calling thread, so startRecording and each retry in the
                // capture loop take at least 10 ms. If the thread is interrupted, the interrupt
                // flag is restored and initialization carries on.
                Thread.sleep(10); // 10ms 延迟
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            // 检查初始化状态
            int state = audioRecord.getState();
            // When this is false, the uninitialized recorder stays in the field. It is released by
            // the next initRecorder call, or by release or forceReleaseAudioResources.
            boolean success = (state == AudioRecord.STATE_INITIALIZED);
            Log.d(TAG, "AudioRecord创建完成 - 状态: " + state + 
                    (success ? " ✓" : " ✗") + ", 缓冲区: " + actualBufferSize);
            return success;
        } catch (Exception e) {
            Log.e(TAG, "Failed to init audio recorder", e);
            return false;
        }
    }
    
    /**
     * 初始化播放器
     */
    public boolean initPlayer() {
        // 如果已经初始化且状态正常，直接返回true
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            // initPlayer is only called from playback tasks that hold audioTrackLock, so no other
            // playback task touches the track while it is replaced.
            return true;
        }
        
        try {
            int bufferSize = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            
            if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                Log.e(TAG, "Invalid buffer size");
                return false;
            }
            
            // The buffer is twice the minimum size. MODE_STREAM means the PCM is pushed in chunks
            // through write() rather than loaded all at once.
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize * 2,
                    AudioTrack.MODE_STREAM
            );
            
            return audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
        } catch (Exception e) {
            Log.e(TAG, "Failed to init audio player", e);
            return false;
        }
    }
    
    /**
     * 开始录音
     */
    public boolean startRecording() {
        Log.d(TAG, "=== startRecording 被调用 === isRecording: " + isRecording);
        // Returns true without rebuilding anything, so repeated calls while recording are
        // harmless.
        if (isRecording) {
            Log.d(TAG, "录音已在进行中，直接返回");
            return true;
        }
        
        if (!initRecorder()) {
            Log.e(TAG, "Failed to init recorder");
            return false;
        }
        
        try {
            // 再次检查 audioRecord 是否已初始化
            int state = audioRecord.getState();
            if (state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 未正确初始化，状态: " + state);
                isRecording = false;
                return false;
            }
            
            Log.d(TAG, "开始录音，audioRecord状态: " + state + ", 录音状态: " + audioRecord.getRecordingState());
            
            // isRecording is set only after startRecording() succeeds, so an exception leaves the
            // flag false. The loop is submitted last because its while condition would exit at
            // once if the flag were still false.
            audioRecord.startRecording();
            isRecording = true;
            isSpeaking = true;  // 开始录音时，标记为正在说话，阻止播放接收到的音频
            
            // 暂停当前播放（如果正在播放）
            if (isPlaying && audioTrack != null) {
                // The track is paused, not stopped, and isPlaying stays true. The first playAudio
                // task after recording ends sees a non-playing state, calls play() again and fires
                // onPlaybackStarted.
                audioTrack.pause();
            }
            
            // 录音线程
            threadPool.execute(() -> {
                // 使用较小的缓冲区（160 samples = 320 bytes），每20ms一帧
                // 对于 8000Hz 采样率，20ms 约 160 samples = 320 bytes
                byte[] buffer = new byte[Constant.FRAME_SIZE_BYTES];
                // Counts consecutive failures. A successful read or a successful re-initialization
                // resets it to zero.
                int errorCount = 0;
                int totalBytesRead = 0;
                long startTime = System.currentTimeMillis();
                int frameCount = 0;
                
                Log.d(TAG, "录音线程已启动，等待音频数据...");
                
                while (isRecording) {
                    try {
                        // With this overload the read blocks until the buffer is full or an error
                        // occurs. It returns the number of bytes read, or a negative error code.
                        int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                        if (bytesRead > 0) {
                            // 创建新数组副本避免数据覆盖
                            byte[] audioData = new byte[bytesRead];
                            System.arraycopy(buffer, 0, audioData, 0, bytesRead);
                            AudioDataListener listener = audioDataListener;
                            if (listener != null) {
                                listener.onAudioData(audioData);
                            }
                            totalBytesRead += bytesRead;
                            frameCount++;
                            
                            // 重置错误计数
                            errorCount = 0;
                            
                            // 每100帧输出一次调试日志
                            if (frameCount % 100 == 0) {
                                // Worked example: with 320-byte frames, 100 frames are 32000
                                // bytes, so a log line appears about every two seconds of audio.
                                long elapsed = System.currentTimeMillis() - startTime;
                                Log.d(TAG, String.format("录音正常运行 - 已读取: %d 字节, 帧数: %d, 耗时: %d ms", 
                                        totalBytesRead, frameCount, elapsed));
                            }
                        } else if (bytesRead == 0) {
                            // 没有数据，跳过
                            Log.w(TAG, "audioRecord.read() 返回0，跳过");
                            // A zero read raises errorCount without a stop check in this branch.
                            // The count carries into later error branches, so zeros followed by
                            // error codes reach the thresholds sooner.
                            errorCount++;
                        } else {
                            // 错误码
                            String errorMsg = "";
                            boolean shouldRetry = false;
                            
                            // Each negative code is mapped to a log label and a flag that decides
                            // whether re-initialization is attempted.
                            switch (bytesRead) {
                                case AudioRecord.ERROR_DEAD_OBJECT:
                                    errorMsg = "ERROR_DEAD_OBJECT";
                                    shouldRetry = true;
                                    break;
                                case AudioRecord.ERROR_INVALID_OPERATION:
                                    errorMsg = "ERROR_INVALID_OPERATION";
                                    shouldRetry = true;
                                    break;
                                case AudioRecord.ERROR_BAD_VALUE:
                                    errorMsg = "ERROR_BAD_VALUE";
                                    shouldRetry = true;
                                    break;
                                case 320:
                                case -320:
                                    errorMsg = "ERROR (320) - 设备兼容性问题，尝试恢复";
                                    shouldRetry = true;
                                    break;
                                // An unrecognised code skips re-initialization but still counts
                                // toward the stop limit.
                                default:
                                    errorMsg = "未知错误: " + bytesRead;
                                    shouldRetry = false;
                                    break;
                            }
                            
                            Log.e(TAG, "audioRecord.read() 返回错误: " + errorMsg + ", 可恢复: " + shouldRetry);
                            errorCount++;
                            
                            // 如果错误可恢复且错误次数不多，尝试恢复
                            if (shouldRetry && errorCount <= 3) {
                                Log.w(TAG, "尝试重新初始化 AudioRecord...");
                                
                                // 等待一下再重新初始化
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    Thread.currentThread().interrupt();
                                    // An interrupt during the 20 ms back-off ends the capture
                                    // loop.
                                    break;
                                }
                                
                                // 重新初始化 AudioRecord（录音已被停止则不再重建）
                                if (isRecording && initRecorder()) {
                                    // 重新启动录音
                                    try {
                                        // initRecorder has already replaced the field, so this
                                        // call and the next read both use the new recorder.
                                        audioRecord.startRecording();
                                        Log.w(TAG, "AudioRecord 重新初始化成功");
                                        errorCount = 0; // 重置错误计数
                                        continue;
                                    } catch (Exception e) {
                                        Log.e(TAG, "重新启动录音失败", e);
                                    }
                                }
                            }
                            
                            // 连续错误太多，停止录音
                            if (errorCount > 10) {
                                Log.e(TAG, "连续错误次数过多，停止录音");
                                // Called on the capture thread, stopRecording clears both flags,
                                // so playback of received audio can resume. It also stops and
                                // releases the recorder.
                                stopRecording();
                                break;
                            }
                        }
                    } catch (SecurityException e) {
                        // A revoked RECORD_AUDIO permission ends capture at once, with no retry.
                        Log.e(TAG, "❌ 录音权限被拒绝 - 停止录音", e);
                        stopRecording();
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "录音线程异常", e);
                        errorCount++;
                        if (errorCount > 10) {
                            Log.e(TAG, "连续异常次数过多，停止录音");
                            stopRecording();
                            break;
                        }
                    }
                }
                
                long totalElapsed = System.currentTimeMillis() - startTime;
                Log.d(TAG, String.format("录音线程退出 - 总计读取: %d 字节, 帧数: %d, 耗时: %d ms", 
                        totalBytesRead, frameCount, totalElapsed));
            });
            
            Log.d(TAG, "录音启动成功");
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "❌ 录音权限被拒绝 - 请确保已授予 RECORD_AUDIO 权限", e);
            isRecording = false;
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start recording", e);
            isRecording = false;
            return false;
        }
    }
    
    /**
     * 停止录音
     */
    public void stopRecording() {
        if (!isRecording) {
            Log.d(TAG, "stopRecording被调用，但isRecording=false，无需停止");
            return;
        }
        
        Log.d(TAG, "🛑 停止录音，重置isSpeaking=false以恢复接收");
        // Both flags are cleared before the recorder is stopped, so the capture loop will not
        // start another pass and playAudio accepts data again.
        isRecording = false;
        isSpeaking = false;  // 重置说话状态，允许接收音频
        
        // 停止并释放录音器
        if (audioRecord != null) {
            try {
                int recordingState = audioRecord.getRecordingState();
                Log.d(TAG, "停止录音 - 当前recordingState: " + recordingState);
                // stop() is called only while the recorder is actually recording, and release()
                // runs either way.
                if (recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                    Log.d(TAG, "audioRecord.stop() 已调用");
                }
            } catch (Exception e) {
                Log.e(TAG, "停止录音时异常", e);
            }
            try {
                audioRecord.release();
                Log.d(TAG, "AudioRecord 已释放");
            } catch (Exception e) {
                Log.e(TAG, "释放AudioRecord时异常", e);
            }
            // Setting the field to null keeps a later initRecorder, release or forced release from
            // releasing the same recorder again.
            audioRecord = null;
        }
    }
    
    /**
     * 播放音频数据
     */
    public boolean playAudio(byte[] audioData) {
        // 如果正在录音（正在说话），不播放接收到的音频数据
        if (isSpeaking) {
            // A dropped chunk is signalled only by this false return; it is not queued for later.
            Log.w(TAG, "⚠️ playAudio被调用，但isSpeaking=true，跳过播放（半双工模式）");
            return false;
        }
        
        if (audioData == null) {
            Log.e(TAG, "❌ playAudio收到null数据");
            return false;
        }
        if (audioData.length == 0) {
            Log.w(TAG, "⚠️ playAudio收到空数据");
            return false;
        }
        
        // audioTrackLock lets only one task touch audioTrack at a time. The single playback thread
        // writes queued chunks in the order they were submitted.
        playbackExecutor.execute(() -> {
            synchronized (audioTrackLock) {
                if (audioData == null || audioData.length == 0) {
                    return;
                }
                
                // When isPlaying is true, initPlayer is skipped. Otherwise initPlayer either
                // reuses an initialized track or builds a new one, and a failure drops this chunk.
                if (!isPlaying && !initPlayer()) {
                    Log.e(TAG, "❌ initPlayer失败，无法播放音频");
                    return;
                }
                
                if (audioTrack == null) {
                    Log.e(TAG, "❌ AudioTrack为null");
                    return;
                }
                
                int state = audioTrack.getState();
                if (state != AudioTrack.STATE_INITIALIZED) {
                    Log.e(TAG, "❌ AudioTrack未初始化，state=" + state);
                    // 尝试重新初始化
                    audioTrack.release();
                    audioTrack = null;
                    if (!initPlayer()) {
                        return;
                    }
                    if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        Log.e(TAG, "❌ 重新初始化失败");
                        return;
                    }
                }
                
                try {
                    int playState = audioTrack.getPlayState();
                    // The value is taken before play() updates isPlaying, so the else branch can
                    // tell that the flag lagged behind a track that was already playing.
                    boolean wasNotPlaying = !isPlaying;
                    
                    if (playState != AudioTrack.PLAYSTATE_PLAYING) {
                        Log.d(TAG, "▶️ 启动AudioTrack播放，当前状态: " + playState);
                        audioTrack.play();
                        isPlaying = true;
                        
                        // 播放状态改变时才通知
                        if (playbackStateListener != null) {
                            try {
                                playbackStateListener.onPlaybackStarted();
                            } catch (Exception e) {
                                Log.e(TAG, "通知播放开始时异常", e);
                            }
                        }
                    } else if (wasNotPlaying) {
                        // 如果播放状态是PLAYING但isPlaying标志还是false，修复标志
                        isPlaying = true;
                        if (playbackStateListener != null) {
                            try {
                                playbackStateListener.onPlaybackStarted();
                            } catch (Exception e) {
                                Log.e(TAG, "通知播放开始时异常", e);
                            }
                        }
                    }
                    
                    // 避免在audioTrack为null时调用
                    if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        // In stream mode this write blocks until the whole chunk is queued in the
                        // track's buffer. That paces the playback thread to the output rate, and
                        // later chunks wait in the executor. A short or negative result is only
                        // logged.
                        int written = audioTrack.write(audioData, 0, audioData.length);
                        Log.d(TAG, "🔊 写入音频数据: " + written + " bytes (请求: " + audioData.length + " bytes)");
                    } else {
                        Log.e(TAG, "❌ audioTrack.play()后状态异常");
                    }
                } catch (IllegalStateException e) {
                    // The track is dropped and isPlaying cleared, so the next chunk goes through
                    // initPlayer and gets a new track.
                    Log.e(TAG, "❌ AudioTrack状态异常", e);
                    // 释放异常的AudioTrack，下次播放时重新初始化
                    try {
                        if (audioTrack != null) {
                            audioTrack.release();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "释放AudioTrack时异常", ex);
                    }
                    audioTrack = null;
                    isPlaying = false;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to play audio", e);
                }
            }
        });
        
        // True means the chunk was queued, not that it played; any later failure on the playback
        // thread is only logged.
        return true;
    }
    
    /**
     * 停止播放
     */
    public void stopPlayback() {
        // Runs later on the playback thread, after earlier queued writes; this method returns
        // before the track stops.
        playbackExecutor.execute(() -> {
            synchronized (audioTrackLock) {
                // 如果AudioTrack实际在播放但状态标志是false，修正状态后继续执行停止逻辑
                if (!isPlaying && audioTrack != null
                        && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    Log.d(TAG, "⚠️ isPlaying=false但AudioTrack仍在播放，修正状态");
                    isPlaying = true;
                }
                
                if (!isPlaying) {
                    // 已经停止，直接返回
                    Log.d(TAG, "stopPlayback: isPlaying已经为false，无需停止");
                    return;
                }
                
                if (audioTrack != null) {
                    try {
                        // 检查AudioTrack状态，避免在未初始化时调用
                        int playState = audioTrack.getPlayState();
                        // A track left paused by startRecording is not stopped here. isPlaying is
                        // still cleared afterwards and onPlaybackStopped still fires.
                        if (playState == AudioTrack.PLAYSTATE_PLAYING) {
                            Log.d(TAG, "🛑 停止AudioTrack播放");
                            audioTrack.stop();
                        } else {
                            Log.d(TAG, "stopPlayback: AudioTrack不在播放状态 (state=" + playState + ")");
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "停止播放时AudioTrack状态异常", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Error stopping player", e);
                    }
                }
                isPlaying = false;  // 立即设置标志，避免重复调用
                
                // 停止播放时，通知监听器（此时才通知）
                if (playbackStateListener != null) {
                    try {
                        playbackStateListener.onPlaybackStopped();
                    } catch (Exception e) {
                        Log.e(TAG, "通知播放停止时异常", e);
                    }
                }
            }
        });
    }
    
    /**
     * 释放资源（包括停止线程池）
     */
    public void release() {
        // stopPlayback only queues a task, so the block below may release the track before that
        // task runs. The task then finds audioTrack null, clears isPlaying and notifies the
        // listener.
        stopRecording();
        stopPlayback();
        
        synchronized (audioTrackLock) {
            // When recording was active, stopRecording has already cleared this field. This branch
            // covers a recorder left behind by a failed start.
            if (audioRecord != null) {
                try {
                    audioRecord.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放audioRecord异常", e);
                }
                audioRecord = null;
            }
            
            if (audioTrack != null) {
                try {
                    audioTrack.release();
                } catch (Exception e) {
                    Log.e(TAG, "释放audioTrack异常", e);
                }
                audioTrack = null;
            }
        }
        
        // shutdown still runs tasks already queued. The pool cannot take new work after it, so the
        // instance is dropped and the next getInstance builds a new one.
        threadPool.shutdown();
        playbackExecutor.shutdown();
        // Comparing against this keeps a late release on an old instance from clearing a newer
        // singleton.
        synchronized (AudioController.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
    
    /**
     * 强制释放音频资源（不关闭线程池）
     */
    public void forceReleaseAudioResources() {
        Log.d(TAG, "强制释放音频资源（不关闭线程池）");
        
        // 停止录音标志
        isRecording = false;
        // The flags are cleared directly rather than through stopRecording, so the capture loop
        // ends at its next condition check.
        isSpeaking = false;
        
        // 强制释放AudioRecord
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                Log.d(TAG, "AudioRecord 已强制释放");
            } catch (Exception e) {
                Log.e(TAG, "强制释放AudioRecord时异常", e);
            }
            audioRecord = null;
        }
        
        // 强制释放AudioTrack
        synchronized (audioTrackLock) {
            // isPlaying is cleared under the lock with no onPlaybackStopped callback. The
            // executors keep running, so later startRecording and playAudio calls work on this
            // same instance.
            isPlaying = false;
            if (audioTrack != null) {
                try {
                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.stop();
                    }
                    audioTrack.release();
                    Log.d(TAG, "AudioTrack 已强制释放");
                } catch (Exception e) {
                    Log.e(TAG, "强制释放AudioTrack时异常", e);
                }
                audioTrack = null;
            }
        }
        
        Log.d(TAG, "音频资源强制释放完成（线程池保持运行）");
    }
    
    /**
     * 设置音频数据监听器
     */
    public void setAudioDataListener(AudioDataListener listener) {
        // Setting null stops delivery, but the capture loop keeps reading and discarding frames.
        this.audioDataListener = listener;
    }
    
    /**
     * 设置播放状态监听器
     */
    public void setPlaybackStateListener(PlaybackStateListener listener) {
        // The playback thread reads this field when it fires the start and stop callbacks.
        this.playbackStateListener = listener;
    }
    
    /**
     * 是否正在录音
     */
    public boolean isRecording() {
        return isRecording;
    }
    
    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        // This reflects the last update made by the playback thread, so it can lag behind play and
        // stop requests still queued.
        return isPlaying;
    }
}
