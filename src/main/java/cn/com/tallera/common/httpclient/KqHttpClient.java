package cn.com.tallera.common.httpclient;

import org.springframework.stereotype.Component;

/**
 * 进程内模式下访问其他服务的 HTTP 客户端（UpmsServiceImpl 注入；请求由 hutool HttpUtil 发出）
 */
@Component
public class KqHttpClient {
}
