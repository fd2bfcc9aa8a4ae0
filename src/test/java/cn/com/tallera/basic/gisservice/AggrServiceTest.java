/*
 * Runs once per mode through the aggregation service: it creates a group with two tags, then adds,
 * pauses, resumes and deletes sub-services. The group name carries the mode as a suffix so the two
 * runs keep separate groups. Group lookups accept either the group's name or the guid returned by
 * add, and the test mixes both to cover each. Deleting a group that still has a sub-service fails
 * unless the final flag is true.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo.SubService;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J5 聚合服务组：新增、列表、查询，子服务的添加、暂停、恢复、删除，删除服务组
 */
class AggrServiceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void groupsAndSubServicesAreManaged(Mode mode) {
        IAggrService aggr = mode.bean(IAggrService.class);
        String name = "j5group" + mode;
        KqServiceDeployParams params = new KqServiceDeployParams();
        params.setServicename(name);
        params.setAliasname("聚合");
        // The returned guid is the group's id, used later in place of the name.
        String guid = aggr.add(params, Arrays.asList("roads", "rivers"));

        assertThat(aggr.get()).filteredOn(g -> name.equals(g.getName()))
                .extracting(AggrServiceInfo::getGroup_guid, AggrServiceInfo::getAliasname, AggrServiceInfo::getServiceTags)
                .containsExactly(tuple(guid, "聚合", Arrays.asList("roads", "rivers")));

        KqServiceDeployParams none = new KqServiceDeployParams();
        // The first sub-service is added by group name and the second by guid. Both land in the
        // same group, and the returned group lists them in the order they were added.
        aggr.addSubService(name, "http://a/rest/services/roads", "道路", null, "1", "t", none);
        AggrServiceInfo group = aggr.addSubService(guid, "http://b/rest/services/rivers", "水系", null, "1", "t", none);
        assertThat(group.getServices()).extracting(SubService::getAliasname).containsExactly("道路", "水系");
        // Index 0 is "道路" and index 1 is "水系", following the order of addition.
        String roads = group.getServices().get(0).getService_guid();
        String rivers = group.getServices().get(1).getService_guid();

        aggr.stopSubService(name, roads, none);
        // Only the paused sub-service changes state. The other keeps "started".
        assertThat(aggr.getByName(name).getServices()).extracting(SubService::getState).containsExactly("paused", "started");
        aggr.startSubService(name, roads, none);
        aggr.deleteSubService(name, rivers);
        // getByName is given the guid here and still finds the group.
        assertThat(aggr.getByName(guid).getServices()).extracting(SubService::getService_url, SubService::getState)
                .containsExactly(tuple("http://a/rest/services/roads", "started"));

        // One sub-service remains, so deletion without the final flag must fail with a message
        // giving that count.
        assertThatThrownBy(() -> aggr.delete(guid, null, false)).isInstanceOf(KqException.class)
                .hasMessageContaining("还有1个子服务");
        aggr.delete(guid, null, true);
        assertThat(aggr.get()).extracting(AggrServiceInfo::getName).doesNotContain(name);
    }
}
