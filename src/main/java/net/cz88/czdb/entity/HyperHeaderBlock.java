/*
 * Models the file header: toBytes emits only the 12-byte prefix, and a reader uses
 * encryptedBlockSize from it to know how many encrypted bytes follow.
 */
package net.cz88.czdb.entity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.Getter;
import lombok.Setter;

/**
 * 文件头部: 固定的 12 字节, 之后是加密块
 */
@Getter
@Setter
public class HyperHeaderBlock {
    protected int version;
    protected int clientId;
    protected int encryptedBlockSize;
    protected byte[] encryptedData;
    protected DecryptedBlock decryptedBlock;

    /**
     * version, clientId and encryptedBlockSize as 4-byte little-endian ints.
     */
    public byte[] toBytes() {
        // Readers parse in this order, so version comes first even though clientId precedes it
        // elsewhere.
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(version).putInt(clientId).putInt(encryptedBlockSize).array();
    }
}
