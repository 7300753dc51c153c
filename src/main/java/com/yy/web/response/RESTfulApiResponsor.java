/*
 * Serves a database table as a REST resource, with the table, key column, data source and optional
 * named query taken from the ApiRESTful settings inside the class's ApiClass annotation. The read
 * actions (all, list, item, query) all run through all(QueryParamsStruct). That method either
 * builds a parameterised SELECT from request parameters that match getters on the query struct, or
 * delegates to a named query. list and item then page or pick from that full result in memory.
 * create and modify write through an updatable JDBC result set, setting only the columns that
 * match getters on the data struct, and then read the row back into the data struct. delete runs a
 * prepared DELETE by key, and the transaction variants hand back a TransactionCallback alongside
 * the status map.
 */
package com.yy.web.response;

import com.yy.database.Database;
import com.yy.database.struct.AppSourceStruct;
import com.yy.log.Logger;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.ArrayUtil;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.request.annotation.ApiAction;
import com.yy.web.request.annotation.ApiClass;
import com.yy.web.request.annotation.ApiRESTful;
import com.yy.web.request.annotation.enums.Method;
import com.yy.web.response.resultset.PageCountStruct;
import com.yy.web.response.resultset.PageListResultStruct;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * D and QD are filled with Class objects at runtime and cast back to Class inside all, create and
 * modify. D describes rows written by create and modify, and QD describes rows read and filtered
 * by the query actions.
 */
public class RESTfulApiResponsor<D,QD> extends Responsor {
    public final static String ACTION_ALL = "all";
    public final static String ACTION_LIST = "list";
    public final static String ACTION_ITEM = "item";
    @Deprecated
    public final static String ACTION_QUERY = "query";
    public final static String ACTION_CREATE = "create";
    public final static String ACTION_MODIFY = "modify";
    public final static String ACTION_DELETE = "delete";

    /**
     * getIdParam uses this list to tell an action name in the URL apart from a record id, so a
     * record whose id equals one of these words cannot be addressed by path.
     */
    private final static List<String> KEY_WORDS = Arrays.asList(ACTION_ALL,ACTION_LIST,ACTION_ITEM,ACTION_QUERY,ACTION_CREATE,ACTION_MODIFY,ACTION_DELETE);

    /**
     * Used by list to clamp the requested page size. A size below 1 becomes 10, and a size above
     * 1000 becomes 1000.
     */
    public final static int NORMAL_PAGE_SIZE = 10;
    public final static int MAX_PAGE_SIZE = 1000;

    /**
     * Fallback annotation that getRESTfulAnnotation uses when the concrete class carries no
     * ApiClass annotation of its own.
     */
    private ApiClass apiClassAnno;
    private D dataStruct;
    private QD queryDataStruct;

    public RESTfulApiResponsor(HttpServletRequest request,HttpServletResponse response) {
        super(request,response);
        initGenType();
    }

    @SuppressWarnings("unchecked")
    private void initGenType() {
        // Type arguments given where the concrete class extends this one win; without them the
        // structs come from the annotation. The arguments are stored as reflection Type objects,
        // and all, create and modify cast them to Class, so they must be plain classes.
        Type genType = this.getClass().getGenericSuperclass();
        Type[] params = genType instanceof ParameterizedType ? ((ParameterizedType)genType).getActualTypeArguments() : new Type[0];
        // Only exactly two type arguments on the direct superclass count. Any other shape falls
        // through to the annotation lookup.
        if(params.length==2) {
            this.setDataStruct((D)params[0]);
            this.setQueryDataStruct((QD)params[1]);
        } else {
            ApiClass anno  = this.getClass().getAnnotation(ApiClass.class);
            if(anno!=null) {
                ApiRESTful restful = anno.RESTful();
                if(restful!=null) {
                    Class<?> dataStruct = restful.dataStruct();
                    Class<?> queryDataStruct = restful.queryDataStruct();
                    // Object.class here means no query struct was configured, so reads and writes
                    // share the data struct.
                    if(queryDataStruct==Object.class) {
                        queryDataStruct = dataStruct;
                    }
                    this.setDataStruct((D)dataStruct);
                    this.setQueryDataStruct((QD)queryDataStruct);
                }
            }
        }
    }

