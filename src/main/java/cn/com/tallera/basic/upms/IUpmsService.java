package cn.com.tallera.basic.upms;

import cn.com.tallera.common.dto.ResponseMessageDto;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Two isRootUser overloads exist: one takes only the token, the other also takes a tenant code.
 */
public interface IUpmsService {

  /**
   * 登录并返回登录信息
   * @param loginData
   */
  Map<String, Object> login(LoginData loginData);

  /**
   * 登出
   * @param cclientCode
   */
  Map<String, Object> logout(String cclientCode);

  /**
   * 通过用户ID获取用户信息
   * @param params
   */
  Map<String, Object> getPersonnelById(Map<String, Object> params);

  /**
   * 获取指定员工的登录信息
   * @param params
   */
  Map<String, Object> getAllInfoByPersonnelId(Map<String, Object> params);

  /**
   * 获取用户数据
   * @param map
   */
  Map<String, Object> getUserList(Map<String, Object> map);

  /**
   * 授权
   * @param params
   */
  Map<String, Object> authorize(Map<String, Object> params);

  /**
   * 获取日志
   * @param params
   */
  ResponseMessageDto getLogList(Map<String, Object> params);

  /**
   * 判断当前用户是否是初始用户
   * @param uaToken
   * @param tenantCode
   */
  boolean isRootUser(String uaToken, String tenantCode);

  /**
   * 是否root用户
   * @param uaToken
   */
  boolean isRootUser(String uaToken);

  /**
   * 获取配置参数
   * @param keys
   * @param cclientCode
   */
  JSONArray getSysParamConfigureByKeys(String keys, String cclientCode);

  /**
   * 获取验证码
   */
  byte[] loginValidateCode();

  /**
   * 校验验证码
   * @param validateCode
   */
  boolean checkLoginValidateCode(String validateCode);

  /**
   * Takes the same uaToken as isRootUser but returns a ResponseMessageDto instead of a boolean.
   */
  ResponseMessageDto getRoot(String uaToken);

  /**
   * Lombok generates the getters, setters, equals, hashCode and toString. With chain = true each
   * setter returns this, so the fields can be set in one expression.
   */
  @Data
  @Accessors(chain = true)
  class LoginData {
    /**
     * username
     */
    private String     username;
    /**
     * password
     */
    private String     password;
    /**
     * 记住密码
     */
    private boolean    remember;
    /**
     * 验证码
     */
    private String     validateCode;
    /**
     * 客户区
     */
    private String     cclientCode;
    /**
     * 从哪个系统访问的登录接口标识
     */
    private String     orgConfigKey;
  }

}
