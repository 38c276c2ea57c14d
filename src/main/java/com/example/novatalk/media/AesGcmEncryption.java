/*
 * Encrypts and decrypts byte buffers with AES-GCM under one 32-byte key fixed per instance. Each
 * encrypt output, and each decrypt input, is a 12-byte random nonce followed by the ciphertext
 * with its 16-byte authentication tag appended. Callers make a key with generateKey, pass it to
 * the constructor, then call encrypt and decrypt in any order, since the two share only the key.
 * Static helpers read an encryption flag bit from a packet header and predict the encrypted
 * length.
 */
package com.example.novatalk.media;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM加密/解密工具类
 * 使用96-bit（12字节）IV和128-bit（16字节）认证标签
 */
public class AesGcmEncryption {
    private static final String TAG = "AesGcmEncryption";
    
    // AES-GCM参数
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_SIZE = 256; // 256位 = 32字节
    private static final int IV_SIZE = 12;   // 96位 = 12字节
    private static final int TAG_SIZE = 16;  // 128位 = 16字节
    
    /**
     * Set once in the constructor and used by every encrypt and decrypt call, so both ends must
     * build it from the same 32 bytes.
     */
    private final SecretKeySpec secretKey;
    
    /**
     * 构造函数
     * 
     * @param key 32字节（256位）的加密密钥
     */
    public AesGcmEncryption(byte[] key) {
        // Only exactly 32 bytes are accepted, which selects AES-256; 16- or 24-byte keys are
        // refused here even though AES supports them.
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("密钥长度必须是32字节");
        }
        this.secretKey = new SecretKeySpec(key, ALGORITHM);
    }
    
    /**
     * 生成随机的32字节（256位）密钥
     */
    public static byte[] generateKey() {
        byte[] key = new byte[KEY_SIZE / 8]; // 32字节
        new SecureRandom().nextBytes(key);
        return key;
    }
    
    /**
     * 加密音频数据
     * 格式：[12字节IV] + [加密数据 + 16字节认证标签]
     * 
     * @param plaintext 明文数据（PCM音频数据）
     * @return 加密后的数据（IV + 密文 + 标签）
     */
    public byte[] encrypt(byte[] plaintext) {
        if (plaintext == null || plaintext.length == 0) {
            throw new IllegalArgumentException("明文不能为空");
        }
        
        try {
            // 1. 生成随机IV（每次加密都要用新的IV）
            byte[] iv = new byte[IV_SIZE];
            // A new random nonce per call is needed because reusing a GCM nonce under the same key
            // defeats both confidentiality and the tag.
            new SecureRandom().nextBytes(iv);
            
            // 2. 初始化Cipher
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // GCMParameterSpec takes the tag length in bits, so 16 bytes become 128.
            GCMParameterSpec spec = new GCMParameterSpec(TAG_SIZE * 8, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
            
            // 3. 加密数据
            byte[] ciphertext = cipher.doFinal(plaintext);
            
            // 4. 组合IV + 密文+标签
            byte[] result = new byte[IV_SIZE + ciphertext.length];
            // The nonce goes first so decrypt can slice it off at a fixed offset; 320 bytes of PCM
            // become 12 + 320 + 16 = 348 bytes.
            System.arraycopy(iv, 0, result, 0, IV_SIZE);
            System.arraycopy(ciphertext, 0, result, IV_SIZE, ciphertext.length);
            
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "加密失败", e);
            throw new RuntimeException("加密失败", e);
        }
    }
    
    /**
     * 解密音频数据
     * 输入格式：[12字节IV] + [加密数据 + 16字节认证标签]
     * 
     * @param encryptedData 加密的数据（包含IV）
     * @return 解密后的明文数据
     */
    public byte[] decrypt(byte[] encryptedData) {
        // 28 bytes is the smallest accepted frame: a nonce and a tag around empty ciphertext.
        if (encryptedData == null || encryptedData.length < IV_SIZE + TAG_SIZE) {
            throw new IllegalArgumentException("数据长度不足");
        }
        
        try {
            // 1. 提取IV
            byte[] iv = Arrays.copyOfRange(encryptedData, 0, IV_SIZE);
            
            // 2. 提取密文+标签
            byte[] ciphertext = Arrays.copyOfRange(encryptedData, IV_SIZE, encryptedData.length);
            
            // 🔍 调试：打印解密输入数据
            Log.d(TAG, "🔓 解密前 - data长度: " + encryptedData.length + ", IV长度: " + iv.length + ", ciphertext长度: " + ciphertext.length);
            if (ciphertext.length >= 4) {
                Log.d(TAG, "🔐 密文前4字节(hex): " + String.format("%02X%02X%02X%02X",
                    ciphertext[0] & 0xFF, ciphertext[1] & 0xFF, ciphertext[2] & 0xFF, ciphertext[3] & 0xFF));
            }
            
            // 3. 初始化Cipher
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec spec = new GCMParameterSpec(TAG_SIZE * 8, iv);
            // The doFinal call below verifies the tag before returning, so a wrong key or an
            // altered byte makes it throw, and that surfaces as the RuntimeException in the catch.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            
            // 4. 解密数据（包含认证）
            byte[] result = cipher.doFinal(ciphertext);
            
            // 🔍 调试：打印解密后的前两个采样值（小端16位）
            if (result.length >= 4) {
                // Reads the first two samples as little-endian 16-bit values, so bytes 0x34 then
                // 0x12 give 0x1234 = 4660.
                Log.d(TAG, "✅ 解密后采样值: " + 
                    ((result[1] & 0xFF) << 8 | (result[0] & 0xFF)) + ", " +
                    ((result[3] & 0xFF) << 8 | (result[2] & 0xFF)));
                    
                // 🔍 关键调试：检查解密后的前20字节是否全是0（可能密钥不匹配或数据未加密）
                boolean allZero = true;
                for (int i = 0; i < Math.min(result.length, 20); i++) {
                    if (result[i] != 0) {
                        allZero = false;
                        break;
                    }
                }
                if (allZero && result.length > 0) {
                    Log.w(TAG, "⚠️ 解密数据全是0，可能密钥不匹配或数据未加密！");
                }
            }
            
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 解密失败: " + e.getMessage(), e);
            throw new RuntimeException("解密失败", e);
        }
    }
    
    /**
     * 检查数据包是否加密
     * 加密标志为偏移4处字节的bit 0
     * 
     * @param packetData 数据包完整数据
     * @return true=已加密，false=未加密
     */
    public static boolean isPacketEncrypted(byte[] packetData) {
        // A packet too short to reach offset 4 counts as unencrypted instead of failing.
        if (packetData == null || packetData.length < 5) {
            return false;
        }
        
        int flagsOffset = 4;
        
        // Masking with 0xFF turns the signed byte into a value from 0 to 255 before the bit test.
        int flags = packetData[flagsOffset] & 0xFF;
        return (flags & 0x01) == 0x01; // bit 0 = ENCRYPTED
    }
    
    /**
     * 计算加密后的数据长度
     * @param plaintextLength 明文长度
     * @return 加密后的长度（IV + 密文 + 标签）
     */
    public static int getEncryptedLength(int plaintextLength) {
        // Mirrors the layout encrypt builds without running the cipher; for example, 320 gives
        // 348.
        return IV_SIZE + plaintextLength + TAG_SIZE;
    }
}
