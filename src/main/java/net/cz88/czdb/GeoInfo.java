/*
 * Carries one location record as fifteen strings; Lombok generates only getters and a builder, so
 * values are fixed at build time and any field the builder skips stays null.
 */
package net.cz88.czdb;

import lombok.Getter;

/**
 * 位置信息, 每个本地化代码一条, 由 BinaryUtils.packGeoInfo 打包写入文件
 */
@Getter
@lombok.Builder(builderClassName = "Builder")
public class GeoInfo {
    private String code;
    private String country;
    private String province;
    private String city;
    private String district;
    private String provinceCode;
    private String cityCode;
    private String districtCode;
    private String countryCode;
    private String continent;
    private String iana;
    private String ianaEn;
    private String zone;
    /**
     * Coordinates stay text and are packed verbatim, for example "116.4".
     */
    private String lng;
    private String lat;
}
