/*
 * Writes the header bytes, then the stored encrypted data, then padding of the decrypted block's
 * random size, made of random bytes mixed with runs of zeros.
 */
package net.cz88.czdb;

import java.io.OutputStream;
import java.util.Random;

import net.cz88.czdb.entity.HyperHeaderBlock;

public class WritableHyperHeaderBlock extends HyperHeaderBlock implements WritableBlock {

    @Override
    public void write(OutputStream os) throws Exception {
        os.write(toBytes());
        os.write(encryptedData);
        int randomSize = getDecryptedBlock().getRandomSize();
        byte[] randomBytes = new byte[randomSize];
        Random random = new Random();
        // 生成随机字节, 中间夹杂若干段连续的0
        for (int i = 0; i < randomSize; i++) {
            if (random.nextInt(100) < 20) { // 20%的概率进入零值处理分支
                int holeSize = random.nextInt(8) + 3; // 随机获取3到10之间的大小
                for (int j = 0; j < holeSize; j++) {
                    if (i < randomSize) {
                        randomBytes[i++] = 0x00;
                    } else {
                        break;
                    }
                }
                // Undoes one step of the run so the loop's i++ lands on the next free slot: with
                // i=5 and holeSize 4 the run fills 5..8, i ends at 9, i-- makes it 8, and the next
                // pass starts at 9.
                i--;
            } else {
                // 普通赋值
                randomBytes[i] = (byte) random.nextInt(256); // 生成0到255之间的随机数来填充字节
            }
        }
        os.write(randomBytes);
        os.flush();
    }
}
