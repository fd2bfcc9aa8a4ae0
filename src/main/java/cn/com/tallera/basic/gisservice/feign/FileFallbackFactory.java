/*
 * Supplies fallback replies for FileFeign. create turns the failure cause into a KqException and
 * returns an implementation that answers each call, except download, with an ERROR response
 * carrying that message, without contacting the remote service.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.Response;
import feign.hystrix.FallbackFactory;

import java.net.URI;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@ConditionalOnClass(
    {Feign.class, Hystrix.class}
)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class FileFallbackFactory implements FallbackFactory<FileFeign> {
    @Override
    public FileFeign create(Throwable throwable) {
        // A KqException cause is reused; any other is wrapped with the BAD_REQUEST code and its
        // own message. Only the message is used below.
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }
        return new FileFeign() {
            @Override
            public KqGisServiceRespEntity<NetDirectoryDTO> getdirs(String filePath, String includeSuffix, Boolean fileOnly, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            // The Boolean replies of exist and mkdirs carry false rather than null, so a caller
            // that unboxes the data gets false instead of a NullPointerException; getdirs and
            // upload carry null data.
            @Override
            public KqGisServiceRespEntity<Boolean> exist(String filePath, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), false);
            }

            @Override
            public KqGisServiceRespEntity<Boolean> mkdirs(String filePath, String folderName, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), false);
            }

            @Override
            public KqGisServiceRespEntity<Map<String, Object>> upload(String filePath, MultipartFile file, String origSize, String chunkSize, String fileName, String chunks, String chunk, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            // download has no response entity to wrap, so its fallback returns null and callers
            // must check for null before reading a body.
            @Override
            public Response download(String filePath, URI specialUri) {
                return null;
            }
        };
    }
}
