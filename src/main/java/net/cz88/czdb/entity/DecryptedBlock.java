/*
 * Holds the three ints hidden in the header; values are set through generated setters, then
 * toEncryptedBytes serializes and encrypts them in one step.
 */
package net.cz88.czdb.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.Setter;

/**
 * 头部的加密块, 加密前的内容
 */
@Getter
@Setter
public class DecryptedBlock {
    private int clientId;
    private int expirationDate;
    /**
     * 头部之后随机填充的字节数
     */
    private int randomSize;

    /**
     * clientId, expirationDate and randomSize as 4-byte little-endian ints, encrypted with
     * AES/ECB/PKCS5Padding under the Base64-encoded key.
     */
    public byte[] toEncryptedBytes(String key) throws Exception {
        // Twelve plaintext bytes are padded by PKCS5 to one 16-byte AES block, so the output is
        // always 16 bytes.
        byte[] plain = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(clientId).putInt(expirationDate).putInt(randomSize).array();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Invalid Base64 makes decode throw IllegalArgumentException; a decoded key that is not
        // 16, 24 or 32 bytes makes init throw.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
        return cipher.doFinal(plain);
    }
}
