/*
 * Stand-in for the platform's upgrade service contract (the platform is the host and can't be had).
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
