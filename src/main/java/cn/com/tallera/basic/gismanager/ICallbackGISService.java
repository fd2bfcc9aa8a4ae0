package cn.com.tallera.basic.gismanager;

import java.util.List;

public interface ICallbackGISService {
    /**
     * @param fileType    只有服务表创建时才传
     */
    public boolean save(String serviceName, String desc, Integer fileType, String cata);

    public boolean updateProps(String serviceName, String propsJsonStr);

    public boolean remove(String serviceName, String filePath);

    public boolean addFolder(String folderId, String folderName, String filePath, String parentId);

    public boolean updateFolder(String folderId, String folderName, String rootIdPath);

    public boolean removeFolder(String folderId, String rootIdPath);

    /**
     * @param id          服务表的Id、文件夹Id或用户Id
     * @param type        0服务表 1文件夹 2用户
     * @param configId    固定值GIS
     * @param permissions 权限列表 ["kqgis_serviceadmin-setpermission_11","kqgis_serviceadmin-setpermission_12"]
     * @param inherit     是否是继承自文件夹 boolean
     */
    public String savePermission(String serviceName, String id, String type, String configId, List<String> permissions, boolean inherit);

}