    /**
     * This constructor skips initGenType entirely, so the passed structs are used as given even
     * when type arguments or annotations exist.
     */
    public RESTfulApiResponsor(HttpServletRequest request,HttpServletResponse response,D dataStruct,QD queryDataStruct) {
        super(request,response);
        this.dataStruct = dataStruct;
        this.queryDataStruct = queryDataStruct;
    }

    /**
     * Strips the annotation path and then every slash from the request URI. For example, path
     * "/user" with URI "/user/42" gives "42", while "/user/list" gives "list", which is a keyword
     * and so becomes null. The class itself must carry ApiClass, because the getApiClassAnno
     * fallback is not consulted here.
     */
    protected String getIdParam() {
        ApiClass apiClass = this.getClass().getAnnotation(ApiClass.class);
        String id = this.getRequestApiUri().replace(apiClass.path(), "").replace("/", "");
        // An id equal to the action being served is also treated as no id. This covers custom
        // action names that are not in KEY_WORDS.
        if(KEY_WORDS.indexOf(id)!=-1 || id.equals(this.getCurrentAction())) {
            id = null;
        } else {
            id = this.cleanSqlXSS(id);
        }
        return id;
    }

    protected int getIdParamAsInt() {
        return NumberUtil.parseInt(this.getIdParam());
    }

    /**
     * The annotation on the class itself takes precedence over one injected through
     * setApiClassAnno. Returns null when neither exists, and every action then does nothing beyond
     * returning an empty status map.
     */
    protected ApiRESTful getRESTfulAnnotation() {
        ApiClass apiClass = this.getClass().getAnnotation(ApiClass.class);
        if(apiClass==null) {
            apiClass = this.getApiClassAnno();
        }
        if(apiClass!=null) {
            return apiClass.RESTful();
        }
        return null;
    }

    /**
     * Folds the path id into the query parameters under the annotation's key column. For example,
     * GET /user/42 with key "id" filters on id = 42.
     */
    @Override
    public QueryParamsStruct getQueryParams() {
        QueryParamsStruct queryParams = super.getQueryParams();
        MapValue params = queryParams.getParams();
        String id = this.getIdParam();
        if(!StringUtil.isEmpty(id)) {
            ApiRESTful annotation = this.getRESTfulAnnotation();
            if (annotation!=null) {
                String key = annotation.key();
                Object value = params.get(key);
                // A key already present in the query string wins over the path id. For example,
                // /user/42?id=7 still filters on id 7.
                if (value == null) {
                    params.put(key, id);
                }
            }
        }
        return queryParams;
    }

    /**
     * Unlike getQueryParams, the path id here always overwrites any key value sent in the PUT
     * body.
     */
    public MapValue getModifyPutParams() {
        MapValue params = this.getPutParams();
        if(params==null) {
            params = new MapValue();
        }
        String id = this.getIdParam();
        if(!StringUtil.isEmpty(id)) {
            ApiRESTful annotation = this.getRESTfulAnnotation();
            if (annotation!=null) {
                String key = annotation.key();
                params.put(key, id);
            }
        }
        return params;
    }

    @ApiAction
    public StatuscodeTypeMap<List<QD>> all() {
        return this.all(this.getQueryParams());
    }

    @ApiAction
    public StatuscodeTypeMap<List<QD>> all(MapValue params) {
        return this.all(QueryParamsStruct.instance(params));
    }

