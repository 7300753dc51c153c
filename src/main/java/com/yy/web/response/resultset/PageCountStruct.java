/*
 * Paging totals for a list response: the current page, its size, the number of pages and the
 * number of records. It is a plain holder; nothing here derives pageCount from recordCount and
 * pageSize.
 */
package com.yy.web.response.resultset;

public class PageCountStruct {
    private int page;
    private int pageSize;
    private int pageCount;
    private int recordCount;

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

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
