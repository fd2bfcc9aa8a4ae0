/*
 * Walks the service lifecycle under each Mode. An uploaded map service, a map service composed of
 * layers, and a tile service inside a folder are published, then listed, queried, changed,
 * stopped, started, given thumbnails, edited and deleted. The steps share the services they
 * create, so later checks depend on earlier ones. tiles lives in folder, which is why it appears
 * only in the folder listing. Root listings put folders and services in one list, told apart by
 * type, and keep common services in a separate list.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.BytesMultipartFile;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolderService;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

/**
 * J1 发布与管理服务：上传发布、两种动态发布、列表（目录与服务分开）、两种按名查询、改属性、启停、缩略图、编辑、删除
 */
class GISServicePublishTest {

    /** 进程内调用方交给库的是 BytesMultipartFile */
    static MultipartFile file(Mode mode, String part, String filename, int size) {
        // The content is size zero bytes, so the size the server reports equals the size argument;
        // under Mode.P the mock is wrapped in BytesMultipartFile.
        MockMultipartFile f = new MockMultipartFile(part, filename, "application/octet-stream", new byte[size]);
        return mode == Mode.P ? new BytesMultipartFile(f) : f;
    }

    @ParameterizedTest
    @EnumSource(Mode.class)
    void servicesArePublishedListedChangedAndDeleted(Mode mode) {
        IGISService gis = mode.bean(IGISService.class);
        String folder = "j1f" + mode, map = "j1map" + mode, composed = "j1lyr" + mode, tiles = "j1tile" + mode;
        mode.bean(IFolderService.class).add(folder, "J1目录", "j1");

        KqServiceDeployParams params = new KqServiceDeployParams();
        params.setServicename(map);
        params.setServicetype("MapService");
        params.setAliasname("道路");
        BaseServiceInfo deployed = gis.deployService(file(mode, "file", "roads.shp", 5),
                file(mode, "networkconfig", "net.xml", 2), file(mode, "thumbfile", "roads.png", 3), params);
        // The properties echo the data file's name and its 5 bytes, and the thumbnail takes the
        // thumbfile's name.
        assertThat(deployed.getProperties()).containsEntry("fileName", "roads.shp").containsEntry("fileSize", 5);
        assertThat(deployed.getThumbnail()).isEqualTo("roads.png");

        BaseServiceInfo layered = gis.dynamicCreateService(JSON.parseArray("[{\"name\":\"roads\",\"extent\":[0,0,10,10]},"
                + "{\"name\":\"rivers\",\"extent\":[5,5,20,15]}]"), "MapService", null, composed, "组合", "d", null, false,
                "tom", null, file(mode, "thumbfile", "c.png", 4), "EPSG:4326");
        assertThat(layered.getProperties()).containsEntry("layers", Arrays.asList("roads", "rivers"));
        // The extent is the union of both layer extents: x runs from min(0,5) to max(10,20) and y
        // from min(0,5) to max(10,15), giving [0,0,20,15] as doubles.
        assertThat(layered.getProperties().get("extent")).hasToString("[0.0,0.0,20.0,15.0]");
        gis.dynamicCreateService(tiles, folder, "TileService", "compact", null, null, "/data/t", "0", "12", "png",
                "4326", null);

        GISServiceDTO root = gis.get(null, null, false);
        assertThat(root.getServices()).filteredOn(KqFolderService.class::isInstance).extracting(KqBaseService::getName)
                .contains(folder).doesNotContain(map);
        assertThat(root.getServices()).filteredOn(BaseServiceInfo.class::isInstance).extracting(KqBaseService::getName)
                .contains(map, composed).doesNotContain(tiles, folder);
        assertThat(root.getCommonServices()).extracting(KqBaseService::getName).contains("geometry", "geoprocessing");
        assertThat(gis.get(folder, null, false).getServices()).extracting(KqBaseService::getName).containsExactly(tiles);

        KqServicePropsParams props = new KqServicePropsParams();
        props.setName(map);
        props.setDescription("新描述");
        props.setOwner("ann");
        assertThat(gis.update(props)).isTrue();
        assertThat(gis.stop(map)).isTrue();
        BaseServiceInfo info = gis.getByName(map);
        // aliasname keeps 道路 although props left it unset, so this update did not clear a field it
        // was not given.
        assertThat(info).extracting("description", "owner", "state", "aliasname")
                .containsExactly("新描述", "ann", "stopped", "道路");
        gis.start(map);
        assertThat(gis.getByName(map, false).getState()).isEqualTo("started");
        // The common service geometry is also found by name and comes back as CommonServiceInfo.
        assertThat(gis.getByName("geometry", true)).isInstanceOf(CommonServiceInfo.class);

        gis.deleteThumb(map);
        assertThat(gis.getByName(map).getThumbnail()).isNull();
        gis.createThumb(map);
        // createThumb names the new thumbnail after the service: its name plus .png.
        assertThat(gis.getByName(map).getThumbnail()).isEqualTo(map + ".png");
        gis.updateThumb(map, file(mode, "thumbfile", "new.png", 6));
        assertThat(gis.getByName(map).getThumbnail()).isEqualTo("new.png");

        // cacheMode was not passed to editService and stays compact from creation; the other three
        // values come from the call's arguments.
        assertThat(gis.editService(tiles, 2, 10, "jpg", 3857, null)).containsEntry("minLevel", 2)
                .containsEntry("maxLevel", 10).containsEntry("tileFormat", "jpg").containsEntry("cacheMode", "compact");

        gis.delete(composed);
        assertThat(gis.get(null, null, false).getServices()).extracting(KqBaseService::getName).doesNotContain(composed);
        // The second delete fails and names the service.
        assertThatThrownBy(() -> gis.delete(composed)).isInstanceOf(KqException.class).hasMessageContaining(composed);
    }
}