    /**
     * 分页不设上限
     * @param queryParams
     * @return
     */
    @SuppressWarnings("unchecked")
    public StatuscodeTypeMap<List<QD>> all(QueryParamsStruct queryParams) {
        MapValue params = queryParams.getParams();
        List<String[]> sort = queryParams.getSort();
        Class<QD> clazz = (Class<QD>) this.queryDataStruct;
        ApiRESTful annotation = this.getRESTfulAnnotation();
        List<QD> list = null;
        if(annotation!=null) {
            String dbSource = annotation.dbSource();
            String table = annotation.table();
            String querySqlId = annotation.querySqlId();
            if(StringUtil.isEmpty(querySqlId)) {
                // Index 0 and index 1 are the identifier quote characters used around every table
                // and column name in the generated SQL.
                String[] keySigns = this.getDbKeySigns(dbSource);
                String keyLeftSign = keySigns[0];
                String keyRightSign = keySigns[1];
                StringBuffer sql = new StringBuffer()
                        .append("SELECT * ")
                        .append("FROM ").append(keyLeftSign).append(table).append(keyRightSign).append(" ")
                ;
                List<Object> args = new ArrayList<>();
                // The constant "1 = 1" lets every condition, including the first, be appended with
                // a leading AND.
                if(params!=null && params.isNotEmpty()) {
                    sql.append("WHERE 1 = 1 ");
                    String andTemp = "AND {leftSign}{column}{rightSign} {equal} {value} ";
                    Iterator<String> keys = params.keySet().iterator();
                    String column;
                    Object value;
                    while(keys.hasNext()) {
                        column = keys.next();
                        value = params.get(column);
                        // Parameters with no getter on the query struct are dropped, so only
                        // struct property names ever reach the SQL text as columns.
                        Class<?> fieldType = this.getFieldType(clazz, column);
                        if(fieldType==null) continue;
                        List<String> equals = new ArrayList<>();
                        List<String> values = new ArrayList<>();
                        if(value!=null && value instanceof String) {
                            String str = ((String) value).trim();
                            // A blank or whitespace-only string adds no condition, so empty form
                            // fields do not filter.
                            if (!StringUtil.isEmpty(str)) {
                                Matcher matcher = Pattern.compile("^\\$\\$(\\w)(.*?)$", Pattern.CASE_INSENSITIVE).matcher(str);
                                if (matcher.find()) {
                                    String type = matcher.group(1).toUpperCase();
                                    String mat = matcher.group(2);
                                    // "$$Ltom" becomes "col LIKE ?" bound to "%tom%".
                                    if (type.equals("L")) {//Like
                                        equals.add("LIKE");
                                        values.add("?");
                                        args.add(new StringBuilder("%").append(mat).append("%").toString());
                                    } else if (type.equals("B")) {//Between
                                        // The bracket shape sets inclusivity. For example,
                                        // "$$B[10,20)" becomes col >= 10 AND col < 20, and
                                        // "$$B(,5]" becomes only col <= 5, because an empty side
                                        // leaves that bound open.
                                        matcher = Pattern.compile("^([\\(\\[])(.*?),(.*?)([\\)\\]])$").matcher(mat);
                                        if (matcher.find()) {
                                            String beginEqual = matcher.group(1);
                                            String beginValue = matcher.group(2).trim();
                                            String endValue = matcher.group(3).trim();
                                            String endEqual = matcher.group(4);
                                            if (!StringUtil.isEmpty(beginValue)) {
                                                if (beginEqual.equals("(")) {
                                                    equals.add(">");
                                                } else {
                                                    equals.add(">=");
                                                }
                                                values.add("?");
                                                args.add(beginValue);
                                            }
                                            if (!StringUtil.isEmpty(endValue)) {
                                                if (endEqual.equals(")")) {
                                                    equals.add("<");
                                                } else {
                                                    equals.add("<=");
                                                }
                                                values.add("?");
                                                args.add(endValue);
                                            }
                                        }
                                    } else if (type.equals("I") || type.equals("N")) {//In,Not In
                                        // "$$I(1, 2,3)" becomes "col IN (?,?,?)" bound to 1, 2 and
                                        // 3. "$$N" gives NOT IN, and empty items between commas
                                        // are skipped.
                                        matcher = Pattern.compile("^\\((.*?)\\)$").matcher(mat);
                                        if (matcher.find()) {
                                            List<String> vals = new ArrayList<>();
                                            for (String val : matcher.group(1).split(",")) {
                                                val = val.trim();
                                                if (!StringUtil.isEmpty(val)) {
                                                    vals.add("?");
                                                    args.add(val);
                                                }
                                            }
                                            String val = ArrayUtil.join(vals.toArray(new String[vals.size()]));
                                            equals.add(type.equals("I") ? "IN" : "NOT IN");
                                            values.add(new StringBuilder("(").append(val).append(")").toString());
                                        }
                                    }
                                } else {
                                    // A string without the prefix is compared for equality. The
                                    // original untrimmed value is bound, and the trimmed copy is
                                    // only used for matching the prefix.
                                    equals.add("=");
                                    values.add("?");
                                    args.add(value);
                                }
                            }
                        } else {
                            // Non-string values, including null, are bound as-is with "=".
                            equals.add("=");
                            values.add("?");
                            args.add(value);
                        }
                        // Each operator/value pair becomes its own AND clause, so a two-sided B
                        // range adds two clauses for the same column. The args were appended in
                        // the same order as the "?" placeholders.
                        int l = equals.size();
                        for(int i=0;i<l;i++) {
                            MapValue data = new MapValue();
                            data.put("equal", equals.get(i));
                            data.put("leftSign", keyLeftSign);
                            data.put("rightSign", keyRightSign);
                            data.put("column", column);
                            data.put("value", values.get(i));
                            sql.append(StringUtil.substitute(andTemp, data));
                        }
                    }
                }
                // Each sort entry is read as a column at index 0 and a direction at index 1, so
                // every entry needs both elements.
                StringBuffer sortSql = new StringBuffer();
                if(sort!=null && sort.size()>0) {
                    String sortTemp = "{split}{leftSign}{column}{rightSign} {orderBy} ";
                    boolean split = false;
                    for(String[] item : sort) {
                        String column = item[0].trim();
                        String orderBy = item[1].trim().toUpperCase();
                        // Sort columns without a getter on the query struct are ignored, and any
                        // direction other than DESC becomes ASC.
                        if(!this.hasField(clazz, column)) continue;
                        if(!orderBy.equals("DESC")) orderBy = "ASC";
                        MapValue data = new MapValue();
                        data.put("split", split?",":"");
                        data.put("leftSign", keyLeftSign);
                        data.put("rightSign", keyRightSign);
                        data.put("column", column);
                        data.put("orderBy", orderBy);
                        sortSql.append(StringUtil.substitute(sortTemp, data));
                        // After the first accepted column, later columns are prefixed with a
                        // comma. This gives, for example, "`age` DESC ,`name` ASC".
                        split = true;
                    }
                }
                if(sortSql.length()!=0) {
                    sql.append("ORDER BY ");
                    sql.append(sortSql);
                }
                sql.append(";");
                try {
                    // On SQLException the failure is only logged, and list stays null.
                    list = this.select(dbSource, sql.toString(), args, null, clazz);
                } catch (SQLException e) {
                    Logger.printStackTrace(sql.toString(), e);
                }
            } else {
                // The named-query path receives the raw parameters unchanged. The sort list and
                // the $$ operators are not applied here.
                list = this.dbSelect(dbSource, querySqlId, params, null, clazz);
            }
        }
        return StatuscodeTypeMap.instance(list);
    }

