/*
 * Returned by AsyncLoader.fetch and passed to the callback; it holds data, a success flag, a
 * message and a code.
 */
package com.galnovio.wonderfie.loader;

/**
 * 请求结果
 */
public final class LoadResult {
    private int code;
    private String message;
    private boolean done;
    private boolean success;
    private Object data;

    public LoadResult() {
        super();
    }

    public LoadResult(Object data){
        this.data = data;
    }

    public final Object getData() {
        return data;
    }
    public final void setData(Object data) {
        this.data = data;
    }
    public final boolean isSuccess() {
        return success;
    }
    public final void setSuccess(boolean success) {
        this.success = success;
    }
    public final String getMessage() {
        return message;
    }
    public final void setMessage(String message) {
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    /**
     * Code 999 means the user was logged out; AsyncLoader then withholds a forced request's result
     * from its callback.
     */
    public final boolean isKickedOut(){
        return this.code == 999;
    }

    public final void markDone() {
        this.done = true;
    }
}
