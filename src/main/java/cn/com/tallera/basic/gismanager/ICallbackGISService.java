package cn.com.tallera.basic.gismanager;

import java.util.List;

/**
 * Callbacks keyed by service or folder name, most of them also by the node URL. updateFolder is
 * the only one that takes no nodeUrl.
 */
public interface ICallbackGISService {
    /**
     * @param cid         只有服务表创建时才传
     */
    public boolean save(String serviceName, String owner, Integer cid, String nodeUrl);

    public boolean updateProps(String serviceName, String nodeUrl);

    public boolean remove(String serviceName, String nodeUrl);

    public boolean addFolder(String folderName, String aliasName, String description, String nodeUrl);

    public boolean updateFolder(String folderName, String aliasName, String description);

    public boolean removeFolder(String folderName, String nodeUrl);

    /**
     * @param serviceType    服务类型
     * @param loginName      用户登录名
     * @param uaToken        用户令牌 ua_token
     * @param serviceTags    服务标签
     * @param isRegisterNode 是否注册节点 boolean
     */
    public String savePermission(String serviceName, String serviceType, String loginName, String uaToken, List<String> serviceTags, boolean isRegisterNode);

}
