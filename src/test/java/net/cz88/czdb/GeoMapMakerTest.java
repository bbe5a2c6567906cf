/*
 * Builds GeoMapMaker output from tiny lookup files in a temporary directory and decodes it back.
 * writeLookupFiles creates six inputs keyed by 12-digit codes; buildGeoFile writes packed records
 * to a stream and returns, per code, a start offset and size that unpack uses to decode one slice.
 * JUnit supplies a fresh directory for each test, so each test writes its own files.
 */
package net.cz88.czdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

class GeoMapMakerTest {

    @TempDir
    Path dir;

    /**
     * After the first comma the values are tab-separated; the Beijing code appears in every file,
     * while the Hebei and Other codes appear in fewer, to exercise missing joins.
     */
    private void writeLookupFiles() throws Exception {
        Files.writeString(dir.resolve("cz88_regioncode_map_cn.csv"),
                "100200300400,China\tBeijing\tBeijing City\tChaoyang\n"
                        + "100200000000,China\tHebei\n200000000000,Other\n");
        Files.writeString(dir.resolve("cz88_civil_code.csv"), "100200300400,110000\t110100\t110105\n");
        // The quoted name contains a comma, so this line checks quoted CSV fields; it joins
        // through the country code 100000000000, not the city code.
        Files.writeString(dir.resolve("country_isocode.csv"),
                "Asia/Shanghai,\"China, PRC\",CN,CHN,100000000000,AS\n");
        Files.writeString(dir.resolve("cz88code_center_for_china.txt"), "100200300400#116.4,39.9\n");
        Files.writeString(dir.resolve("cz88code_world_country_center.txt"), "100000000000#104.1,35.8\n");
        Files.writeString(dir.resolve("cz88_zone.csv"), "100200300400,UTC+8\n");
    }

    /**
     * The slice is read from start for size bytes, so a wrong offset fails here rather than
     * silently reading a neighbour.
     */
    private static String[] unpack(byte[] bytes, GeoRecord record) throws Exception {
        MessageUnpacker unpacker =
                MessagePack.newDefaultUnpacker(bytes, record.getStart(), record.getSize());
        String[] fields = new String[unpacker.unpackArrayHeader()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = unpacker.tryUnpackNil() ? null : unpacker.unpackString();
        }
        // Requiring that exactly size bytes are consumed proves size covers one packed array and
        // nothing more.
        assertEquals(record.getSize(), unpacker.getTotalReadBytes());
        return fields;
    }

    @Test
    void buildGeoFileJoinsLookupFilesByCode() throws Exception {
        writeLookupFiles();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, GeoRecord> records = new GeoMapMaker(dir).buildGeoFile(out);
        byte[] bytes = out.toByteArray();

        assertEquals(3, records.size());
        // The sizes add up to the whole output, so no bytes beyond the three records are written.
        assertEquals(bytes.length, records.values().stream().mapToInt(GeoRecord::getSize).sum());
        assertArrayEquals(new String[] {"100200300400", "China", "Beijing", "Beijing City", "Chaoyang", "110000", "110100",
                "110105", "CN", "AS", "Asia/Shanghai", "China, PRC", "UTC+8", "116.4", "39.9"},
                unpack(bytes, records.get("100200300400")));
        // Hebei has no civil code, zone or city centre: provinceCode falls back to its own code,
        // and coordinates come from the country centre 104.1,35.8.
        assertArrayEquals(new String[] {"100200000000", "China", "Hebei", null, null, "100200000000", null,
                null, "CN", "AS", "Asia/Shanghai", "China, PRC", null, "104.1", "35.8"},
                unpack(bytes, records.get("100200000000")));
        // This code matches no other file, so only code and country are set and the remaining
        // thirteen slots are nil.
        assertArrayEquals(new String[] {"200000000000", "Other", null, null, null, null, null, null, null,
                null, null, null, null, null, null}, unpack(bytes, records.get("200000000000")));
    }

    @Test
    void missingLookupFileEndsBuild() throws Exception {
        writeLookupFiles();
        Files.delete(dir.resolve("cz88_zone.csv"));
        // Losing a single input stops the build with an exception instead of leaving those fields
        // null.
        assertThrows(RuntimeException.class,
                () -> new GeoMapMaker(dir).buildGeoFile(new ByteArrayOutputStream()));
    }

    @Test
    void startMixSizeKeepsLowByteOfSizeInTopByte() {
        // Start 1000 is 0x3E8 in the low bits and size 5 lands in the top byte, giving 0x050003E8.
        assertEquals(0x050003E8L, GeoRecord.builder().start(1000).size(5).build().getStartMixSize());
        // Size 0x180 keeps only its low byte 0x80, so the result is 0x800003E8 and the size's high
        // bits are lost.
        assertEquals(0x800003E8L, GeoRecord.builder().start(1000).size(0x180).build().getStartMixSize());
    }
}
