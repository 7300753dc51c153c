/*
 * One page of a list response: the rows of type T together with the PageCountStruct that describes
 * the page and its totals.
 */
package com.yy.web.response.resultset;

import java.util.List;

public class PageListResultStruct<T> {
    private PageCountStruct count;
    private List<T> list;

    public PageCountStruct getCount() {
        return count;
    }

    public void setCount(PageCountStruct count) {
        this.count = count;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
