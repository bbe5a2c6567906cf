/*
 * Serializes one GeoInfo into a standalone MessagePack byte array: the getters are gathered into a
 * fixed-order list, an array header sized to that list is written, then one value per slot, and
 * the buffer is returned.
 */
package net.cz88.czdb;

import java.io.IOException;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public class BinaryUtils {

    /**
     * Packs one record as a MessagePack array of its 15 fields in declaration order; an unset
     * field is packed as nil.
     */
    public static byte[] packGeoInfo(GeoInfo geoInfo) throws IOException {
        // A reader decodes by position, so reordering or inserting an entry here shifts every
        // later value.
        String[] fields = {geoInfo.getCode(), geoInfo.getCountry(), geoInfo.getProvince(),
                geoInfo.getCity(), geoInfo.getDistrict(), geoInfo.getProvinceCode(),
                geoInfo.getCityCode(), geoInfo.getDistrictCode(), geoInfo.getCountryCode(),
                geoInfo.getContinent(), geoInfo.getIana(), geoInfo.getIanaEn(), geoInfo.getZone(),
                geoInfo.getLng(), geoInfo.getLat()};
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            packer.packArrayHeader(fields.length);
            for (String field : fields) {
                // Writing nil keeps the slot, so every packed array has the same length.
                if (field == null) {
                    packer.packNil();
                } else {
                    packer.packString(field);
                }
            }
            return packer.toByteArray();
        }
    }
}
