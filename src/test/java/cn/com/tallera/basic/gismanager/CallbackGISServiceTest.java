/*
 * Runs once per mode against the callback service and the gis-manager stub, whose records outlive
 * each run. Names get the mode as a suffix so the two runs never touch each other's services or
 * folders. A service saved on two nodes survives removal from the first and is gone only after
 * removal from the last. After that, prop updates and permission saves fail with gis-manager's
 * message. Folders follow the same create, update, remove, then fail sequence.
 */
package cn.com.tallera.basic.gismanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.exception.KqHystrixBadRequestException;

import java.util.List;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J12 回调 gis-manager：保存、改属性、移除服务，增改删目录，保存权限；gis-manager 只接受它已记下的服务与目录
 */
class CallbackGISServiceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void servicesFoldersAndPermissionsAreCalledBack(Mode mode) {
        ICallbackGISService callback = mode.bean(ICallbackGISService.class);
        // For example, mode M gives "j12aM", "j12bM" and "j12fM".
        String a = "j12a" + mode, b = "j12b" + mode, folder = "j12f" + mode;
        String node1 = "http://10.0.12.1:8080/kqgis", node2 = "http://10.0.12.2:8080/kqgis";

        assertThat(callback.save(a, "zhangsan", 1, node1)).isTrue();
        assertThat(callback.save(a, "zhangsan", 1, node2)).isTrue();
        assertThat(callback.save(b, "lisi", 2, node1)).isTrue();
        assertThat(callback.updateProps(a, node2)).isTrue();
        // A successful permission save answers "service:user", here b plus ":zhangsan".
        assertThat(callback.savePermission(b, "MapService", "zhangsan", null, List.of("t1", "t2"), true))
                .isEqualTo(b + ":zhangsan");
        // Service a still has node2 at this point, so the removal succeeds and the service stays.
        assertThat(callback.remove(a, node1)).isTrue();
        assertThat(callback.remove(a, node2)).isTrue();
        // 从最后一个节点移除后服务已不在 gis-manager
        fails(mode, () -> callback.updateProps(a, node2), "服务不存在: " + a + " @ " + node2);
        fails(mode, () -> callback.savePermission(a, "MapService", "lisi", null, null, false), "服务不存在或用户为空: " + a);

        assertThat(callback.addFolder(folder, "目录", "first", node1)).isTrue();
        assertThat(callback.updateFolder(folder, "目录2", "changed")).isTrue();
        assertThat(callback.removeFolder(folder, node1)).isTrue();
        fails(mode, () -> callback.updateFolder(folder, "目录3", null), "目录不存在: " + folder);
    }

    /** gis-manager 的错误：微服务模式为带其 HTTP 状态的远程错误，进程内为 KqException，都带其消息 */
    static void fails(Mode mode, ThrowingCallable call, String message) {
        assertThatThrownBy(call).isInstanceOf(mode == Mode.M ? KqHystrixBadRequestException.class : KqException.class)
                .hasMessage(message);
    }
}
