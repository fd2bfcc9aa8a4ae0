/*
 * Lists the GIS service types, each with a wire value. Jackson writes that value through getValue
 * and reads it back through of. toString also returns the wire value, so string concatenation
 * shows "MapService" rather than MAP_SERVICE.
 */
package cn.com.tallera.common.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * GIS 服务类型, 线上值为 {@link #getValue()}(如 "MapService")
 */
public enum ServiceType {

    MAP_SERVICE("MapService"),
    TILE_SERVICE("TileService"),
    FEATURE_SERVICE("FeatureService"),
    DATA_SERVICE("DataService"),
    FILE_SERVICE("FileService"),
    GEOMETRY_SERVICE("GeometryService"),
    GEOPROCESSING_SERVICE("GeoprocessingService"),
    AGGREGATION_SERVICE("AggregationService"),
    COMMON_SERVICE("CommonService");

    /**
     * Marks this field as the value fastjson2 uses for the enum.
     */
    @com.alibaba.fastjson2.annotation.JSONField(value = true)
    private final String value;

    ServiceType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * 按线上值(或枚举名)取枚举, 未知时为 null
     */
    @JsonCreator
    public static ServiceType of(String value) {
        // Scans all nine constants and matches either form, ignoring case; "tileservice" and
        // "tile_service" both give TILE_SERVICE, while null or an unknown string gives null.
        for (ServiceType t : values()) {
            if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
