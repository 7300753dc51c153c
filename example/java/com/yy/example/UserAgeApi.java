/*
 * Serves the user table of data source yy through the named query userByMinAge. All behaviour is
 * inherited from RESTfulApiResponsor, and the (request, response) constructor is the one
 * DispatcherServlet invokes by reflection.
 */
package com.yy.example;

import com.yy.web.request.annotation.ApiClass;
import com.yy.web.request.annotation.ApiRESTful;
import com.yy.web.response.RESTfulApiResponsor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The user table through the named SQL "userByMinAge": GET /userByAge/all?age=30
 */
@ApiClass(path = "/userByAge", RESTful = @ApiRESTful(dbSource = "yy", table = "user", key = "id", querySqlId = "userByMinAge", dataStruct = User.class))
public class UserAgeApi extends RESTfulApiResponsor<User, User> {
    public UserAgeApi(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }
}
