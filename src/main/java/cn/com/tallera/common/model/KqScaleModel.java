package cn.com.tallera.common.model;

import java.util.List;

import lombok.Data;

/**
 * 比例尺配置导出参数（字段与 GIS 服务器的 cn.kanq.service.ScaleModel 一致）
 */
@Data
public class KqScaleModel {
    private String name;
    private Double dpi;
    private List<Double> scales;
}
