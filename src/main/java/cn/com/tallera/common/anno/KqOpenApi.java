package cn.com.tallera.common.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 开放接口标注：为开放 API 目录标记接口的名称与描述
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface KqOpenApi {

    /** 接口名称 */
    String name();

    /** 接口描述 */
    String description();
}
