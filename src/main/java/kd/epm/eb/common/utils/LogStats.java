/*
 * Builds one log line per run from a prefix followed by step entries.
 */
package kd.epm.eb.common.utils;

/**
 * 收集一次执行的步骤日志，add 记录距上一步的耗时
 */
public class LogStats {
    private final String prefix;
    private final StringBuilder lines = new StringBuilder();
    private long last = System.currentTimeMillis();

    public LogStats(String prefix) {
        this.prefix = prefix;
    }

    public void add(String step) {
        long now = System.currentTimeMillis();
        // Each step records the time since the previous add or since construction, for example
        // "load cost=15ms;"; addInfo does not reset this clock.
        lines.append(step).append(" cost=").append(now - last).append("ms;");
        last = now;
    }

    public void addInfo(String info) {
        lines.append(info).append(';');
    }

    @Override
    public String toString() {
        return prefix + lines;
    }
}
