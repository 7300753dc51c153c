/*
 * Nested settings for ApiClass.RESTful: the data source, table, key column (default id), a query
 * SQL id, and the row classes used for data and queries.
 */
package com.yy.web.request.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RESTful 表接口的设置；queryDataStruct 为 Object.class 时取 dataStruct
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiRESTful {
    String dbSource() default "";

    String table() default "";

    String key() default "id";

    String querySqlId() default "";

    Class<?> dataStruct() default Object.class;

    Class<?> queryDataStruct() default Object.class;
}
