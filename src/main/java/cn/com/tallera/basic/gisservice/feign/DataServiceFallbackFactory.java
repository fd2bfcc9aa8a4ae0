/*
 * Supplies the fallback replies for DataServiceFeign. When a call fails, create receives the cause
 * and returns an implementation whose methods each answer with an ERROR response carrying the
 * cause's message and null data, without contacting the remote service.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;

import com.alibaba.fastjson.JSONObject;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.net.URI;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so the fallbackFactory attribute on DataServiceFeign can resolve it
 * by class; it carries the same conditions as that client.
 */
@Component
@ConditionalOnClass(
        {Feign.class, Hystrix.class}
)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class DataServiceFallbackFactory implements FallbackFactory<DataServiceFeign> {

    @Override
    public DataServiceFeign create(Throwable throwable) {

        // The cause is normalised to a KqException: an existing one is reused as is, and anything
        // else is wrapped with the BAD_REQUEST code and its message, which may be null. Only the
        // message is read afterwards, so the code does not reach the caller; each reply uses
        // KqGisServiceRespCode.ERROR instead.
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }

        // The anonymous implementation captures e, so each create call yields one fallback object
        // bound to that failure. It overrides every method of DataServiceFeign, including both
        // getDatasource overloads, and any method added to the client needs a matching override
        // here.
        return new DataServiceFeign() {
            @Override
            public KqGisServiceRespEntity<JSONObject> getDatasource(String serviceName, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getDatasource(String serviceName, String datasourceName) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> addDatasource(String serviceName, String datasource, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> updateDatasource(String serviceName, KqDataServiceModifyDataSourceVO metainfo, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> deleteDatasource(String serviceName, KqDataServiceDelDataSourceVO delDataSourceVO, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getDataset(String serviceName, String datasourceName, String parentdatasetname, Boolean onlyPublish, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> deleteDataset(String serviceName, KqDataServiceDelDataSetVO kqDataServiceDelDataSetVO, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }
        };
    }
}
