// Stand-in for the GIS server's (KQGIS) scale model class cn.kanq.service.ScaleModel,
// which OtherServiceImpl loads by name in in-process mode.
package cn.kanq.service;

import java.util.List;

import lombok.Data;

@Data
public class ScaleModel {
    private String name;
    private Double dpi;
    private List<Double> scales;
}