    @ApiAction(methods=Method.GET)
    public StatuscodeTypeMap<PageListResultStruct<QD>> list() {
        return this.list(this.getQueryParams());
    }

    @ApiAction(methods=Method.GET)
    public StatuscodeTypeMap<PageListResultStruct<QD>> list(MapValue params) {
        return this.list(QueryParamsStruct.instance(params));
    }

    /**
     * Pages in memory over the full unpaged result of all. For example, 23 rows with a page size
     * of 10 give a page count of 3, and page 3 returns rows 20 through 22.
     */
    public StatuscodeTypeMap<PageListResultStruct<QD>> list(QueryParamsStruct queryParams) {
        StatuscodeTypeMap<List<QD>> allSm = this.all(queryParams);
        // If all produced no list, the method returns null instead of a status map.
        List<QD> list = allSm != null ? allSm.getResult() : null;
        StatuscodeTypeMap<PageListResultStruct<QD>> pageSm = null;
        PageListResultStruct<QD> pageResult = null;
        if(list!=null) {
            int page = queryParams.getPage();
            int pageSize = queryParams.getPageSize();
            // A page below 1 is treated as page 1.
            if(page<1) {
                page = 1;
            }
            if(pageSize<1) {
                pageSize = NORMAL_PAGE_SIZE;
            } else if(pageSize>MAX_PAGE_SIZE) {
                pageSize = MAX_PAGE_SIZE;
            }
            int recordCount = list.size();
            int pageCount = (int) Math.ceil((double) recordCount / pageSize);
            PageCountStruct count = new PageCountStruct();
            count.setPage(page);
            count.setPageSize(pageSize);
            count.setPageCount(pageCount);
            count.setRecordCount(recordCount);
            int beginIndex = (page - 1) * pageSize;
            int endIndex = page * pageSize;
            // Clamping both ends makes a page past the end yield an empty sublist. For example,
            // page 5 of 23 rows gives begin and end both 23.
            if(beginIndex>recordCount) {
                beginIndex = recordCount;
            }
            if(endIndex>recordCount) {
                endIndex = recordCount;
            }
            pageResult = new PageListResultStruct<QD>();
            pageResult.setCount(count);
            // subList returns a view backed by the list that all returned, not a separate copy.
            pageResult.setList(list.subList(beginIndex, endIndex));
            pageSm = StatuscodeTypeMap.instance(pageResult);
        }
        return pageSm;
    }

