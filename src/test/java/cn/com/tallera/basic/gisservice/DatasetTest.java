/*
 * Exercises the data catalog under each Mode on one workspace. Datasets are created, renamed and
 * deleted; features are added, edited, filtered and deleted; field info is read; and indexes are
 * added, rebuilt and trimmed. Each step is read back through the matching query. The steps share
 * the dataset roads, so their order matters: the feature ids used later come from the two features
 * added first, and the field list depends on the properties those features carried.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;

import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J7 数据目录的数据集、要素、字段、索引：各自增删改后，查询读回所写的内容
 */
class DatasetTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void datasetsFeaturesFieldsAndIndexesAreWrittenAndReadBack(Mode mode) {
        IDataCatalogService catalog = mode.bean(IDataCatalogService.class);
        String ws = "j7" + mode;
        catalog.createWorkspace(ws);

        assertThat(catalog.addDataset(dataset(ws, "roads", "[{\"name\":\"name\",\"type\":\"String\",\"length\":50}]")))
                .isEqualTo("roads");
        assertThat(catalog.addDataset(dataset(ws, "rivers", null))).isEqualTo("rivers");
        // One JSON both renames rivers to lakes and changes its geometry type, so every later
        // lookup must use lakes.
        assertThat(catalog.updateDataset("rivers", null, "FeatureClass",
                "{\"datasetName\":\"lakes\",\"geometryType\":\"Polygon\"}", ws)).isTrue();
        assertThat(catalog.getDataset(ws, "lakes", null).getGeometryType()).isEqualTo("Polygon");
        assertThat(catalog.deleteDataset("lakes", null, false, ws)).isTrue();
        assertThat(catalog.getDataset(ws, null, null, null, false)).extracting(KqDataset::getDatasetName)
                .containsExactly("roads");

        // The second feature has no geometry. The update and delete below address the two features
        // as ids 1 and 2, matching the order in which they were added.
        assertThat(catalog.addFeature("roads", null, "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"properties\":{\"name\":\"A1\",\"lanes\":2},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[1,1]]}},"
                + "{\"properties\":{\"name\":\"B2\",\"lanes\":1}}]}", ws)).isTrue();
        assertThat(catalog.updateFeature("roads", null,
                "{\"features\":[{\"id\":\"1\",\"properties\":{\"name\":\"A1\",\"lanes\":4}}]}", ws)).isTrue();
        // Only the feature named A1 matches the filter. Its lanes must read 4 after the update,
        // and its geometry must still be present.
        FeatureCollection found = catalog.getFeature(ws, "roads", null, true, 0, 19, "name=A1", true, false);
        assertThat(found.getCount()).isEqualTo(1);
        assertThat(found.getFeatures().get(0)).containsKey("geometry")
                .extracting(f -> ((Map<?, ?>) f.get("properties")).get("lanes")).isEqualTo(4);
        assertThat(catalog.deleteFeature("roads", null, "2", ws)).isTrue();
        assertThat(catalog.getFeature(ws, "roads", null, true, 0, 19, null, false, false).getCount()).isEqualTo(1);

        // name keeps the declared length 50, while lanes, which only arrived through feature
        // properties, has no length.
        assertThat(catalog.getFieldInfo(ws, "roads", null, null)).extracting(FieldInfo::getName, FieldInfo::getLength)
                .containsExactly(tuple("name", 50), tuple("lanes", null));

        assertThat(catalog.addIndex(ws, "roads", null, "name,lanes", "RTree", true)).isTrue();
        assertThat(catalog.updateIndex(ws, "roads", null, true, false)).isTrue();
        assertThat(catalog.deleteIndex(ws, "roads", null, "lanes", false)).isTrue();
        // After lanes is deleted, name is the only attribute index left, and the RTree spatial
        // index set by addIndex is still reported.
        FeatureIndex index = catalog.getIndex(ws, "roads", null);
        assertThat(index.getAttributeIndexes()).containsExactly("name");
        assertThat(index.getSpatialIndexType()).isEqualTo("RTree");
        assertThat(index.getRebuildCount()).isEqualTo(1);
        assertThat(index.getAutoUpdateSpatialIndex()).isFalse();

        // Feature 2 is already gone, so a second delete fails and names the missing id.
        assertThatThrownBy(() -> catalog.deleteFeature("roads", null, "2", ws)).isInstanceOf(KqException.class)
                .hasMessageContaining("要素不存在：2");
    }

    /**
     * Builds a LineString FeatureClass dataset in workspace ws; fields may be null, as it is for
     * rivers.
     */
    private static KqDataSetVO dataset(String ws, String name, String fields) {
        KqDataSetVO vo = new KqDataSetVO();
        vo.setConnInfo(ws);
        vo.setDatasetName(name);
        vo.setDatasetType("FeatureClass");
        vo.setGeometryType("LineString");
        vo.setFields(fields);
        return vo;
    }
}
