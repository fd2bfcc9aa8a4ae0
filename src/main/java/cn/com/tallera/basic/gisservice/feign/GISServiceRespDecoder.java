/*
 * Decodes Feign responses from the GIS server. Calls whose request path ends in the service-list
 * endpoint, or in one of four service-detail endpoints, are parsed by hand with fastjson. Every
 * other response goes unchanged to the wrapped Spring decoder. Both custom branches first read the
 * whole body into a response entity, then replace its untyped result with a typed model.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolderService;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.collection.ListUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import feign.Response;
import feign.Util;
import feign.codec.Decoder;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.cloud.openfeign.support.SpringDecoder;

// 服务列表与服务详情接口自定义反序列化，其余交给 SpringDecoder
class GISServiceRespDecoder implements Decoder {

    /**
     * Wrapped decoder used for every path not matched in decode.
     */
    private final SpringDecoder delegate;

    public GISServiceRespDecoder(SpringDecoder decoder) {
        delegate = decoder;
    }

    @Override
    public Object decode(Response response, Type type) throws IOException {
        // Only the path of the request template is checked, so the same suffix under any context
        // path selects the same branch.
        String path = response.request().requestTemplate().path().trim();

        // A response without a body yields null for every path, before the delegate is consulted.
        if (response.body() == null) {
            return null;
        }
        Reader reader = response.body().asReader(StandardCharsets.UTF_8);

        if (path.endsWith("/manager/services/list")) {
            return handleServices(reader);
        } else if (path.endsWith("/manager/services/queryserviceinfo") || path.endsWith("/manager/services/dynamiccreateservice")
                || path.endsWith("/manager/services/createservice") || path.endsWith("/manager/services/serviceinfo")) {
            return handleServiceDetail(reader);
        }

        return delegate.decode(response, type);
    }

    /**
     * 按 isfolder 将 services 解析为文件夹或服务，并解析 commonservices
     */
    private KqGisServiceRespEntity<GISServiceDTO> handleServices(Reader reader) throws IOException {
        KqGisServiceRespEntity resp = JSON.parseObject(Util.toString(reader), KqGisServiceRespEntity.class);
        // On a non-success code the entity is returned with its result still the raw parsed JSON,
        // not a GISServiceDTO.
        if (!"success".equals(resp.getResultCode())) {
            return resp;
        }
        JSONObject result = (JSONObject) resp.getResult();

        List<KqBaseService> baseServices = ListUtil.list(false);

        for (Object obj : result.getJSONArray("services")) {
            JSONObject s = (JSONObject) obj;
            // A missing or null isfolder flag counts as false, so the entry is read as a service.
            boolean isFolder = Boolean.TRUE.equals(s.getBoolean("isfolder"));
            Class<?> clazz = isFolder ? KqFolderService.class : BaseServiceInfo.class;
            baseServices.add((KqBaseService) s.toJavaObject(clazz));
        }

        return resp.setResult(new GISServiceDTO(baseServices,
                CommonUtil.toList(result.getJSONArray("commonservices"), CommonServiceInfo.class)));
    }

    private KqGisServiceRespEntity<BaseServiceInfo> handleServiceDetail(Reader reader) throws IOException {
        KqGisServiceRespEntity resp = JSON.parseObject(Util.toString(reader), KqGisServiceRespEntity.class);
        // No result-code check here: the result is cast to a JSON object and parsed whatever the
        // code.
        return resp.setResult(BaseServiceInfo.parse((JSONObject) resp.getResult()));
    }

}
