/*
 * One level of a scale file: the level number, scale and resolution.
 */
package cn.com.tallera.common.model;

import lombok.Data;

/**
 * 比例尺配置文件中的一级
 */
@Data
public class KqScaleFileModel {
    private Integer level;
    private Double scale;
    private Double resolution;
}
