/*
 * Assembles a WritableHyperHeaderBlock. It fills a DecryptedBlock with the client id, expiration
 * date and a random padding size, and turns that block into bytes with toEncryptedBytes(key). The
 * header then stores the version, the client id, those bytes and their length, and the block
 * itself.
 */
package net.cz88.czdb;

import net.cz88.czdb.entity.DecryptedBlock;

public class HyperHeaderBuilder {

    private String key;

    private int clientId;

    private int version;

    private int expirationDate;

    public HyperHeaderBuilder(String key, int clientId, int version, int expirationDate) {
        this.key = key;
        this.clientId = clientId;
        this.version = version;
        this.expirationDate = expirationDate;
    }

    public WritableHyperHeaderBlock build() throws Exception {
        DecryptedBlock decryptedBlock = new DecryptedBlock();
        decryptedBlock.setClientId(clientId);
        decryptedBlock.setExpirationDate(expirationDate);
        // 生成随机长度
        int randomBytesLength = (int) (Math.random() * 2048) + 64;
        decryptedBlock.setRandomSize(randomBytesLength);
        byte[] encryptedBytes = decryptedBlock.toEncryptedBytes(key);

        WritableHyperHeaderBlock hyperHeaderBlock = new WritableHyperHeaderBlock();
        hyperHeaderBlock.setVersion(version);
        hyperHeaderBlock.setClientId(clientId);
        hyperHeaderBlock.setEncryptedBlockSize(encryptedBytes.length);
        hyperHeaderBlock.setEncryptedData(encryptedBytes);
        hyperHeaderBlock.setDecryptedBlock(decryptedBlock);
        return hyperHeaderBlock;
    }
}
