/*
 * Wraps the connection properties of one data source, as built by Database.getSource.
 */
package com.yy.database.struct;

/**
 * 一个数据源
 */
public class AppSourceStruct {
    private SourcePropStruct sourceProp;

    public SourcePropStruct getSourceProp() {
        return sourceProp;
    }

    public void setSourceProp(SourcePropStruct sourceProp) {
        this.sourceProp = sourceProp;
    }
}
