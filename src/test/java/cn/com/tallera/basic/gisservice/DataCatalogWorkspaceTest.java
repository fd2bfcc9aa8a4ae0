/*
 * Runs once per mode through the data-catalog service: it creates a workspace and checks that it
 * exists and connects. It then uploads a two-feature GeoJSON file in two chunks and imports it as
 * a dataset. The finished task's status, feature count and the dataset's geometry type are
 * checked. Importing the same file again with the third flag false must fail because the dataset
 * already exists.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.mock.web.MockMultipartFile;

/**
 * J6 数据目录的工作空间与导入：建工作空间后可连、存在；分两片上传的 GeoJSON 导入成数据集，任务状态与数据集随之可查
 */
class DataCatalogWorkspaceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void workspaceIsCreatedAndUploadedDataImported(Mode mode) {
        IDataCatalogService catalog = mode.bean(IDataCatalogService.class);
        String ws = "j6" + mode;
        // 上传的文件落在替身的磁盘目录（两种模式共用、跨次运行保留），文件名每次不同
        String name = "j6" + mode + IdUtil.fastSimpleUUID().substring(0, 8);
        byte[] geojson = ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"a\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"b\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[3,4]}}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Integer division: for an odd length, such as 201, the first chunk gets 100 bytes and the
        // second 101. The same half is still given as the chunk size for both calls.
        int half = geojson.length / 2;
        String size = String.valueOf(geojson.length);

        assertThat(catalog.existWorkspace(ws)).isFalse();
        assertThat(catalog.createWorkspace(ws)).isTrue();
        assertThat(catalog.existWorkspace(ws)).isTrue();
        assertThat(catalog.testConnect(ws)).isTrue();

        // The arguments are the total size, the chunk size, the file name, the chunk count "2" and
        // this chunk's index "0".
        Map<String, String> first = catalog.uploadData(chunk(name, geojson, 0, half), size, String.valueOf(half),
                name + ".geojson", "2", "0");
        assertThat(first).containsEntry("complete", "false");
        Map<String, String> last = catalog.uploadData(chunk(name, geojson, half, geojson.length), size,
                String.valueOf(half), name + ".geojson", "2", "1");
        // Only after the last chunk does the answer report completion, together with the total
        // size and the stored filePath.
        assertThat(last).containsEntry("complete", "true").containsEntry("size", size);

        JSONObject task = catalog.importData(false, false, true, last.get("filePath"), ws);
        // The dataset is named after the uploaded file without its ".geojson" extension.
        assertThat(task.getString("datasetName")).isEqualTo(name);
        JSONObject status = catalog.getStatus(task.getString("taskId"));
        assertThat(status.getString("status")).isEqualTo("finished");
        assertThat(status.getIntValue("featureCount")).isEqualTo(2);
        // Both features are Points, so the dataset's geometry type is Point.
        assertThat(catalog.getDataset(ws, name, null).getGeometryType()).isEqualTo("Point");

        assertThatThrownBy(() -> catalog.importData(false, false, false, last.get("filePath"), ws))
                .isInstanceOf(KqException.class).hasMessageContaining("数据集已存在：" + name);
    }

    /**
     * copyOfRange includes from and excludes to, so the two calls cover the bytes exactly once.
     * The content type is left null.
     */
    private static MockMultipartFile chunk(String name, byte[] bytes, int from, int to) {
        return new MockMultipartFile("file", name + ".geojson", null, Arrays.copyOfRange(bytes, from, to));
    }
}
