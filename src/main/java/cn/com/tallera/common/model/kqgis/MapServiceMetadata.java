/*
 * Serializable map service metadata: the name, description, spatial reference, layer names and
 * bounding extent.
 */
package cn.com.tallera.common.model.kqgis;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 地图服务元数据
 */
@Data
public class MapServiceMetadata implements Serializable {

    private String name;
    private String description;
    private String srs;
    /** 图层名 */
    private List<String> layers;
    /** [xmin, ymin, xmax, ymax] */
    private List<Double> extent;
}
