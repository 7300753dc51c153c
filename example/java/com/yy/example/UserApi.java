/*
 * Exposes the user table of data source yy, keyed by id, at /user. DispatcherServlet only routes a
 * URI here when it equals /user or continues with a slash, so /userByAge stays separate.
 */
package com.yy.example;

import com.yy.web.request.annotation.ApiClass;
import com.yy.web.request.annotation.ApiRESTful;
import com.yy.web.response.RESTfulApiResponsor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The user table: GET /user, /user/15, POST /user, PUT /user/15, DELETE /user/15, ...
 */
@ApiClass(path = "/user", RESTful = @ApiRESTful(dbSource = "yy", table = "user", key = "id", dataStruct = User.class))
public class UserApi extends RESTfulApiResponsor<User, User> {
    public UserApi(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }
}
