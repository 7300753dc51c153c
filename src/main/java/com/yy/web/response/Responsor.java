/*
 * Base class for API classes: it wraps the servlet request to expose its path, the action the
 * dispatcher stored, and the query, form or PUT parameters as MapValue, and it runs SELECTs for
 * subclasses. dbSelect looks up SQL text in DBConfig by id, turns each {name} placeholder into a
 * JDBC ? bound from params, and passes it to select. select reads every row through putResult into
 * a MapValue and converts it with parse. getDBSource builds its Database from getFactoryKey, so a
 * subclass that overrides getFactoryKey changes where select connects.
 */
package com.yy.web.response;

import com.alibaba.fastjson.JSONObject;
import com.yy.database.Database;
import com.yy.log.Logger;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;
import com.yy.util.XSSUtil;
import com.yy.web.webapi.dbconfig.DBConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * API 类的基类
 */
public class Responsor {
    /**
     * 分发器把当前动作名放在这个请求属性里
     */
    public final static String CURRENT_ACTION = "currentAction";

    /**
     * 数据源在 DBConfig 中的前缀
     */
    public final static String FACTORY_KEY = "db";

    private HttpServletRequest request;

    public Responsor(HttpServletRequest request,HttpServletResponse response) {
        this.request = request;
    }

    /**
     * 分发器之下的 URI，例如 /user/15
     */
    public String getRequestApiUri() {
        return StringUtil.unNull(this.request.getPathInfo());
    }

    public String getCurrentAction() {
        return (String) this.request.getAttribute(CURRENT_ACTION);
    }

    public QueryParamsStruct getQueryParams() {
        // Parses the raw query string rather than the container's parameter map, so POST form
        // fields never mix into the query filters.
        return QueryParamsStruct.instance(this.parseForm(this.request.getQueryString()));
    }

    public MapValue getPostParams() {
        MapValue params = new MapValue();
        // The container's map can merge query-string and form-body values; only the first value of
        // each name is kept.
        for(Map.Entry<String, String[]> entry : this.request.getParameterMap().entrySet()) {
            params.put(entry.getKey(), entry.getValue()[0]);
        }
        return params;
    }

    /**
     * PUT 的表单内容不由容器解析，这里自行读取
     */
    public MapValue getPutParams() {
        // try-with-resources reads the body to its end and closes it. A read failure is logged and
        // gives null, not an empty map, so callers must check for null.
        try (InputStream in = this.request.getInputStream()) {
            return this.parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Decodes a form-encoded string as UTF-8. Example: "a=1&b&a=2" gives a="1" and b=""; a
     * repeated name keeps its first value, the same rule getPostParams follows. Empty text gives
     * an empty map.
     */
    private MapValue parseForm(String text) {
        MapValue params = new MapValue();
        if(StringUtil.isEmpty(text)) {
            return params;
        }
        try {
            for(String pair : text.split("&")) {
                int index = pair.indexOf('=');
                // Only the first '=' splits a pair, so "q=a=b" gives q="a=b". A malformed escape
                // such as "%zz" throws IllegalArgumentException, which this method does not catch.
                String name = URLDecoder.decode(index==-1 ? pair : pair.substring(0, index), "UTF-8");
                if(!params.containsKey(name)) {
                    params.put(name, index==-1 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Logger.printStackTrace(e);
        }
        return params;
    }

    public String cleanSqlXSS(String text) {
        return XSSUtil.cleanSqlXSS(text);
    }

    /**
     * Each call builds a new Database keyed by getFactoryKey().
     */
    public Database getDBSource() {
        return new Database(this.getFactoryKey());
    }

    public String getFactoryKey() {
        return FACTORY_KEY;
    }

    /**
     * 结果集中余下的每一行
     */
    public List<MapValue> putResult(ResultSet result) throws SQLException {
        List<MapValue> list = new ArrayList<>();
        // The keys are column labels, so SQL aliases become the map keys that parse later matches
        // to property names.
        ResultSetMetaData meta = result.getMetaData();
        while(result.next()) {
            MapValue row = new MapValue();
            for(int i=1;i<=meta.getColumnCount();i++) {
                row.put(meta.getColumnLabel(i), result.getObject(i));
            }
            list.add(row);
        }
        return list;
    }

    public <T> T parse(MapValue data, Class<T> clazz) {
        // fastjson maps the map's keys onto the class's properties, so column labels must match
        // the property names for values to arrive.
        return new JSONObject(data).toJavaObject(clazz);
    }

    /**
     * 执行 DBConfig 中以 sqlId 保存的 SQL，其中的 {name} 以参数绑定 params 的值。
     * stmt 为 null 时使用新的连接
     */
    public <T> List<T> dbSelect(String dbSource, String sqlId, MapValue params, Statement stmt, Class<T> clazz) {
        String sql = DBConfig.getValue(sqlId);
        List<Object> args = new ArrayList<>();
        StringBuffer executeSql = new StringBuffer();
        // Example: "select * from t where a={a} and b={b}" becomes "... a=? and b=?" with args
        // [params.get("a"), params.get("b")] in order of appearance. A name used twice is bound
        // once for each use; a missing name, or null params, binds null.
        Matcher matcher = Pattern.compile("\\{(\\w+)\\}").matcher(StringUtil.unNull(sql));
        while(matcher.find()) {
            args.add(params==null ? null : params.get(matcher.group(1)));
            matcher.appendReplacement(executeSql, "?");
        }
        // appendTail copies the text after the last placeholder; without it the SQL would be cut
        // off there.
        matcher.appendTail(executeSql);
        try {
            return this.select(dbSource, executeSql.toString(), args, stmt, clazz);
        } catch (SQLException e) {
            // A failure is logged with the sqlId and the raw SQL, and the method returns null
            // rather than an empty list, so callers must tell the two apart.
            Logger.printStackTrace(new StringBuilder("sqlId[").append(sqlId).append("] ").append(sql).toString(), e);
            return null;
        }
    }

    /**
     * 执行 sql，按顺序以参数绑定 args 的值。stmt 为 null 时使用新的连接，用后关闭
     */
    protected <T> List<T> select(String dbSource, String sql, List<Object> args, Statement stmt, Class<T> clazz) throws SQLException {
        // ownStmt is set only when this method opens the statement itself, so the finally block
        // closes what it created and leaves a caller's statement open.
        Statement ownStmt = null;
        PreparedStatement ps = null;
        ResultSet result = null;
        try {
            if(stmt==null) {
                stmt = ownStmt = this.getDBSource().useSource(dbSource).getUpdatableStatement();
            }
            // The query runs on a new PreparedStatement from the statement's connection, so a
            // caller's statement brings its connection and any transaction open on it.
            ps = stmt.getConnection().prepareStatement(sql);
            // JDBC parameter indexes start at 1, hence i + 1.
            for(int i=0;i<args.size();i++) {
                ps.setObject(i + 1, args.get(i));
            }
            result = ps.executeQuery();
            List<T> list = new ArrayList<>();
            for(MapValue row : this.putResult(result)) {
                list.add(this.parse(row, clazz));
            }
            return list;
        } finally {
            // These run even when preparing or executing failed; in that case the later resources
            // are still null.
            Database.close(result);
            Database.close(ps);
            Database.close(ownStmt);
        }
    }
}
