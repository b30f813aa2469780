/*
 * Tracks tenants and their data centers through configuration keys and forwards each change to
 * registered listeners. At class load it caches the raw JSON of the tenant list and of each
 * tenant's data in zkDataValues. It then watches the list key, plus one key for each tenant whose
 * data was cached. A list change is diffed by tenantid: added tenants are cached and watched, and
 * listeners hear of adds and removes. A tenant data change is diffed by datacenterid: listeners
 * get the add and remove events and then onTenantChanged, and the cached JSON is replaced only
 * after every listener has run.
 */
package kd.bos.tenant.listener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.bundle.Resources;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.ClusterUtil;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantListenerManager {

	/**
	 * This configuration key holds a JSON array of tenants, each carrying tenantid and
	 * tenantnumber.
	 */
	private static final String MC_ALLTENANT_KEY = "mc.tenant.ids";
	/**
	 * Formatted with a tenant number; the value is a JSON array of data centers, each identified
	 * by datacenterid.
	 */
	private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";
	/**
	 * This is the zkDataValues entry that holds the raw tenant list JSON; every other entry is
	 * keyed by tenant number.
	 */
	private static final String tenantIdsKey = "tenantIds";
	private static final String addKey = "add";
	private static final String removeKey = "remove";
	/**
	 * 存放zk中租户数据
	 */
	private static Map<String, String> zkDataValues = new ConcurrentHashMap<>();

	/**
	 * Iteration works on a copy-on-write snapshot, so registering a listener while a notification
	 * is running does not disturb that notification.
	 */
	private static List<TenantListenerWrapper> dcls = new CopyOnWriteArrayList<>();

	private static final Logger log = LoggerFactory.getLogger(TenantListenerManager.class);

	/**
	 * Listeners registered here get order 0.
	 */
	public static void addTenantListener(TenantListener dcl) {
		dcls.add(new TenantListenerWrapper(dcl));
	}

	/**
	 * 添加租户变化监听器
	 * 
	 * @param dcl
	 * @param order
	 *            执行的顺序，数字越小，优先级越高，监听器会先被触发
	 */
	public static void addTenantListener(TenantListener dcl,int order) {
		// Sorting is stable, so listeners with equal order run in the order they were registered.
		dcls.add(new TenantListenerWrapper(dcl,order));
	}
	
	/**
	 * Returns the last cached raw data JSON for the tenant, or null when nothing was cached for
	 * it.
	 */
	public static String getTenantData(String tenantNumber) {
		return zkDataValues.get(tenantNumber);
	}

	static {

		String tenantIdsValue = ConfigurationUtil.getString(MC_ALLTENANT_KEY);
		if (StringUtils.isEmpty(tenantIdsValue)) {
			// An empty string is stored instead of null because ConcurrentHashMap rejects null
			// values. The diff then treats the old list as empty, so the first change reports
			// every tenant as added.
			zkDataValues.put(tenantIdsKey, "");
		} else {
			zkDataValues.put(tenantIdsKey, tenantIdsValue);
			List<Map<String, Object>> list = jsonStrCastToMapList(tenantIdsValue);
			for (Map<String, Object> map : list) {
				String tenantNumber = String.valueOf(map.get("tenantnumber"));
				String tenantdata = ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tenantNumber));
				// A tenant whose data key is empty is not cached here, so the startup loop below
				// does not watch it.
				if (!StringUtils.isEmpty(tenantdata)) {
					zkDataValues.put(tenantNumber, tenantdata);
				}
			}
		}
		ConfigurationUtil.observeChange(MC_ALLTENANT_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// 此处需要解析json对比下
				log.info("[TenantChange] trigger change start");
				// A null new value becomes the text "null", which jsonStrCastToMapList parses as
				// an empty list, so every cached tenant is reported as removed.
				Map<String, List<TenantListenerInfo>> result = compareTenantIdListStr(
						zkDataValues.get(tenantIdsKey), String.valueOf(newValue));
				for (Entry<String, List<TenantListenerInfo>> entry : result.entrySet()) {
					String tempKey = entry.getKey();
					for (TenantListenerInfo info : entry.getValue()) {
						log.info("[TenantChange] handle {} tenant:{} start", tempKey, info.getTenantnumber());
						// An added tenant's data is cached and its key watched before listeners
						// run, so later data changes are diffed against this snapshot.
						if (addKey.equals(tempKey)) {
							if (StringUtils.isEmpty(info.getTenantData())) {
								log.info("[TenantChange] tenant:{} datacenter is empty", info.getTenantnumber());
							} else {
								zkDataValues.put(info.getTenantnumber(), info.getTenantData());
							}
							// 需要对新增的租户进行监听
							zkListenerTenant(info.getTenantnumber());
						}
						for (TenantListenerWrapper dcl : getDcls()) {
							if (addKey.equals(tempKey)) {
								log.info("[TenantChange] handle tenant:{} onTenantAccountsAdded start",info.getTenantnumber());
								dcl.getListener().onTenantAccountsAdded(info);
								log.info("[TenantChange] handle tenant:{} onTenantAccountsAdded end",info.getTenantnumber());
							} else if (removeKey.equals(tempKey)) {
								log.info("[TenantChange] handle tenant:{} onTenantAccountsRemoved start",info.getTenantnumber());
								dcl.getListener().onTenantAccountsRemoved(info);
								log.info("[TenantChange] handle tenant:{} onTenantAccountsRemoved end",info.getTenantnumber());
							}
						}
						log.info("[TenantChange] handle {} tenant:{} end", tempKey, info.getTenantnumber());
					}
				}
				// The list is cached only after every listener has run. If a listener throws, the
				// old list stays cached and the next change is diffed against it again.
				zkDataValues.put(tenantIdsKey, String.valueOf(newValue));
				log.info("[TenantChange] trigger change end");
			}
		});
		// Every cached tenant number is watched; the tenant-list entry itself is skipped.
		for (String tenantNumber : zkDataValues.keySet()) {
			if (!tenantIdsKey.equalsIgnoreCase(tenantNumber)) {
				zkListenerTenant(tenantNumber);
			}
		}
	}

	/**
	 * 监听租户的数据中心变化
	 * 
	 * @param tenantNumber
	 */
	private static void zkListenerTenant(String tenantNumber) {
		String tenantKey = String.format(MC_TENANT_ALLDATA_KEY, tenantNumber);
		ConfigurationUtil.observeChange(tenantKey, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// 此处需要解析json对比下
				Map<String, TenantListenerInfo> result = compareTenantDataStr(tenantNumber,
						zkDataValues.get(tenantNumber), String.valueOf(newValue));
				// onTenantChanged is called for each listener even when the diff is empty, and it
				// receives the full parsed account list of the new data.
				for (TenantListenerWrapper dclwrapper : getDcls()) {
					TenantListener dcl = dclwrapper.getListener();
					// The result is a HashMap, so the order between the add and remove events is
					// not fixed.
					for (Entry<String, TenantListenerInfo> entry : result.entrySet()) {
						String tempKey = entry.getKey();
						TenantListenerInfo info = entry.getValue();
						if (addKey.equals(tempKey)) {
							// 新增数据中心
							dcl.onTenantAccountsAdded(info);
						} else if (removeKey.equals(tempKey)) {
							// 移除数据中心
							dcl.onTenantAccountsRemoved(info);
						}
					}
					TenantListenerInfo tenantListenerInfo = new TenantListenerInfo();
					tenantListenerInfo.setTenantnumber(tenantNumber);
					tenantListenerInfo.setTenantData(String.valueOf(newValue));
					tenantListenerInfo.setAccountList(getAccountList(tenantNumber, String.valueOf(newValue)));
					dcl.onTenantChanged(tenantListenerInfo);
				}
				// The cached data is replaced only after every listener has run, so an exception
				// from a listener leaves the old snapshot cached.
				zkDataValues.put(tenantNumber, String.valueOf(newValue));
			}
		});
	}

	/**
	 * 比较新老租户数据的变化
	 * 
	 * @param oldStr：老租户数据json
	 * @param newStr：新租户数据json
	 * @return
	 */
	private static Map<String, TenantListenerInfo> compareTenantDataStr(String tenantNumber, String oldStr,
			String newStr) {
		// Data centers are keyed by datacenterid; duplicate ids keep the last entry, and an entry
		// with no id is keyed "null". For example, old [A,B] and new [B,C] give add {C} and remove
		// {A}. Each key appears only when its list is non-empty, and both infos carry newStr as
		// their data.
		Map<String, TenantListenerInfo> resultMap = new HashMap<>();
		// 先从老的数据开始，获得map集合
		Map<String, Map<String, Object>> oldMap = new HashMap<>(2);
		for (Map<String, Object> map : jsonStrCastToMapList(oldStr)) {
			String accountId = String.valueOf(map.get("datacenterid"));
			oldMap.put(accountId, map);
		}
		Map<String, Map<String, Object>> newMap = new HashMap<>(2);
		for (Map<String, Object> map : jsonStrCastToMapList(newStr)) {
			String accountId = String.valueOf(map.get("datacenterid"));
			newMap.put(accountId, map);
		}
		// 处理新增资源,只存在于 new，并且不存在于 old 中的
		List<Account> accountAddList = new ArrayList<>(newMap.size());
		for (Entry<String, Map<String, Object>> entry : newMap.entrySet()) {
			String key = entry.getKey();
			if (!oldMap.containsKey(key)) {
				Map<String, Object> map = entry.getValue();
				if (!map.isEmpty()) {
					Account account = MCApiUtil.getAccount(map);
					account.setTenantId(tenantNumber);
					accountAddList.add(account);
				}
			}
		}
		if (!accountAddList.isEmpty()) {
			TenantListenerInfo info = new TenantListenerInfo();
			info.setAccountList(accountAddList);
			info.setTenantnumber(tenantNumber);
			info.setTenantData(newStr);
			resultMap.put(addKey, info);
		}
		// 处理移除资源，只存在于 old 中 ，newMap 中不存在
		List<Account> accountRemoveList = new ArrayList<>(oldMap.size());
		for (Entry<String, Map<String, Object>> entry : oldMap.entrySet()) {
			String key = entry.getKey();
			if (!newMap.containsKey(key)) {
				Map<String, Object> map = entry.getValue();
				if (!map.isEmpty()) {
					Account account = MCApiUtil.getAccount(map);
					account.setTenantId(tenantNumber);
					accountRemoveList.add(account);
				}
			}
		}
		if (!accountRemoveList.isEmpty()) {
			TenantListenerInfo info = new TenantListenerInfo();
			info.setAccountList(accountRemoveList);
			info.setTenantnumber(tenantNumber);
			info.setTenantData(newStr);
			resultMap.put(removeKey, info);
		}
		return resultMap;
	}

	/**
	 * 比较新老租户的变化
	 * 
	 * @param oldStr：老租户json
	 * @param newStr：新租户json
	 * @return
	 */
	private static Map<String, List<TenantListenerInfo>> compareTenantIdListStr(String oldStr, String newStr) {
		// Tenants are keyed by tenantid. Both result keys are always present, even with empty
		// lists. For example, old ids [1,2] and new ids [2,3] give add [3] and remove [1].
		Map<String, List<TenantListenerInfo>> result = new HashMap<>();
		// 先从老的数据开始，获得map集合
		List<Map<String, Object>> oldList = jsonStrCastToMapList(oldStr);
		Map<String, Map<String, Object>> oldIdMap = new HashMap<>(oldList.size());
		for (Map<String, Object> map : oldList) {
			String tenantidStr = String.valueOf(map.get("tenantid"));
			oldIdMap.put(tenantidStr, map);
		}
		List<Map<String, Object>> newList = jsonStrCastToMapList(newStr);
		Map<String, Map<String, Object>> newIdMap = new HashMap<>(newList.size());
		for (Map<String, Object> map : newList) {
			String tenantidStr = String.valueOf(map.get("tenantid"));
			newIdMap.put(tenantidStr, map);
		}
		// 处理新增租户,只存在于 new，并且不存在于 old 中的
		List<TenantListenerInfo> addList = new ArrayList<>(newIdMap.size());
		for (Entry<String, Map<String, Object>> entry : newIdMap.entrySet()) {
			String key = entry.getKey();
			if (!oldIdMap.containsKey(key)) {
				Map<String, Object> map = entry.getValue();
				TenantListenerInfo tempInfo = new TenantListenerInfo();
				String tenantNumber = String.valueOf(map.get("tenantnumber"));
				tempInfo.setTenantnumber(tenantNumber);
				// Data for an added tenant is read straight from configuration, because the tenant
				// is not cached yet.
				String tenantdata = ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tempInfo.getTenantnumber()));
				tempInfo.setTenantData(tenantdata);
				tempInfo.setAccountList(getAccountList(tenantNumber, tenantdata));
				addList.add(tempInfo);
			}
		}
		// 处理移除租户，只存在于 old 中 ，newMap 中不存在
		List<TenantListenerInfo> deleteList = new ArrayList<>();
		for (Entry<String, Map<String, Object>> entry : oldIdMap.entrySet()) {
			String key = entry.getKey();
			if (!newIdMap.containsKey(key)) {
				Map<String, Object> map = entry.getValue();
				TenantListenerInfo tempInfo = new TenantListenerInfo();
				String tenantNumber = String.valueOf(map.get("tenantnumber"));
				tempInfo.setTenantnumber(tenantNumber);
				String tenantdata = ConfigurationUtil.getString(String.format(MC_TENANT_ALLDATA_KEY, tempInfo.getTenantnumber()));
				tempInfo.setTenantData(tenantdata);
				// The account list of a removed tenant comes from AccountUtils, not from the
				// tenant data key.
				tempInfo.setAccountList(AccountUtils.getAllAccounts(tempInfo.getTenantnumber()));
				deleteList.add(tempInfo);
			}
		}
		result.put(addKey, addList);
		result.put(removeKey, deleteList);
		return result;
	}

	/**
	 * 传入租户数据中心的json字符串 获得翻译后的Account类的数据中心集合
	 * 
	 * @param tenantNumber
	 * @param tenantData
	 * @return
	 */
	private static List<Account> getAccountList(String tenantNumber,String tenantData) {
		// Each data-center entry becomes an Account stamped with the tenant number. Null, empty or
		// "null" data yields an empty list.
		List<Account> resultList = new ArrayList<>();
		List<Map<String, Object>> list = jsonStrCastToMapList(tenantData);
		if (!list.isEmpty()) {
			for (Map<String, Object> centerMap : list) {
				Account center = MCApiUtil.getAccount(centerMap);
				center.setTenantId(tenantNumber);
				resultList.add(center);
			}
		}
		return resultList;
	}

	/**
	 * 将json串解析为 List<Map<String, Object>>
	 * 
	 * @param jsonStr
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> jsonStrCastToMapList(String jsonStr) {
		// Null, empty and "null" (in any letter case) return a new empty list. A parse failure
		// throws KDException carrying the cluster name and the raw JSON.
		if (StringUtils.isEmpty(jsonStr) || "null".equalsIgnoreCase(jsonStr)) {
			return new ArrayList<>();
		}
		List<Map<String, Object>> list = new ArrayList<>();
		try {
			list = (List<Map<String, Object>>) JSONUtils.cast(jsonStr, ArrayList.class, HashMap.class);
		} catch (IOException e) {
			String erroString = ClusterUtil.getClusterNameForUsingDataCenter()
					+ String.format(Resources.get("bos-dbengine", "TenantListenerManager_0",
							"json串解析-->List<Map<String,Object>>出错。value=%s", new Object[0]), jsonStr);
			throw new KDException(BosErrorCode.jSONParsing, erroString);
		}
		return list;
	}
	
	/**
	 * Sorts the shared list in place, in ascending order, on every call, so listeners with a lower
	 * order value are notified first.
	 */
	private static List<TenantListenerWrapper> getDcls() {
		Collections.sort(dcls,new Comparator<TenantListenerWrapper>() {

			@Override
			public int compare(TenantListenerWrapper o1, TenantListenerWrapper o2) {
				return o1.getOrder()-o2.getOrder();
			}
		});
		return dcls;
	}
	
	/**
	 * Pairs a listener with its notification order; the default order is 0.
	 */
	private static class TenantListenerWrapper{
		private TenantListener dcl;
		private int order=0;
		
		TenantListenerWrapper(TenantListener dcl){
			this.dcl=dcl;
		}
		
		TenantListenerWrapper(TenantListener dcl,int order){
			this.dcl=dcl;
			this.order=order;
		}
		
		public TenantListener getListener() {
			return dcl;
		}
		
		public int getOrder() {
			return order;
		}
	}
}
