/*
 * Under each Mode, exports a scale configuration, imports the exported file again, and checks the
 * levels and resolutions. It then checks the server's registration address, gateway host,
 * reachability check and version, and finally confirms that an invalid scale is refused.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.assertj.core.api.Assertions.within;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqScaleFileModel;
import cn.com.tallera.common.model.KqScaleModel;
import cn.hutool.core.io.FileUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.mock.web.MockMultipartFile;

/**
 * J11 服务器信息与比例尺文件：导出的比例尺配置再导入读回同样的级别；注册地址、集群检查、网关地址、版本为服务器所答
 */
class OtherServiceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void scaleConfigRoundTripsAndServerInfoIsAnswered(Mode mode) {
        IOtherService other = mode.bean(IOtherService.class);
        KqScaleModel model = new KqScaleModel();
        model.setName("j11" + mode);
        model.setDpi(96.0);
        model.setScales(List.of(2000.0, 1000.0));

        String exported = other.exportScaleConfig(model); // 替身在本机：按答复的路径读导出的文件
        assertThat(exported).endsWith("j11" + mode + ".json");
        List<KqScaleFileModel> levels = other.importScaleConfig(
                new MockMultipartFile("dataFile", "scales.json", null, FileUtil.readBytes(exported)));
        // Levels are numbered from 0 in the order of the scales list.
        assertThat(levels).extracting(KqScaleFileModel::getLevel, KqScaleFileModel::getScale)
                .containsExactly(tuple(0, 2000.0), tuple(1, 1000.0));
        // Resolution is the scale times 0.0254 divided by dpi: 2000*0.0254/96 is about 0.5292.
        assertThat(levels.get(0).getResolution()).isCloseTo(2000 * 0.0254 / 96, within(1e-9));

        String port = mode == Mode.M ? Mode.stubs().get("gis-service").replaceAll(".*:(\\d+).*", "$1")
                : mode.context().getEnvironment().getProperty("local.server.port");
        assertThat(other.getRegAddress().getUrl()).isEqualTo("http://127.0.0.1:" + port + "/kqgis");
        String gateway = other.getGatewayHostInServer();
        assertThat(gateway).isEqualTo("127.0.0.1:8000");
        assertThat(other.exist("http://" + gateway + "/")).isTrue();
        assertThat(other.exist("10.0.0.1:8000")).isFalse();
        assertThat(other.getVersion().getVersion()).isEqualTo("1.0.0");

        model.setScales(List.of(2000.0, -1.0));
        // The message counts levels from 1: -1.0 sits at index 1 and is reported as level 2.
        assertThatThrownBy(() -> other.exportScaleConfig(model)).isInstanceOf(KqException.class)
                .hasMessageContaining("第2级比例尺无效");
    }
}
