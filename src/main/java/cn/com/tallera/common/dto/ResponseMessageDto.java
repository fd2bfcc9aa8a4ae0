/*
 * Lombok data holder for the status, title and data envelope returned by the user and auth
 * service.
 */
package cn.com.tallera.common.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * uims 用户/认证服务的返回消息：{"status":..,"title":..,"data":..}
 */
@Data
@NoArgsConstructor
public class ResponseMessageDto {
    private Integer status;
    private String title;
    private Object data;

    /**
     * This constructor takes data as a String, while the field itself holds any Object.
     */
    public ResponseMessageDto(Integer status, String title, String data) {
        this.status = status;
        this.title = title;
        this.data = data;
    }
}