    @ApiAction
    public StatuscodeTypeMap<QD> item() {
        return this.item(this.getQueryParams());
    }

    @ApiAction
    public StatuscodeTypeMap<QD> item(MapValue params) {
        return this.item(QueryParamsStruct.instance(params));
    }

    /**
     * Runs the full unpaged query and keeps only the first row. Which row is first follows the
     * sort parameters, if any.
     */
    public StatuscodeTypeMap<QD> item(QueryParamsStruct queryParams) {
        QD item = null;
        List<QD> result = this.all(queryParams).getResult();
        if(result!=null && result.size()>0) {
            item = result.get(0);
        }
        return StatuscodeTypeMap.instance(item);
    }

    /**
     * Alias for list, kept for the older action name.
     */
    @Deprecated
    @ApiAction(methods=Method.GET)
    public StatuscodeTypeMap<PageListResultStruct<QD>> query() {
        return this.list(this.getQueryParams());
    }

    @Deprecated
    public StatuscodeTypeMap<PageListResultStruct<QD>> query(QueryParamsStruct queryParams) {
        return this.list(queryParams);
    }

    @ApiAction(methods=Method.POST)
    public StatuscodeTypeMap<D> create() {
        return this.create(this.getPostParams());
    }

    /**
     * Non-transactional create. The statement and result set are closed before this returns.
     */
    public StatuscodeTypeMap<D> create(MapValue params) {
        return this.create(null, params, false).getResult();
    }

    /**
     * When the caller supplies stmt, it is reused and the returned tran is null, because a
     * TransactionCallback is only made for a statement this class opens itself.
     */
    public TransactionReturnStruct<StatuscodeTypeMap<D>> transactionCreate(Statement stmt,MapValue params) {
        return this.create(stmt, params, true);
    }

    @SuppressWarnings("unchecked")
    protected TransactionReturnStruct<StatuscodeTypeMap<D>> create(Statement stmt,MapValue params,boolean useTransaction) {
        StatuscodeTypeMap<D> sm = new StatuscodeTypeMap<D>();
        ResultSet result = null;
        TransactionCallback tran = null;
        String executeSql = null;
        try {
            Class<D> clazz = (Class<D>) this.dataStruct;
            ApiRESTful annotation = this.getRESTfulAnnotation();
            if(annotation!=null) {
                String dbSource = annotation.dbSource();
                String table = annotation.table();
                String key = annotation.key();
                String[] keySigns = this.getDbKeySigns(dbSource);
                String keyLeftSign = keySigns[0];
                String keyRightSign = keySigns[1];
                // Selects rows whose key equals '0' only to get an updatable result set over the
                // table's columns, which moveToInsertRow needs.
                StringBuffer sql = new StringBuffer()
                        .append("SELECT *")
                        .append("  FROM ").append(keyLeftSign).append(table).append(keyRightSign)
                        .append(" WHERE ").append(keyLeftSign).append(key).append(keyRightSign)
                        .append(" = '0'")
                        .append(";")
                ;
                Database db = this.getDBSource().useSource(dbSource);
                // In transaction mode with no caller statement, the new statement is wrapped in a
                // TransactionCallback so the caller can finish the transaction.
                if(stmt==null) {
                    stmt = db.getUpdatableStatement();
                    if(useTransaction) tran = new TransactionCallback(stmt);
                }
                executeSql = sql.toString();
                result  = stmt.executeQuery(executeSql);
                result.moveToInsertRow();
                Iterator<String> columns = params.keySet().iterator();
                int count = 0;
                String column;
                Object value;
                while(columns.hasNext()) {
                    column = columns.next();
                    value = params.get(column);
                    // Only parameters matching a getter on the data struct are written. A column
                    // that the driver rejects is logged and skipped, so the remaining columns are
                    // still inserted.
                    if(!this.hasField(clazz, column)) continue;
                    try {
                        result.updateObject(column, value);
                        count ++;
                    } catch(SQLException e) {
                        Logger.log(new StringBuilder("RESTful create 出错，但仍然继续后续操作，dbSource[").append(dbSource).append("] table[").append(table).append("]，").append(e.getMessage()).toString());
                    }
                }
                // When no column was set, no row is inserted, the description explains why, and
                // the code is left unset.
                if(count>0) {
                    result.insertRow();
                    // After the insert, the cursor leaves the insert row. list.get(0) then assumes
                    // putResult returned at least one row to parse into D.
                    result.moveToCurrentRow();
                    result.previous();
                    List<MapValue> list = this.putResult(result);
                    D item = this.parse(list.get(0), clazz);
                    // Code 1 marks success, and the result holds the inserted row as D.
                    sm.setCode(1);
                    sm.setResult(item);
                } else {
                    sm.setDescription("没有指定要插入的字段");
                }
            }
        } catch (SQLException e) {
            // params is used as non-null throughout, both for its key set above and for the JSON
            // in this log line.
            Logger.printStackTrace(new StringBuilder(String.valueOf(executeSql)).append(",").append(params.toJSONString()).toString(), e);
            sm.setDescription(new StringBuilder("新增失败，").append(e.getMessage()).toString());
        } finally {
            // In transaction mode the result set is left open. Only the non-transaction path
            // closes it here, and the statement with it, even when no result set was made.
            if(!useTransaction) {
                Database.close(result);
                Database.close(stmt);
            }
        }
        // The status map is returned inside a wrapper in both modes, so the public create unwraps
        // it with getResult.
        TransactionReturnStruct<StatuscodeTypeMap<D>> tranReturn = new TransactionReturnStruct<StatuscodeTypeMap<D>>();
        tranReturn.setResult(sm);
        tranReturn.setTran(tran);
        return tranReturn;
    }

