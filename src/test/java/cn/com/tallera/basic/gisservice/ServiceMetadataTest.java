/*
 * Publishes a map service and a tile service under each Mode. It checks the list of supported
 * types, the metadata by name, for all published services and for the common services, and the map
 * metadata of the composed service. It also confirms that this last query fails once the map
 * service is stopped.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.MapServiceMetadata;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J3 服务类型与元数据：支持的类型、按名/全部/公共服务的元数据、地图服务元数据
 */
class ServiceMetadataTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void metadataDescribesPublishedServices(Mode mode) {
        IGISService gis = mode.bean(IGISService.class);
        String map = "j3map" + mode, tiles = "j3tile" + mode;
        // The layer list mixes an object carrying name and extent with a plain string name; both
        // become layers, and the extent comes from the one object that has it.
        gis.dynamicCreateService(JSON.parseArray("[{\"name\":\"parcels\",\"extent\":[1,2,3,4]},\"labels\"]"),
                "MapService", null, map, "宗地", "地籍图", null, false, null, null, null, "EPSG:4490");
        gis.dynamicCreateService(tiles, null, "TileService", "compact", null, null, null, "0", "3", "png", "4326", null);

        assertThat(gis.getSupportedServiceType()).extracting(KqServiceType::getName)
                .contains("MapService", "TileService").doesNotContain("CommonService");
        assertThat(gis.getMetadataByName(tiles)).extracting(ServiceMetadata::getServiceType, ServiceMetadata::isCommonService)
                .containsExactly(ServiceType.TILE_SERVICE, false);
        assertThat(gis.getMetadataByName("geometry").getServiceType()).isEqualTo(ServiceType.COMMON_SERVICE);
        // getMetadata covers published services only; the common ones come from getCommonMetadata.
        assertThat(gis.getMetadata()).extracting(ServiceMetadata::getName).contains(map, tiles).doesNotContain("geometry");
        assertThat(gis.getCommonMetadata()).extracting(ServiceMetadata::getName)
                .containsExactlyInAnyOrder("geometry", "geoprocessing");

        MapServiceMetadata metadata = gis.getMapMetadataByName(map);
        assertThat(metadata.getLayers()).containsExactly("parcels", "labels");
        assertThat(metadata.getExtent()).containsExactly(1d, 2d, 3d, 4d);
        // EPSG:4490 and 地籍图 are the values passed to dynamicCreateService above.
        assertThat(metadata).extracting(MapServiceMetadata::getSrs, MapServiceMetadata::getDescription)
                .containsExactly("EPSG:4490", "地籍图");
        gis.stop(map);
        // Map metadata is refused for a stopped service.
        assertThatThrownBy(() -> gis.getMapMetadataByName(map)).isInstanceOf(KqException.class).hasMessageContaining("未启动");
    }
}
