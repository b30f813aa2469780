/*
 * Publishes a string value under a watcher key so other instances can react, and registers
 * listeners for those keys. If the config backend is not ZooKeeper, or xdb.exclude.zk is set,
 * writes go to EndPointValueChangeService and EndPointValueNotifier and listeners register there.
 * Otherwise the value is created or overwritten at a ZooKeeper node under a root path chosen once
 * at class load. Subclasses pair a watcher key with a lock key, call fireLimit to send and
 * observeChange to receive.
 */
package kd.bos.db.sharding;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.endpoint.EndPointValueChangeService;
import kd.bos.xdb.endpoint.EndPointValueNotifier;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * 监听机制，基于zookeeper.
 */
public class ZKWatchValueNotifier {
	protected static final Log log = LogFactory.getLog(ZKWatchValueNotifier.class);
	
    private static final String ZK_URL = System.getProperty("configUrl");
    private static String ZK_WATCHER_ROOT_PATH;
    protected static final long LOCK_TIMEOUT = 5000;
    protected static final int RETRY_COUNT = 3;
    
    /**
     * Evaluated once at class load; true when the config URL type is anything but "zookeeper"
     * (case-insensitive) or the system property is true.
     */
    protected static boolean excludeZk = !"zookeeper".equalsIgnoreCase(ConfigUtils.getConfigUrlType())
    		|| Boolean.getBoolean("xdb.exclude.zk");//xdb.exclude.zk默认为false
    
    private static boolean ZKWATCHER_LISTEN_CONFIGNODE = Boolean
            .parseBoolean(System
                    .getProperty("db.zkwatcher.listen.confignode", "false"));
    
    static {
        // With the confignode mode on, values are written under the cluster's common property
        // path, matching the ConfigurationUtil branch of observeChange; otherwise under the
        // ZKEventDispatcher root.
        if (ZKWATCHER_LISTEN_CONFIGNODE) {
        	ZK_WATCHER_ROOT_PATH = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/";
        } else {
        	ZK_WATCHER_ROOT_PATH = ZKEventDispatcher.getRootPath()+ "/" ;
        }
    }
    
    protected static void setZKWatchValue(String key, String value){
    		try {
    			if(excludeZk) {
	    			EndPointValueChangeService.receiveValueChange(key, value);
	    			EndPointValueNotifier.endPointFireChange(key, value);
    			} else {
	    			String fullPath=ZK_WATCHER_ROOT_PATH + key;
	    	        CuratorFramework zkClient = ZKFactory.getZKClient(ZK_URL);
	    	        // The existence check picks create for the first write and setData for later
	    	        // ones; the value is encoded with the platform default charset.
	    	        if (zkClient.checkExists().forPath(fullPath) == null){
	    	        	 zkClient.create().forPath(fullPath, value.getBytes());
	    	        } else {
	    	        	zkClient.setData().forPath(fullPath, value.getBytes());
	    	        }
    			}
	         } catch (Exception e) {
	        	 // Failures from either the local dispatch or ZooKeeper leave as wrapped unchecked
	        	 // exceptions.
	        	 throw ExceptionUtil.wrap(e);
	         }
    }
    
    /**
     * 得到整个集群的所有实例节点
     */
    protected static Set<String> getAllNodes(){
    	try {
    		// Copying into a HashSet drops duplicate instance ids.
    		Set<String> allNodes = new HashSet<>();
    		allNodes.addAll(getAllInstanceIds());
			return allNodes;
    	} catch (Exception e) {
    		throw ExceptionUtil.wrap(e);
		}
    }
    
    @SuppressWarnings("unchecked")
	private static List<String> getAllInstanceIds()
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException,
            IllegalAccessException {
        // Resolved by reflection on each call; a missing class or method surfaces as an exception
        // that getAllNodes wraps.
        Class eyeUtilsClazz = Class.forName("kd.bos.eye.service.EyeServerService");
        Method m = eyeUtilsClazz.getMethod("getAllInstanceNodes");
        return (List<String>) m.invoke(eyeUtilsClazz);
    }
    
    /**
     * 在分布式锁内写入监听值，多次获取锁失败后直接写入
     */
    protected static void fireLimit(String lockKey, String watcherKey, String value) {
    	boolean fired = false;
        DLock lock = DLock.create(lockKey);
        // Up to RETRY_COUNT (3) attempts, each waiting up to LOCK_TIMEOUT; a successful write
        // breaks out at once.
        for (int i = 0; i < RETRY_COUNT; i++) {
        	if(!lock.tryLock(LOCK_TIMEOUT)){
        		continue;
        	}
        	try {
        		setZKWatchValue(watcherKey, value);
        		fired = true;
        	}
        	finally {
        		// Releasing in finally frees the lock even when the write throws; that exception
        		// then leaves the method and the fallback below is skipped.
        		lock.unlock();
        	}
        	break;
        }
        // After three failed lock attempts the value is still written, only without the lock, so a
        // busy lock delays but does not drop a notification.
        if(!fired) {
        	setZKWatchValue(watcherKey, value);
        }
    }
    
    /**
     * Chooses the same backend as setZKWatchValue so receivers watch where senders write.
     */
    protected static void observeChange(String watcherKey, ConfigurationChangeListener listener) {
    	if(excludeZk) {
    		EndPointValueChangeService.observeChange(watcherKey, listener);
    	} else if (ZKWATCHER_LISTEN_CONFIGNODE) {
    		ConfigurationUtil.observeChange(watcherKey, listener);
    	} else {
    		ZKEventDispatcher.observeChange(watcherKey, listener);
    	}
    }
}
