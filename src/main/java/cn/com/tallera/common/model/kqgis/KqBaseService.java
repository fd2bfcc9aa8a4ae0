/*
 * Common type for service-listing entries, both services and folders, requiring only a name and
 * serializability.
 */
package cn.com.tallera.common.model.kqgis;

import java.io.Serializable;

/**
 * 服务列表中的一项(服务或文件夹)
 */
public interface KqBaseService extends Serializable {

    String getName();
}
