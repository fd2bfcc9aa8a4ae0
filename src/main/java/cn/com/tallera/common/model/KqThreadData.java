package cn.com.tallera.common.model;

import lombok.Data;

import org.springframework.http.HttpHeaders;

/**
 * 请求线程数据
 */
@Data
public class KqThreadData {

    /** 当前登录用户ID */
    private String userId;

    /** 来源IP */
    private String cip;

    /** 请求头 */
    private HttpHeaders httpHeaders;
}
