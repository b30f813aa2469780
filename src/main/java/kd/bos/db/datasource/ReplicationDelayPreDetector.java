/*
 * Returning false makes the factory skip delay tracking for that master and slave pair.
 */
package kd.bos.db.datasource;

/**
 * 检测复制延迟监听的先验检查
 */
public interface ReplicationDelayPreDetector {
    boolean doDetect(DataSourceInfo master, DataSourceInfo slave);
}
