/*
 * Checks, under each Mode, that a data service's datasources can be added, renamed and deleted,
 * and that the datasets of a datasource bound to a catalog workspace can be listed and deleted. A
 * catalog workspace with two datasets is built first. The datasource main names that workspace in
 * connInfo, so listing main yields that workspace's datasets. Every name carries the mode, so the
 * two runs do not collide.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataSetVO;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J8 数据服务的数据源：增、改、删后列表与详情随之变化；数据源（指向数据目录的工作空间）的数据集可列、可删
 */
class DataServiceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void datasourcesAndTheirDatasetsAreManaged(Mode mode) {
        IDataService data = mode.bean(IDataService.class);
        IDataCatalogService catalog = mode.bean(IDataCatalogService.class);
        String service = "j8" + mode, ws = "j8ws" + mode;
        catalog.createWorkspace(ws);
        for (String name : new String[] {"parcels", "roads"}) {
            KqDataSetVO vo = new KqDataSetVO();
            vo.setConnInfo(ws);
            vo.setDatasetName(name);
            catalog.addDataset(vo);
        }

        assertThat(data.addDatasource(service, "{\"datasourceName\":\"main\",\"connInfo\":\"" + ws + "\"}")).isTrue();
        // spare has no connInfo; it exists only to be renamed and removed, which leaves main as
        // the sole datasource.
        assertThat(data.addDatasource(service, "{\"datasourceName\":\"spare\",\"description\":\"unused\"}")).isTrue();
        KqDataServiceModifyDataSourceVO change = new KqDataServiceModifyDataSourceVO();
        change.setDatasourceName("spare");
        change.setNewDatasourceName("backup");
        change.setDescription("kept");
        // The entry is found by datasourceName and renamed to newDatasourceName, so the read-back
        // below must ask for backup.
        assertThat(data.updateDatasource(service, change)).isTrue();
        assertThat(data.getDatasource(service, "backup").getString("description")).isEqualTo("kept");
        KqDataServiceDelDataSourceVO gone = new KqDataServiceDelDataSourceVO();
        gone.setDatasourceName("backup");
        assertThat(data.deleteDatasource(service, gone)).isTrue();
        // Without a name, getDatasource returns untyped entries, so each one is cast to Map to
        // read datasourceName.
        assertThat(data.getDatasource(service)).extracting(s -> (Object) ((Map<?, ?>) s).get("datasourceName"))
                .containsExactly("main");

        // containsExactly also fixes the order, parcels before roads.
        assertThat(data.getDataset(service, "main", null, false)).extracting(KqDataset::getDatasetName)
                .containsExactly("parcels", "roads");
        KqDataServiceDelDataSetVO datasets = new KqDataServiceDelDataSetVO();
        datasets.setDatasourceName("main");
        // Only parcels is named, so roads must remain.
        datasets.setDatasetNames(List.of("parcels"));
        assertThat(data.deleteDataset(service, datasets)).isTrue();
        assertThat(data.getDataset(service, "main", null, false)).extracting(KqDataset::getDatasetName)
                .containsExactly("roads");

        // 已删的数据集：服务器把它列入 failedResult，库据此报错
        assertThatThrownBy(() -> data.deleteDataset(service, datasets)).isInstanceOf(KqException.class)
                .hasMessageContaining("parcels");
    }
}
