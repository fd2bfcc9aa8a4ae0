package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.KqScaleFileModel;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;

import java.net.URI;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description 其他服务接口
 */
public interface IOtherService {

    /**
     * 导入图层缩放级别配置
     * @param file 配置文件
     * @return
     */
    List<KqScaleFileModel> importScaleConfig(MultipartFile file);

    /**
     * 导出图层缩放级别配置
     * @param kqScaleModel KqScaleModel对象
     * @return
     */
    String exportScaleConfig(KqScaleModel kqScaleModel);

    /**
     * 获取注册表信息
     * @param specialUri
     * @return
     */
    KqServerInfo getRegAddress(URI... specialUri);

    /**
     * 判断集群中是否存在该网关地址
     * @param gatewayAddr
     * @return
     */
    Boolean exist(String gatewayAddr,URI... specialUri );

    /**
     * 获取网关地址
     * @param specialUri
     * @return
     */
    String getGatewayHostInServer(URI... specialUri);

    /**
     * 获取版本信息
     * @param specialUri
     * @return
     */
    KqServerVersion getVersion(URI... specialUri);


}
