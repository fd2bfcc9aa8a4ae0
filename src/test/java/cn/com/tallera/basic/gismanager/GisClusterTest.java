/*
 * Uses the callback service in microservice mode to save services, nodes and permissions, then
 * reads them back through the cluster and service-info clients. "up" is the live gis-service stub
 * and "down" a URL on an unused port, so the health check must report one node UP and one DOWN. A
 * token from a real login through the UPMS client drives the permission checks. The stub keeps
 * state across tests, so assertions use contains where other records may exist.
 */
package cn.com.tallera.basic.gismanager;

import static cn.com.tallera.basic.Mode.M;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqHystrixBadRequestException;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.inner.ServiceInfoInner;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.hutool.core.net.NetUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J14 gis-manager 集群与服务信息（微服务模式）：查询的是 J12 的回调保存的服务、节点与权限
 */
class GisClusterTest {

    @Test
    void clusterQueriesReportWhatTheCallbacksSaved() {
        ICallbackGISService callback = M.bean(ICallbackGISService.class);
        GisClusterFeignService cluster = M.bean(GisClusterFeignService.class);
        ServiceInfoFeignService info = M.bean(ServiceInfoFeignService.class);
        // The free port gets "/kqgis" appended, so it has the same shape as the stub URL but
        // nothing listens there.
        String up = Mode.stubs().get("gis-service"), down = "http://127.0.0.1:" + NetUtil.getUsableLocalPort() + "/kqgis";
        callback.save("j14map", "zhangsan", 14, up);
        callback.save("j14map", "zhangsan", 14, down);
        callback.save("j14tile", "admin", 15, up);
        // lisi gets a permission on the map service with the tag "j14tag". The tile service gets
        // the anonymous user.
        callback.savePermission("j14map", "MapService", "lisi", null, List.of("j14tag"), true);
        callback.savePermission("j14tile", "TileService", "anonymous", null, null, false);

        assertThat(cluster.getServerList().getData()).contains(up, down);
        // 节点不可达时为 DOWN
        assertThat(cluster.servicesCheckHealth("j14map").getData()).extracting(h -> h.get("nodeUrl"), h -> h.get("status"))
                .containsExactly(tuple(up, "UP"), tuple(down, "DOWN"));
        assertThat(cluster.getAllServiceType(true).getData()).extracting(KqServiceType::getName)
                .contains("MapService", "TileService");
        BaseServiceInfo props = cluster.queryServiceProps("j14map").getData();
        // The URL is built from the first node plus "/rest/services/" and the name, as in up +
        // "/rest/services/j14map".
        assertThat(props).extracting("serviceType", "owner", "url")
                .containsExactly(ServiceType.MAP_SERVICE, "zhangsan", up + "/rest/services/j14map");
        // cid comes back as the number 14 here but as the string "14" from serviceInfoInner.
        assertThat(props.getProperties()).containsEntry("cid", 14).containsEntry("serviceTags", List.of("j14tag"));
        // Only the tag filter is given. Both registered nodes of j14map match, and both are of
        // node type "register".
        assertThat(cluster.getServiceRegInfo(null, null, null, new String[]{"j14tag"}, null).getData())
                .extracting(KqServiceRegInfo::getUrl, KqServiceRegInfo::getNodeType)
                .containsExactlyInAnyOrder(tuple(up, "register"), tuple(down, "register"));

        // lisi's password must match what the auth stub accepts, or login yields no token.
        String lisi = token("lisi", "ls@123");
        assertThat(cluster.getUserInfoByToken(lisi).getResult().getData()).extracting("valid", "loginName")
                .containsExactly(true, "lisi");
        assertThat(cluster.check(lisi, "j14map").getResult().getData().getPermitted()).isTrue();
        // lisi has no permission saved on j14tile. The check passes only because that service was
        // granted to "anonymous".
        assertThat(cluster.check(lisi, "j14tile").getResult().getData().getPermitted()).as("anonymous").isTrue();
        // An unknown token is reported as invalid and not permitted, rather than raising an error.
        assertThat(cluster.check("j14-bad-token", "j14map").getResult().getData()).extracting("valid", "permitted")
                .containsExactly(false, false);
        assertThat(cluster.getAnonymousPermission("j14tile").getResult().getData()).containsEntry("anonymous", true);
        assertThat(cluster.getAnonymousPermission("j14map").getResult().getData()).containsEntry("anonymous", false);
        // Only TileService entries are returned, keyed by service name.
        assertThat(cluster.getServiceUrl("TileService").getResult().getData())
                .containsEntry("j14tile", up + "/rest/services/j14tile").doesNotContainKey("j14map");
        assertThat(cluster.isGisServiceExistInSelfDb("j14map").getResult().getData()).isTrue();
        assertThat(cluster.isGisServiceExistInSelfDb("j14none").getResult().getData()).isFalse();

        assertThat(info.serviceInfoInner("j14map").getResult().getData())
                .extracting(ServiceInfoInner::getNodeUrl, ServiceInfoInner::getOwner, ServiceInfoInner::getCid)
                .containsExactly(tuple(up, "zhangsan", "14"), tuple(down, "zhangsan", "14"));
        assertThat(info.getServiceOwner("j14tile").getResult().getData()).isEqualTo("admin");

        // An unknown service is a remote error carrying gis-manager's message, not a fallback.
        assertThatThrownBy(() -> cluster.queryServiceProps("j14none")).isInstanceOf(KqHystrixBadRequestException.class)
                .hasMessage("服务不存在: j14none");
    }

    /**
     * The login answer is a map whose "data" map holds the token under "ua_token", the same name
     * as GlobalConstants.PARAM_TOKEN.
     */
    static String token(String user, String password) {
        Map<String, Object> login = M.bean(IUpmsService.class)
                .login(new IUpmsService.LoginData().setUsername(user).setPassword(password));
        return (String) ((Map<?, ?>) login.get("data")).get("ua_token");
    }
}
