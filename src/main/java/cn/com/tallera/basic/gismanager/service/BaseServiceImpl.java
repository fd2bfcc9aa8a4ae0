package cn.com.tallera.basic.gismanager.service;

/**
 * 基础 服务 实现类
 *
 */
public abstract class BaseServiceImpl extends cn.com.tallera.basic.gisservice.service.BaseServiceImpl {

}
