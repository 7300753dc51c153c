/*
 * Routes each request to the first configured API class whose path matches and chooses one of its
 * @ApiAction methods. It checks the HTTP method against that annotation, creates a new instance
 * with the request and response, and writes the method's return value as JSON. init must have
 * filled apiClasses, and their order decides which class wins when paths overlap. Unknown paths
 * and actions give 404, a disallowed HTTP method gives 405, and an exception in the action gives
 * 500.
 */
package com.yy.web.request;

import com.alibaba.fastjson.JSON;
import com.yy.log.Logger;
import com.yy.remotedata.server.RemoteDataSocketServer;
import com.yy.service.redis.RedisManage;
import com.yy.util.StringUtil;
import com.yy.web.config.WebConfig;
import com.yy.web.request.annotation.ApiAction;
import com.yy.web.request.annotation.ApiClass;
import com.yy.web.request.annotation.enums.Method;
import com.yy.web.response.Responsor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 分发器：把请求交给 @ApiClass.path 与 URI 相符的 API 类（列于 web 配置 api-classes）。
 * 动作取自 path 后的路径段，它不是 @ApiAction 方法时按请求方法：GET 有 id 为 item、无 id 为 list，
 * POST 为 create，PUT 为 modify，DELETE 为 delete。返回值写为 JSON
 */
public class DispatcherServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    private final List<Class<?>> apiClasses = new ArrayList<>();

    @Override
    public void init() throws ServletException {
        // Both services are initialised before any API class is loaded, once per servlet instance.
        new RedisManage().init();
        RemoteDataSocketServer.init(true);
        // An unset api-classes value becomes empty, leaving no classes, so every request gets 404.
        // Blank entries are skipped, and an unknown class name stops initialisation.
        for(String name : StringUtil.unNull(WebConfig.getConfig("api-classes")).split(",")) {
            if(!name.trim().isEmpty()) {
                try {
                    this.apiClasses.add(Class.forName(name.trim()));
                } catch (ClassNotFoundException e) {
                    throw new ServletException("API 类不存在：" + name, e);
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String uri = StringUtil.unNull(request.getPathInfo());
        for(Class<?> clazz : this.apiClasses) {
            String path = clazz.getAnnotation(ApiClass.class).path();
            // Each listed class is expected to carry @ApiClass. The check for a trailing slash
            // keeps /user from matching /userByAge/all.
            if(uri.equals(path) || uri.startsWith(path + "/")) {
                // Example: path /user with URI /user/15/x gives segment 15, and URI /user gives an
                // empty segment.
                this.dispatch(clazz, uri.substring(path.length()).replaceFirst("^/", "").split("/")[0], request, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private void dispatch(Class<?> clazz, String segment, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String httpMethod = request.getMethod();
        // A segment that names an @ApiAction method wins; otherwise the HTTP method decides, and
        // for GET a non-empty segment such as 15 means item.
        java.lang.reflect.Method action = this.getAction(clazz, segment);
        if(action==null) {
            if(httpMethod.equals("GET")) {
                action = this.getAction(clazz, segment.isEmpty() ? "list" : "item");
            } else if(httpMethod.equals("POST")) {
                action = this.getAction(clazz, "create");
            } else if(httpMethod.equals("PUT")) {
                action = this.getAction(clazz, "modify");
            } else if(httpMethod.equals("DELETE")) {
                action = this.getAction(clazz, "delete");
            }
        }
        if(action==null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Method[] methods = action.getAnnotation(ApiAction.class).methods();
        // An empty methods list allows every HTTP method; otherwise the request method must equal
        // one of the listed names.
        boolean allowed = methods.length==0;
        for(Method method : methods) {
            allowed = allowed || method.name().equals(httpMethod);
        }
        if(!allowed) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        // Set before construction, so the responsor can read it from its constructor onward.
        request.setAttribute(Responsor.CURRENT_ACTION, action.getName());
        try {
            // Requires a public constructor taking (HttpServletRequest, HttpServletResponse); a
            // fresh instance serves each request.
            Object responsor = clazz.getConstructor(HttpServletRequest.class, HttpServletResponse.class).newInstance(request, response);
            Object result = action.invoke(responsor);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toJSONString(result));
        } catch (InvocationTargetException e) {
            Logger.printStackTrace(e.getCause());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (ReflectiveOperationException e) {
            Logger.printStackTrace(e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 名为 name 的 public 无参 @ApiAction 方法，没有时为 null
     */
    private java.lang.reflect.Method getAction(Class<?> clazz, String name) {
        try {
            // getMethod finds only public no-argument methods, including inherited ones.
            // Unannotated methods are never reachable by name from a URL.
            java.lang.reflect.Method method = clazz.getMethod(name);
            return method.isAnnotationPresent(ApiAction.class) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
