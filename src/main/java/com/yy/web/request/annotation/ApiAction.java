/*
 * Runtime annotation that marks a method as an action a request may call, optionally limited to
 * the listed request methods.
 */
package com.yy.web.request.annotation;

import com.yy.web.request.annotation.enums.Method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 可由请求调用的动作；methods 为空时允许任何请求方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiAction {
    Method[] methods() default {};
}
