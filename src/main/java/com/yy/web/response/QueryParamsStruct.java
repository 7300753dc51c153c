/*
 * Splits a request's query map into paging, sort and filter parts. instance copies the map,
 * removes page, pageSize and sort from the copy, and leaves every other entry as a filter. The
 * getters and setters only hold the parsed values.
 */
package com.yy.web.response;

import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询参数：page、pageSize 和 sort 之外的都是过滤参数
 */
public class QueryParamsStruct {
    private MapValue params;
    private List<String[]> sort;
    private int page;
    private int pageSize;

    /**
     * sort 的格式为 "age desc,id"：每项为 [列, 方向]，未写方向为 asc
     */
    public static QueryParamsStruct instance(MapValue map) {
        // The code works on a copy, so removing the paging keys never changes the caller's map; a
        // null map gives empty filters.
        MapValue params = new MapValue();
        if(map!=null) {
            params.putAll(map);
        }
        QueryParamsStruct queryParams = new QueryParamsStruct();
        // A missing key gives String.valueOf(null), the text "null", which is what
        // NumberUtil.parseInt receives.
        queryParams.setPage(NumberUtil.parseInt(String.valueOf(params.remove("page"))));
        queryParams.setPageSize(NumberUtil.parseInt(String.valueOf(params.remove("pageSize"))));
        List<String[]> sort = new ArrayList<>();
        Object sortText = params.remove("sort");
        if(sortText!=null) {
            for(String item : sortText.toString().split(",")) {
                // Example: " age desc ,id" splits into " age desc " and "id", which give [age,
                // desc] and [id, asc] after trimming and splitting on whitespace. An empty item,
                // such as the one between two commas, leaves parts[0] empty and is skipped; any
                // third word in an item is ignored.
                String[] parts = item.trim().split("\\s+");
                if(!StringUtil.isEmpty(parts[0])) {
                    sort.add(new String[]{parts[0], parts.length>1 ? parts[1] : "asc"});
                }
            }
        }
        queryParams.setSort(sort);
        queryParams.setParams(params);
        return queryParams;
    }

    public MapValue getParams() {
        return params;
    }

    public void setParams(MapValue params) {
        this.params = params;
    }

    public List<String[]> getSort() {
        return sort;
    }

    public void setSort(List<String[]> sort) {
        this.sort = sort;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
