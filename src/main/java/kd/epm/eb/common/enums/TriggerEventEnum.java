/*
 * Events whose names are matched against an audit's ftriggerevents list.
 */
package kd.epm.eb.common.enums;

/**
 * 触发审核校验的事件
 */
public enum TriggerEventEnum {
    SAVE, SUBMIT, AUDIT
}
