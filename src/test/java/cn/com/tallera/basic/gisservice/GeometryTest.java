/*
 * Runs geometry methods, a shp export and a geoprocessing tool under each Mode on fixed GeoJSON
 * inputs. It checks the numbers that come back and confirms that area is refused for a line.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J4 几何与地理处理：按名执行几何方法、导出 shp、地理处理
 */
class GeometryTest {

    /**
     * SQUARE is a 4 by 3 rectangle with area 12; LINE runs from (0,0) to (3,4) with length 5.
     */
    static final String SQUARE = "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[4,0],[4,3],[0,3],[0,0]]]}";
    static final String LINE = "{\"type\":\"LineString\",\"coordinates\":[[0,0],[3,4]]}";

    /**
     * Wraps a GeoJSON string as the geometry parameter and adds distance only when it is not null.
     */
    static JSONObject params(String geometry, Object distance) {
        JSONObject p = new JSONObject();
        p.put("geometry", JSON.parseObject(geometry));
        if (distance != null) {
            p.put("distance", distance);
        }
        return p;
    }

    @ParameterizedTest
    @EnumSource(Mode.class)
    void geometryIsComputedFromInput(Mode mode) {
        IGISService gis = mode.bean(IGISService.class);

        assertThat(gis.execGeometryMethod("area", params(SQUARE, null)).getDoubleValue("area")).isEqualTo(12d);
        assertThat(gis.execGeometryMethod("length", params(LINE, null)).getDoubleValue("length")).isEqualTo(5d);
        // 30 equals (3+2)*(4+2), the line's 3 by 4 bounding box grown by 1 on every side, rather
        // than the area of a rounded buffer.
        assertThat(gis.execGeometryMethod("buffer", params(LINE, 1)).getDoubleValue("area")).isEqualTo(30d);

        JSONObject export = gis.exportShp("c-" + mode, "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":" + LINE + "},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-1,7]}}]}", "EPSG:4326");
        assertThat(export).containsEntry("canary", "c-" + mode).containsEntry("featureCount", 2)
                .containsEntry("srs", "EPSG:4326");
        assertThat(export.getJSONArray("geometryTypes")).containsExactly("LineString", "Point");
        // bbox spans both features: x from -1 at the point to 3 at the line's end, and y from 0 at
        // the line's start to 7 at the point.
        assertThat(export.getJSONArray("bbox").toJavaList(Double.class)).containsExactly(-1d, 0d, 3d, 7d);

        JSONObject proc = params(SQUARE, 2);
        proc.put("tool", "buffer");
        JSONObject processed = gis.execGeoProcessingMethod(proc);
        assertThat(processed).containsEntry("tool", "buffer");
        // 56 equals (4+4)*(3+4), the square grown by 2 on every side.
        assertThat(processed.getJSONObject("result").getDoubleValue("area")).isEqualTo(56d);

        assertThatThrownBy(() -> gis.execGeometryMethod("area", params(LINE, null))).isInstanceOf(KqException.class)
                .hasMessageContaining("area只支持Polygon/MultiPolygon");
    }
}
