/*
 * Sends real queries to Prometheus and checks the numbers it computes. It first asks for a config
 * reload, then runs one instant query and one range query with fixed arithmetic. Next it sends a
 * malformed expression, which must fail, and last it fetches the node exporter start page.
 */
package cn.com.tallera.basic.prometheus;

import static cn.com.tallera.basic.Mode.M;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.common.exception.KqHystrixBadRequestException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * J16 真实的 Prometheus 与 node exporter（微服务模式）：重新加载配置，瞬时与范围查询算出表达式的值，node exporter 首页
 */
class PrometheusTest {

    @Test
    void prometheusComputesQueriesAndNodeExporterAnswers() {
        PrometheusFeignService prometheus = M.bean(PrometheusFeignService.class);
        assertThat(prometheus.reload()).as("Prometheus answers the reload with an empty body").isNullOrEmpty();

        // Prometheus takes and returns timestamps in seconds. Passing this same value to the query
        // lets the returned timestamp be compared exactly.
        long now = System.currentTimeMillis() / 1000;
        JSONObject instant = JSON.parseObject(prometheus.query("vector(1) + 2", now));
        assertThat(instant.getString("status")).isEqualTo("success");
        // data.result[0].value holds [timestamp, value as a string]. vector(1) + 2 evaluates to
        // "3".
        JSONArray value = instant.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("value");
        assertThat(value.getLongValue(0)).isEqualTo(now);
        assertThat(value.getString(1)).isEqualTo("3");

        JSONObject range = JSON.parseObject(prometheus.queryRange("vector(2) * 3", now - 60, now, "15s"));
        JSONArray values = range.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("values");
        // From now-60 to now with a 15s step gives points at -60, -45, -30, -15 and 0, so five
        // samples, each 2 * 3 = "6".
        assertThat(values).hasSize(5).allSatisfy(v -> assertThat(((JSONArray) v).getString(1)).isEqualTo("6"));
        // The first sample sits exactly at the range start.
        assertThat(values.getJSONArray(0).getLongValue(0)).isEqualTo(now - 60);

        // Prometheus 拒绝错误的表达式：远程错误直达调用方（其响应体不是平台格式，消息为 HTTP 原因短语）
        assertThatThrownBy(() -> prometheus.query("sum(", now)).isInstanceOf(KqHystrixBadRequestException.class)
                .hasMessage("Bad Request");

        assertThat(M.bean(NodeExporterFeignService.class).index()).contains("Node Exporter", "/metrics");
    }
}
