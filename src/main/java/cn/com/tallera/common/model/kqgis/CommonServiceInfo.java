package cn.com.tallera.common.model.kqgis;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 公共服务(几何、地理处理等)信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CommonServiceInfo extends BaseServiceInfo {
}
