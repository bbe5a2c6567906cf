/*
 * Round-trips a header from HyperHeaderBuilder: the 12-byte prefix is parsed, the encrypted block
 * is decrypted with the same key, and the trailing padding is checked against randomSize. Going by
 * where 42, 3 and 20301231 are read back, the constructor takes key, clientId, version, then
 * expiration date.
 */
package net.cz88.czdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class HyperHeaderBuilderTest {

    @Test
    void writesHeaderEncryptedBlockAndPadding() throws Exception {
        // Sixteen ASCII bytes give an AES-128 key.
        byte[] keyBytes = "0123456789abcdef".getBytes();
        String key = Base64.getEncoder().encodeToString(keyBytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new HyperHeaderBuilder(key, 42, 3, 20301231).build().write(out);

        ByteBuffer header = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Version 3 is read before clientId 42, the reverse of the constructor argument order.
        assertEquals(3, header.getInt());
        assertEquals(42, header.getInt());
        int blockSize = header.getInt();
        byte[] block = new byte[blockSize];
        header.get(block);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(block)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(42, plain.getInt());
        assertEquals(20301231, plain.getInt());
        int randomSize = plain.getInt();
        // The padding length is random, so only its inclusive range of 64 to 2111 is asserted.
        assertTrue(randomSize >= 64 && randomSize <= 2111);
        // Everything after the block is padding, exactly randomSize bytes long.
        assertEquals(randomSize, header.remaining());

        // A key that is not valid Base64 fails inside build with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new HyperHeaderBuilder("not base64!", 42, 3, 0).build());
    }
}
