/*
 * The request methods that an ApiAction can be limited to.
 */
package com.yy.web.request.annotation.enums;

public enum Method {
    GET, POST, PUT, DELETE
}
