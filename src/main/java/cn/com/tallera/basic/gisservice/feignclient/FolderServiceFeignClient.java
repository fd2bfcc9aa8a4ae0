/*
 * Forwards folder listing, creation, deletion and update to an injected Feign interface, and the
 * bean exists only when spring.cloud.consul.enabled is "true". Every call runs the optional URIs
 * through the inherited getUri and the response through getData.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IFolderService;
import cn.com.tallera.basic.gisservice.feign.FolderServiceFeign;
import cn.com.tallera.common.model.kqgis.KqFolder;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class FolderServiceFeignClient extends BaseFeignClient implements IFolderService {
    @Autowired
    FolderServiceFeign folderServiceFeign;

    @Override
    public List<KqFolder> get(URI... specialUri) {
        return getData(folderServiceFeign.get(getUri(specialUri)));
    }

    @Override
    public boolean add(String name, String aliasName, String description, URI... specialUri) {
        // The value from getData is discarded and true is returned; because add, delete and update
        // never return false, a failure can reach the caller only as an exception.
        getData(folderServiceFeign.add(name, aliasName, description, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean delete(String name, URI... specialUri) {
        getData(folderServiceFeign.delete(name, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean update(String name, String aliasName, String description, URI... specialUri) {
        getData(folderServiceFeign.update(name, aliasName, description, getUri(specialUri)));
        return true;
    }
}