    /**
     * Merges the path id into the PUT body under the key column, with the path id overwriting any
     * body value, before updating.
     */
    @ApiAction(methods=Method.PUT)
    public StatuscodeTypeMap<D> modify() {
        MapValue params = this.getPutParams();
        if(params==null) {
            params = new MapValue();
        }
        String id = this.getIdParam();
        if(!StringUtil.isEmpty(id)) {
            ApiRESTful annotation = this.getRESTfulAnnotation();
            if (annotation!=null) {
                String key = annotation.key();
                params.put(key, id);
            }
        }
        return this.modify(params);
    }

    public StatuscodeTypeMap<D> modify(MapValue params) {
        return this.modify(null, params, false).getResult();
    }

    public TransactionReturnStruct<StatuscodeTypeMap<D>> transactionModify(Statement stmt,MapValue params) {
        return this.modify(stmt, params, true);
    }

    @SuppressWarnings("unchecked")
    protected TransactionReturnStruct<StatuscodeTypeMap<D>> modify(Statement stmt,MapValue params,boolean useTransaction) {
        StatuscodeTypeMap<D> sm = new StatuscodeTypeMap<D>();
        ResultSet result = null;
        PreparedStatement ps = null;
        TransactionCallback tran = null;
        String executeSql = null;
        try {
            Class<D> clazz = (Class<D>) this.dataStruct;
            ApiRESTful annotation = this.getRESTfulAnnotation();
            if(annotation!=null) {
                String dbSource = annotation.dbSource();
                String table = annotation.table();
                String key = annotation.key();
                // The key value is read as a string and bound with setString, whatever the
                // column's actual type.
                String id = params.getString(key);
                String[] keySigns = this.getDbKeySigns(dbSource);
                String keyLeftSign = keySigns[0];
                String keyRightSign = keySigns[1];
                // The key column is never rewritten, even when it is present in params.
                List<String> skip = Arrays.asList(key);
                StringBuffer sql = new StringBuffer()
                        .append("SELECT *")
                        .append("  FROM ").append(keyLeftSign).append(table).append(keyRightSign)
                        .append(" WHERE ").append(keyLeftSign).append(key).append(keyRightSign)
                        .append(" = ?")
                        .append(";")
                ;
                Database db = this.getDBSource().useSource(dbSource);
                if(stmt==null) {
                    stmt = db.getUpdatableStatement();
                    if(useTransaction) tran = new TransactionCallback(stmt);
                }
                executeSql = sql.toString();
                // Preparing with the statement's own result-set type and concurrency keeps the
                // query result updatable, as updateRow requires.
                ps = stmt.getConnection().prepareStatement(executeSql, stmt.getResultSetType(), stmt.getResultSetConcurrency());
                ps.setString(1, id);
                result  = ps.executeQuery();
                // Only the first row with a matching key is updated.
                if(result.next()) {
                    Iterator<String> columns = params.keySet().iterator();
                    int count = 0;
                    String column;
                    Object value;
                    while(columns.hasNext()) {
                        column = columns.next();
                        value = params.get(column);
                        if(skip.indexOf(column)!=-1) continue;
                        if(!this.hasField(clazz, column)) continue;
                        try {
                            result.updateObject(column, value);
                            count ++;
                        } catch(SQLException e) {
                            Logger.log(new StringBuilder("RESTful modify 出错，但仍然继续后续操作，dbSource[").append(dbSource).append("] table[").append(table).append("]，").append(e.getMessage()).toString());
                        }
                    }
                    // If no writable column matched, no update happens and the description
                    // explains why.
                    if(count>0) {
                        result.updateRow();
                        result.moveToCurrentRow();
                        result.previous();
                        List<MapValue> list = this.putResult(result);
                        D item = this.parse(list.get(0), clazz);
                        sm.setCode(1);
                        sm.setResult(item);
                    } else {
                        sm.setDescription("没有指定要更新的字段");
                    }
                } else {
                    // No row had the given key, so nothing was changed.
                    sm.setDescription("没有记录被更新");
                }
            }
        } catch (SQLException e) {
            Logger.printStackTrace(new StringBuilder(String.valueOf(executeSql)).append(",").append(params.toJSONString()).toString(), e);
            sm.setDescription(new StringBuilder("修改失败，").append(e.getMessage()).toString());
        } finally {
            // Outside transaction mode, all three resources are closed, including the prepared
            // statement that is separate from stmt.
            if(!useTransaction) {
                Database.close(result);
                Database.close(ps);
                Database.close(stmt);
            }
        }
        TransactionReturnStruct<StatuscodeTypeMap<D>> tranReturn = new TransactionReturnStruct<StatuscodeTypeMap<D>>();
        tranReturn.setResult(sm);
        tranReturn.setTran(tran);
        return tranReturn;
    }

