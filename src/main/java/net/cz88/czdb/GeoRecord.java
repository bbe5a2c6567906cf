/*
 * Holds where one packed geo entry lies in the data written by GeoMapMaker: its code, start offset
 * and byte length.
 */
package net.cz88.czdb;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 位置记录
 */
@ToString
@Getter
@Setter
@EqualsAndHashCode
public class GeoRecord {
    /**
     * 本地化代码
     */
    private String geoCode;
    /**
     * 起始字节
     */
    private int start;
    /**
     * 字节数
     */
    private int size;

    /**
     * Start fills the low bits and the low byte of size goes into bits 24–31: start 1000, size 5
     * gives 83887080.
     */
    public long getStartMixSize() {
        // size 的最低字节放到高位字节, 与 start 合并
        return start | ((size << 24) & 0xFF000000L);
    }

    @Builder
    GeoRecord(String geoCode, int start, int size) {
        this.geoCode = geoCode;
        this.start = start;
        this.size = size;
    }
}
