/*
 * Runtime type annotation that gives an API class its path and its table settings, which default
 * to an all-default ApiRESTful.
 */
package com.yy.web.request.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API 类：path 为它在分发器下的路径，RESTful 为它所服务的表
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiClass {
    String path();

    ApiRESTful RESTful() default @ApiRESTful;
}
