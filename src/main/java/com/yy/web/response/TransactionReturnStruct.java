/*
 * Pairs a result with a TransactionCallback, so a caller gets the value and can still decide
 * whether to commit or roll back.
 */
package com.yy.web.response;

public class TransactionReturnStruct<T> {
    private T result;
    private TransactionCallback tran;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public TransactionCallback getTran() {
        return tran;
    }

    public void setTran(TransactionCallback tran) {
        this.tran = tran;
    }
}
