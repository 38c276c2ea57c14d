package com.example.novatalk.model;

/**
 * The server's reply envelope: {code, message, data}. Code 200 is success.
 */
public class ApiResult<T> {
    private int code;
    private String message;
    private T data;

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
