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
     * @param kqScale KqScaleModel对象
     * @return
     */
    String exportScaleConfig(KqScaleModel kqScale);

    /**
     * 获取注册表信息
     * @param kqIPURI
     * @return
     */
    KqServerInfo getRegAddress(URI... kqIPURI);

    /**
     * 判断是否含有文件
     * @param fileName
     * @return
     */
    Boolean exist(String fileName,URI... kqIPURI );

    /**
     * 获取网关地址
     * @param kqIPURI
     * @return
     */
    String getGatewayHostInServer(URI... kqIPURI);

    /**
     * 获取版本信息
     * @param kqIPURI
     * @return
     */
    KqServerVersion getVersion(URI... kqIPURI);


}
