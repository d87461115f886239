/*
 * Holds the three string numbers of a version copy request, each behind a plain getter and setter.
 */
package kd.epm.eb.service.versioncopy;

/**
 * description: 版本复制请求：体系编码、源版本编码及目标版本编码
 */
public class VersionCopyExecuteRequestEntry {
    /**
     * Every field is null until its setter runs, and no setter checks its value, so empty or equal
     * numbers pass through unchanged.
     */
    private String modelNumber;
    private String sourceVersionNumber;
    private String targetVersionNumber;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSourceVersionNumber() {
        return sourceVersionNumber;
    }

    public void setSourceVersionNumber(String sourceVersionNumber) {
        this.sourceVersionNumber = sourceVersionNumber;
    }

    public String getTargetVersionNumber() {
        return targetVersionNumber;
    }

    public void setTargetVersionNumber(String targetVersionNumber) {
        this.targetVersionNumber = targetVersionNumber;
    }
}
