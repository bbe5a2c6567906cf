/*
 * Builds a binary geo data file from six text and CSV tables in one directory. buildGeoFile first
 * reloads every table into its own map. It then goes through each key of the region-code map and
 * fills a GeoInfo builder from the region, civil-code, ISO, zone and center maps. Each built entry
 * is packed with BinaryUtils.packGeoInfo, the bytes are appended to the stream, and a GeoRecord
 * with the entry's byte offset and length is returned for each key. The maps are instance state
 * shared by the loaders and the process methods, so the process steps only see data after
 * loadFiles has run.
 */
package net.cz88.czdb;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoMapMaker {

    private static final Logger log = LoggerFactory.getLogger(GeoMapMaker.class);

    /**
     * Directory holding all six input files; each loader resolves its fixed file name against it.
     */
    private final Path parentPath;

    /**
     * Lookup tables keyed by full geo code, except isoCodeMap and geoCountryCenterMap, which are
     * keyed by the country form from getCountryGeoCodeFromGeoCode; each loader clears and refills
     * its map, and the process methods only read them.
     */
    private final Map<String, String[]> civilCodeMap = new HashMap<>();
    private final Map<String, String[]> regionCodeMap = new HashMap<>();
    private final Map<String, String[]> geoCountryCenterMap = new HashMap<>();
    private final ConcurrentHashMap<String, String[]> isoCodeMap = new ConcurrentHashMap<>();
    private final Map<String, String[]> geoCenterMap = new HashMap<>();
    private final Map<String, String> zoneMap = new HashMap<>();

    public GeoMapMaker(Path parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * No loader reads another map, so the order here does not change the result, but all must
     * finish before buildGeoFile walks regionCodeMap. An unreadable file stops loading with a
     * RuntimeException, and a malformed ISO row with CsvValidationException, leaving maps loaded
     * before it already refreshed.
     */
    private void loadFiles() throws CsvValidationException {
        loadCivilCodeMap(parentPath);
        loadRegionCodeMap(parentPath);
        loadIsoCodeMap(parentPath);
        loadGeoCenterMap(parentPath);
        loadGeoCountryCenterMap(parentPath);
        loadZoneMap(parentPath);
    }

    /**
     * The stream is closed when this returns or throws, so a caller cannot append more data to it
     * afterwards. Entries follow HashMap iteration order, so offsets are not sorted by geo code.
     */
    public Map<String, GeoRecord> buildGeoFile(OutputStream os) throws IOException, CsvValidationException {
        loadFiles();

        // 初始化map
        Map<String, GeoRecord> geoMap = new HashMap<>();

        // Running byte offset from the first byte this method writes: with entry sizes 40 and 55
        // the records get start 0 and 40, and startPos ends at 95.
        int startPos = 0;
        try {
            for (Map.Entry<String, String[]> entry : regionCodeMap.entrySet()) {
                String geoCode = entry.getKey();
                // 读取数据
                GeoInfo.Builder builder = new GeoInfo.Builder();
                // Region fields go first because that step also sets the code; the later steps
                // only add fields, and any field without data stays unset on the builder.
                processRegionCode(geoCode, builder);
                processCivilCode(geoCode, builder);
                processIsoCode(geoCode, builder);
                // Zone is looked up by the full geo code only; unlike the center lookup there is
                // no country-level fallback.
                String zone = zoneMap.get(geoCode);
                if (zone != null) {
                    builder.zone(zone);
                }
                processGeoCenter(geoCode, builder);
                byte[] bytes = BinaryUtils.packGeoInfo(builder.build());
                int size = bytes.length;
                // 写到文件中
                os.write(bytes);

                // The record uses the same size that was just written, so one entry's start plus
                // size is the next entry's start.
                geoMap.put(geoCode, GeoRecord.builder()
                        .geoCode(geoCode)
                        .size(size)
                        .start(startPos)
                        .build());
                startPos += size;
            }
        } finally {
            os.close();
        }

        return geoMap;
    }

    /**
     * parts is never null here because geoCode always comes from regionCodeMap's keys; a short row
     * just leaves the trailing levels (province, city, district) unset.
     */
    private void processRegionCode(String geoCode, GeoInfo.Builder geoInfoBuilder) {
        String[] parts = regionCodeMap.get(geoCode);
        geoInfoBuilder.code(geoCode);
        String country = getOrNull(parts, 0);
        if (country != null) {
            geoInfoBuilder.country(country);
        }
        String province = getOrNull(parts, 1);
        if (province != null) {
            geoInfoBuilder.province(province);
        }
        String city = getOrNull(parts, 2);
        if (city != null) {
            geoInfoBuilder.city(city);
        }
        String district = getOrNull(parts, 3);
        if (district != null) {
            geoInfoBuilder.district(district);
        }
    }

    private void processCivilCode(String geoCode, GeoInfo.Builder geoInfoBuilder) {
        if (StringUtils.isEmpty(geoCode)) {
            return;
        }
        String[] civilCodeData = civilCodeMap.get(geoCode);

        // With no civil-code row the codes are derived from the geo code as three-character
        // groups, skipping any group equal to "000": "001002003004" gives provinceCode
        // "001002000000", cityCode "001002003000" and districtCode the full code, while
        // "001002000000" only gets provinceCode.
        if (civilCodeData != null) {
            String provinceCode = getOrNull(civilCodeData, 0);
            if (provinceCode != null) {
                geoInfoBuilder.provinceCode(provinceCode);
            }
            String cityCode = getOrNull(civilCodeData, 1);
            if (cityCode != null) {
                geoInfoBuilder.cityCode(cityCode);
            }
            String districtCode = getOrNull(civilCodeData, 2);
            if (districtCode != null) {
                geoInfoBuilder.districtCode(districtCode);
            }
        } else {
            // 不存在,就将本地码后缀用0替换
            if (!"000".equals(geoCode.substring(3, 6))) {
                geoInfoBuilder.provinceCode(geoCode.substring(0, 6) + "000000");
            }
            if (!"000".equals(geoCode.substring(6, 9))) {
                geoInfoBuilder.cityCode(geoCode.substring(0, 9) + "000");
            }
            if (!"000".equals(geoCode.substring(9))) {
                geoInfoBuilder.districtCode(geoCode);
            }
        }
    }

    /**
     * Keeps the first three characters and zero-fills nine more, e.g. "001002003004" becomes
     * "001000000000".
     */
    private String getCountryGeoCodeFromGeoCode(String geoCode) {
        return geoCode.substring(0, 3) + "000000000";
    }

    private void processIsoCode(String geoCode, GeoInfo.Builder geoInfoBuilder) {
        // Looked up by the country-level key, so every code of one country gets the same ISO
        // fields; of the row only columns 0, 1, 2 and 5 are copied.
        String[] isoCodeData = isoCodeMap.get(this.getCountryGeoCodeFromGeoCode(geoCode));
        if (isoCodeData != null) {
            String countryCode = getOrNull(isoCodeData, 2);
            if (countryCode != null) {
                geoInfoBuilder.countryCode(countryCode);
            }
            String continent = getOrNull(isoCodeData, 5);
            if (continent != null) {
                geoInfoBuilder.continent(continent);
            }
            String iana = getOrNull(isoCodeData, 0);
            if (iana != null) {
                geoInfoBuilder.iana(iana);
            }
            String ianaEn = getOrNull(isoCodeData, 1);
            if (ianaEn != null) {
                geoInfoBuilder.ianaEn(ianaEn);
            }
        }
    }

    /**
     * Prefers the exact center for geoCode, with column 0 as lng and 1 as lat; only when there is
     * no row does it use the country center, and if neither exists lng and lat stay unset.
     */
    private void processGeoCenter(String geoCode, GeoInfo.Builder geoInfoBuilder) {
        // 查看geoCenter 文件
        if (geoCenterMap.containsKey(geoCode)) {
            String[] geoCenterData = geoCenterMap.get(geoCode);
            String lng = getOrNull(geoCenterData, 0);
            if (lng != null) {
                geoInfoBuilder.lng(lng);
            }
            String lat = getOrNull(geoCenterData, 1);
            if (lat != null) {
                geoInfoBuilder.lat(lat);
            }
        } else {
            // 只存在国际
            String countryGeoCode = getCountryGeoCodeFromGeoCode(geoCode);
            if (geoCountryCenterMap.containsKey(countryGeoCode)) {
                String[] geoCountryCenterData = geoCountryCenterMap.get(countryGeoCode);
                String lng = getOrNull(geoCountryCenterData, 0);
                if (lng != null) {
                    geoInfoBuilder.lng(lng);
                }
                String lat = getOrNull(geoCountryCenterData, 1);
                if (lat != null) {
                    geoInfoBuilder.lat(lat);
                }
            }
        }
    }


    /**
     * Bounds-checked read for rows of varying length; it takes no null array, so callers check for
     * null first.
     */
    private String getOrNull(String[] dataColumns, int index) {
        return index < dataColumns.length ? dataColumns[index] : null;
    }

    /**
     * Each line must hold key#lng,lat; a line without '#' makes parts[1] throw
     * ArrayIndexOutOfBoundsException and ends the load. A repeated key keeps the last line.
     */
    private void loadGeoCountryCenterMap(Path parentPath) {
        log.info("load geo country center map");
        File geoCountryCenterFile = new File(parentPath.toFile(), "cz88code_world_country_center.txt");
        geoCountryCenterMap.clear(); // clear the existing map
        try (BufferedReader reader = new BufferedReader(new FileReader(geoCountryCenterFile)))
        {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("#");
                geoCountryCenterMap.put(parts[0], parts[1].split(",")); // parse the line into key-value pairs
            }
        }
        catch (IOException e) {
            log.error("An error occurred while reading geo country center file: {}", e.getMessage());
            // IOException is rethrown unchecked, so a missing file stops buildGeoFile before
            // anything is written.
            throw new RuntimeException(e);
        }
    }

    private void loadCivilCodeMap(Path parentPath) {
        log.info("load civil code map");
        File civilCodeFile = new File(parentPath.toFile(), "cz88_civil_code.csv");
        civilCodeMap.clear(); // clear the existing map
        try (BufferedReader reader = new BufferedReader(new FileReader(civilCodeFile)))
        {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                // Line layout is key, a comma, then tab-separated province, city and district
                // codes; text after a second comma is dropped because only parts[1] is kept.
                civilCodeMap.put(parts[0], parts[1].split("\t")); // parse the line into key-value pairs
            }
        }
        catch (IOException e) {
            log.error("An error occurred while reading civil code file: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }


    private void loadRegionCodeMap(Path parentPath)  {
        log.info("load region code map");
        File regionCodeFile = new File(parentPath.toFile(), "cz88_regioncode_map_cn.csv");
        regionCodeMap.clear(); // clear the existing map
        try (BufferedReader reader = new BufferedReader(new FileReader(regionCodeFile)))
        {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                // Same layout as the civil-code file, holding tab-separated country, province,
                // city and district names; the keys of this map decide which entries buildGeoFile
                // writes.
                regionCodeMap.put(parts[0], parts[1].split("\t")); // parse the line into key-value pairs
            }
        }
        catch (IOException e) {
            log.error("An error occurred while reading region code file: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void loadIsoCodeMap(Path parentPath) throws CsvValidationException {
        log.info("load iso code map");
        File isoCodeFile = new File(parentPath.toFile(), "country_isocode.csv");
        isoCodeMap.clear(); // clear the existing map
        // A CSV parser is used here instead of split, so quoted fields containing commas stay
        // whole.
        try (CSVReader reader = new CSVReader(new FileReader(isoCodeFile)))
        {
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // A row with fewer than five columns throws here; rows shorter than six just leave
                // continent unset later.
                isoCodeMap.put(nextLine[4], nextLine); // 以第5列为键存储整行
            }
        }
        catch (IOException e) {
            log.error("An error occurred while reading iso code file: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void loadGeoCenterMap(Path parentPath) {
        log.info("load geo center map");
        // Exact centers keyed by full geo code, in the same key#lng,lat layout as the country
        // file.
        File geoCenterFile = new File(parentPath.toFile(), "cz88code_center_for_china.txt");
        geoCenterMap.clear(); // clear the existing map
        try (BufferedReader reader = new BufferedReader(new FileReader(geoCenterFile)))
        {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("#");
                geoCenterMap.put(parts[0], parts[1].split(",")); // parse the line into key-value pairs
            }
        }
        catch (IOException e) {
            log.error("An error occurred while reading geo center file: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    private void loadZoneMap(Path parentPath) {
        log.info("load zone map");
        File zoneFile = new File(parentPath.toFile(), "cz88_zone.csv");
        zoneMap.clear(); // clear the existing map
        try (BufferedReader reader = new BufferedReader(new FileReader(zoneFile)))
        {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                // Only the second comma-separated field is kept as the zone, so a zone value
                // containing a comma is cut at that comma.
                zoneMap.put(parts[0], parts[1]); // parse the line into key-value pairs
            }
        }
        catch (IOException e) {
            log.error("An error occurred while reading zone file: {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

}
