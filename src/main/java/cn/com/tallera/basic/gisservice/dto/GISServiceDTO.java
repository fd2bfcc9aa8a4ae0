/*
 * Carrier that returns two lists together: base service records and sub-service records. The
 * fields are filled through the constructor or the chainable setters and read back through the
 * getters.
 */
package cn.com.tallera.basic.gisservice.dto;

import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;

import java.io.Serializable;
import java.util.List;

/**
 * GIS服务返回
 */
public class GISServiceDTO implements Serializable {

    /**基础服务信息*/
    private List<KqBaseService> services;
    /** 子服务 */
    private List<CommonServiceInfo> commonServices;

    public GISServiceDTO() {
    }

    /**
     * Both lists are stored as the references passed in, and null is accepted for either one.
     */
    public GISServiceDTO(List<KqBaseService> services, List<CommonServiceInfo> commonServices) {
        this.services = services;
        this.commonServices = commonServices;
    }

    /**
     * Returns this so calls can be chained, for example new
     * GISServiceDTO().setServices(a).setCommonServices(b).
     */
    public GISServiceDTO setServices(final List<KqBaseService> services) {
        this.services = services;
        return this;
    }

    public GISServiceDTO setCommonServices(final List<CommonServiceInfo> commonServices) {
        this.commonServices = commonServices;
        return this;
    }

    public List<KqBaseService> getServices() {
        return services;
    }

    public List<CommonServiceInfo> getCommonServices() {
        return commonServices;
    }
}
