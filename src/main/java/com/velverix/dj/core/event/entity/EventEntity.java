/*
 * Carries one EventBus message as an integer event code plus an optional payload of any type.
 */
package com.velverix.dj.core.event.entity;

/**
 * EventBus消息：事件码及其数据
 */
public class EventEntity {

    /**
     * 事件码（见BaseEvent）
     */
    private int code;

    /**
     * 事件数据，可为null
     */
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Callers cast the payload to the type they expect, and must allow for null.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