    @ApiAction(methods=Method.DELETE)
    public StatuscodeTypeMap<Integer> delete() {
        return this.delete(this.getIdParam());
    }

    public StatuscodeTypeMap<Integer> delete(String id) {
        return this.delete(id, false).getResult();
    }

    public TransactionReturnStruct<StatuscodeTypeMap<Integer>> transactionDelete(String id) {
        return this.delete(id, true);
    }

    /**
     * Deletes by key with a prepared statement. Code 1 means at least one row was removed.
     */
    protected TransactionReturnStruct<StatuscodeTypeMap<Integer>> delete(String id,boolean useTransaction) {
        StatuscodeTypeMap<Integer> sm = new StatuscodeTypeMap<Integer>();
        Statement stmt = null;
        PreparedStatement ps = null;
        TransactionCallback tran = null;
        String executeSql = null;
        try {
            ApiRESTful annotation = this.getRESTfulAnnotation();
            if(annotation!=null) {
                String dbSource = annotation.dbSource();
                String table = annotation.table();
                String key = annotation.key();
                String[] keySigns = this.getDbKeySigns(dbSource);
                String keyLeftSign = keySigns[0];
                String keyRightSign = keySigns[1];
                Database db = this.getDBSource().useSource(dbSource);
                // delete always opens its own statement. Unlike create and modify, it takes none
                // from the caller.
                stmt = db.getUpdatableStatement();
                StringBuffer sql = new StringBuffer()
                        .append("DELETE ")
                        .append("  FROM ").append(keyLeftSign).append(table).append(keyRightSign)
                        .append(" WHERE ").append(keyLeftSign).append(key).append(keyRightSign)
                        .append(" = ?")
                        .append(";")
                ;
                if(useTransaction) tran = new TransactionCallback(stmt);
                executeSql = sql.toString();
                ps = stmt.getConnection().prepareStatement(executeSql);
                // The id is bound as a string, so a null id binds SQL NULL.
                ps.setString(1, id);
                int result = ps.executeUpdate();
                if(result>0) {
                    sm.setCode(1);
                } else {
                    sm.setDescription("没有记录被删除");
                }
            }
        } catch (SQLException e) {
            Logger.printStackTrace(executeSql, e);
            sm.setDescription(new StringBuilder("修改失败，").append(e.getMessage()).toString());
        } finally {
            // The prepared statement and stmt are closed here in both modes.
            Database.close(ps);
            Database.close(stmt);
        }
        TransactionReturnStruct<StatuscodeTypeMap<Integer>> tranReturn = new TransactionReturnStruct<StatuscodeTypeMap<Integer>>();
        tranReturn.setResult(sm);
        tranReturn.setTran(tran);
        return tranReturn;
    }

