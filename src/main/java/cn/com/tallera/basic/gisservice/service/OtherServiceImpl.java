/*
 * Provides scale-configuration import and export plus lookups of the registration address, cluster
 * membership, gateway host and server version, each by building a request for a fixed path and
 * passing it with any payload to the injected RequestHandler. Results are cast or parsed with
 * fastjson into the model types the interface returns. The bean is created only when
 * spring.cloud.consul.enabled is false.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IOtherService;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;
import cn.com.tallera.common.model.KqScaleFileModel;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.util.ClassUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;

import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * 其他服务服务
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class OtherServiceImpl extends BaseServiceImpl implements IOtherService {
    /**
     * Both scale-config paths are sent as POST requests by the import and export methods.
     */
    public static final String IMPORT_SCALECONFIG = "/scaleconfig/upload";
    public static final String EXPORT_SCALECONFIG = "/scaleconfig/export";

    @Autowired
    RequestHandler requestHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<KqScaleFileModel> importScaleConfig(MultipartFile dataFile) {
        val request = newRequest(IMPORT_SCALECONFIG, HttpMethod.POST.name());
        // The handler gets the uploaded file directly and must return a JSON string whose "scale"
        // field is itself a JSON array string, parsed into KqScaleFileModel entries.
        String result = (String) requestHandler.invoke(request, dataFile);
        val scaleStr = JSON.parseObject(result).getString("scale");
        return JSON.parseArray(scaleStr, KqScaleFileModel.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String exportScaleConfig(KqScaleModel kqScaleModel) {
        val request = newRequest(EXPORT_SCALECONFIG, HttpMethod.POST.name());
        // The target class is loaded by name at runtime, and kqScaleModel is converted to it
        // through a JSON string round trip, so only fields whose names match carry over.
        val clazz = ClassUtil.loadClass("cn.kanq.service.ScaleModel");
        val scaleModel = JSON.parseObject(JSON.toJSONString(kqScaleModel), clazz);
        return (String) requestHandler.invoke(request, scaleModel, request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KqServerInfo getRegAddress(URI... specialUri) {
        return (KqServerInfo) requestHandler.invoke(newRequest("/rest/regaddr"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean exist(String gatewayAddr, URI... specialUri) {
        val request = newRequest("/rest/cluster");
        // Boolean.TRUE.equals turns a null or non-Boolean handler result into false.
        return Boolean.TRUE.equals(requestHandler.invoke(request, gatewayAddr));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGatewayHostInServer(URI... specialUri) {
        return (String) requestHandler.invoke(newRequest("/rest/getGatewayHostInServer"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KqServerVersion getVersion(URI... specialUri) {
        val request = newRequest("/manager/services/getversion");
        // The "getversion" key and a fresh response are passed, and the JSON reply is mapped to
        // KqServerVersion.
        val result = (JSONObject) requestHandler.invoke(request, "getversion", request, newResponse(request));
        return CommonUtil.toObject(result, KqServerVersion.class);
    }

}
