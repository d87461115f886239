/*
 * Stand-in for the platform's languages (the platform is the host and can't be had).
 */
package kd.bos.lang;

public enum Lang {
    zh_CN
}