    /**
     * Returns true for every class outside the listed numeric and boolean types. For example,
     * String gives true and int gives false, and char and byte are not in the list, so they give
     * true.
     */
    protected boolean isQuoType(Class<?> value) {
        @SuppressWarnings("unchecked")
        List<Class<?>> cls = Arrays.asList(
                int.class, Integer.class,
                short.class, Short.class,
                long.class, Long.class,
                float.class, Float.class,
                double.class, Double.class,
                boolean.class, Boolean.class
        );
        if(cls.indexOf(value)==-1) {
            return true;
        }
        return false;
    }

    /**
     * 检查对象中是否塔包含该字段
     * @param clazz
     * @param field
     * @return
     */
    protected boolean hasField(Class<?> clazz,String field) {
        if(this.getFieldType(clazz, field) != null) {
            return true;
        }
        return false;
    }

    /**
     * 获取对象指定属性的类型
     * @param clazz
     * @param field
     * @return
     */
    protected Class<?> getFieldType(Class<?> clazz,String field) {
        try {
            String methodName;
            if(field.length()>1) {
                methodName = new StringBuilder(field.substring(0, 1).toUpperCase()).append(field.substring(1)).toString();
            } else {
                methodName = field.toUpperCase();
            }
            java.lang.reflect.Method method;
            try {
                // getMethod only finds public methods, inherited ones included. So the name
                // "class" resolves through Object.getClass.
                method = clazz.getMethod(new StringBuilder("get").append(methodName).toString());
                return method.getReturnType();
            } catch(NoSuchMethodException | SecurityException e) {
                // no getter, try the boolean "is" accessor
            }
            try {
                method = clazz.getMethod(new StringBuilder("is").append(methodName).toString());
                return method.getReturnType();
            } catch(NoSuchMethodException | SecurityException e) {
                // no accessor for this field
            }
            return null;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * 获取数据库关键字左右符号
     * @param dbSource
     * @return
     */
    protected String[] getDbKeySigns(String dbSource) {
        AppSourceStruct dbSourceStruct = Database.getSource(this.getFactoryKey(), dbSource);
        String keyLeftSign;
        String keyRightSign;
        if(dbSourceStruct!=null) {
            // Only an exact match on this driver class name selects brackets.
            boolean isMssql = dbSourceStruct.getSourceProp().getDriver().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            if(!isMssql) {
                keyLeftSign = "`";
                keyRightSign = "`";
            } else {
                keyLeftSign = "[";
                keyRightSign = "]";
            }
        } else {
            keyLeftSign = "`";
            keyRightSign = "`";
        }
        return new String[]{keyLeftSign,keyRightSign};
    }

    public ApiClass getApiClassAnno() {
        return apiClassAnno;
    }

    /**
     * Lets code outside the class supply the ApiClass that getRESTfulAnnotation falls back to.
     * getIdParam does not read this value.
     */
    public void setApiClassAnno(ApiClass apiClassAnno) {
        this.apiClassAnno = apiClassAnno;
    }

    public D getDataStruct() {
        return dataStruct;
    }

    /**
     * Holds a Class at runtime, cast to D. create and modify cast it back to Class<D> and use its
     * getters to choose columns.
     */
    public void setDataStruct(D dataStruct) {
        this.dataStruct = dataStruct;
    }

    public QD getQueryDataStruct() {
        return queryDataStruct;
    }

    /**
     * Holds a Class cast to QD. all uses its getters to accept filter and sort columns, and parses
     * rows into it.
     */
    public void setQueryDataStruct(QD queryDataStruct) {
        this.queryDataStruct = queryDataStruct;
    }
}
