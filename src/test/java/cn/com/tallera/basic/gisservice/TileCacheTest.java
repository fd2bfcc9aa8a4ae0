/*
 * Creates a tile service under each Mode and drives its caches. A temporary directory laid out as
 * level folders is probed as a tile datasource. Local and distributed cache runs are started,
 * reported and stopped. A clear-cache run is started and stopped, and a clear request with nothing
 * selected is refused at the end.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J2 切片缓存：本地与分布式切图的启停与进度、清除缓存、缓存信息、切片数据源测试与目录名、任务列表
 */
class TileCacheTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void cachesRunStopAndReport(Mode mode, @TempDir File dir) {
        IGISService gis = mode.bean(IGISService.class);
        String name = "j2tile" + mode;
        gis.dynamicCreateService(name, null, "TileService", "compact", null, null, null, "0", "5", "png", "4326", null);

        // Level folders L00, L01 and L03 hold four empty tiles, three png and one jpg; there is no
        // L02.
        FileUtil.touch(new File(dir, "L00/0.png"));
        FileUtil.touch(new File(dir, "L01/0.png"));
        FileUtil.touch(new File(dir, "L01/1.png"));
        FileUtil.touch(new File(dir, "L03/0.jpg"));
        String storage = JSON.toJSONString(Collections.singletonMap("path", dir.getAbsolutePath()));
        assertThat(gis.testTileDatasourceConnect(storage)).isTrue();
        assertThat(gis.testTileDatasourceConnect("{\"path\":\"" + dir.getAbsolutePath() + "/none\"}")).isFalse();
        assertThat(gis.getTileCatalogName(storage)).containsExactly("L00", "L01", "L03");
        JSONObject info = gis.getCacheInfo("compact", null, dir.getAbsolutePath());
        // minLevel and maxLevel come from the folders present, 0 and 3, even though level 2 is
        // absent. tileCount counts all four files, the jpg included.
        assertThat(info).containsEntry("minLevel", 0).containsEntry("maxLevel", 3).containsEntry("tileFormat", "png");
        assertThat(info.getLongValue("tileCount")).isEqualTo(4);

        Map<String, Object> levels = new LinkedHashMap<>();
        levels.put("minLevel", 0);
        levels.put("maxLevel", 2);
        String taskId = gis.startCache(name, levels);
        // Levels 0 to 2, with four times as many tiles at each level, give 1+4+16 = 21 tiles.
        assertThat(gis.getCacheStatus(name, 0)).containsEntry("taskId", taskId).containsEntry("totalTiles", 21)
                .containsEntry("state", "running");
        assertThat(gis.getTask("running", "startcacheprocess")).extracting(t -> (Object) ((Map<?, ?>) t).get("serviceName"))
                .contains(name);
        // stopCache answers with the id of the task it stopped.
        assertThat(gis.stopCache(name, 0)).isEqualTo(taskId);
        assertThat(gis.getCacheStatus(name, 0)).containsEntry("state", "stopped");

        KqDistributecacheParams params = new KqDistributecacheParams();
        params.setServicename(name);
        params.setTileType(1);
        params.setMinLevel(1);
        params.setMaxLevel(3);
        assertThat(gis.startDistributeCache(params)).isEqualTo(true);
        // Levels 1 to 3 give 4+16+64 = 84 tiles; the status arrives as a JSON string and is parsed
        // first.
        assertThat(JSON.parseObject(gis.getDistributeCacheStatus(name, 1))).containsEntry("totalTiles", 84)
                .containsEntry("state", "running");
        assertThat(gis.stopDistributeCache(name, 1)).isEqualTo(true);
        assertThat(JSON.parseObject(gis.getDistributeCacheStatus(name, 1))).containsEntry("state", "stopped");

        JSONObject clear = gis.startClearCache(name, true, false, true);
        assertThat(clear).containsEntry("state", "running");
        // The flags true, false, true yield exactly clearRasterTile and clearDynamicTile, in that
        // order.
        assertThat(clear.getJSONArray("clear")).containsExactly("clearRasterTile", "clearDynamicTile");
        assertThat(gis.stopClearCache(name)).containsEntry("state", "stopped");
        // With all three flags false there is nothing to clear, and the start is refused.
        assertThatThrownBy(() -> gis.startClearCache(name, false, false, false)).isInstanceOf(KqException.class)
                .hasMessageContaining("未指定要清除的缓存类型");
    }
}
