/*
 * Mirrors a project's services from ZooKeeper into an in-memory map from service name to
 * ServiceInfo, using HttpInfo or SafInfo when the stored type equals RPC_TYPE_HTTP or
 * RPC_TYPE_SAF. initService must run first: it builds the two child caches and their listeners,
 * then initServiceZkData checks the project node for the configured token, loads every listed
 * service through fillServiceData and watches each service's property nodes. After that, add,
 * delete and update patch single properties of a loaded service, while addService2Project and
 * delServiceFromProject add or drop whole services. getServiceInfo answers lookups from the map.
 */
package com.jd.m.njf.server.client.intef.rpcstat.zk.service;

import com.jd.m.njf.server.client.dto.rpcstat.zk.HttpInfo;
import com.jd.m.njf.server.client.dto.rpcstat.zk.SafInfo;
import com.jd.m.njf.server.client.dto.rpcstat.zk.ServiceInfo;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ExpressionUtil;
import com.jd.m.njf.server.client.intef.rpcstat.zk.ZkUtil;
import com.jd.m.njf.server.client.intef.rpcstat.zk.trace.TraceZkData;
import com.jd.m.njf.server.client.util.JsonUtil;
import com.jd.saf.zookeeper.cache.CacheEventListener;
import com.jd.saf.zookeeper.cache.ChildPathCache;
import com.jd.saf.zookeeper.cache.model.PathAndNode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

/**
 * zkClient, rpcConfig, decode and the RPC_TYPE_HTTP and RPC_TYPE_SAF constants are used here but
 * not declared in this class, so they come from TraceZkData or above.
 */
public class ServiceZkData extends TraceZkData {

	private final static Log log = LogFactory.getLog(ServiceZkData.class);
	// 服务数据
	private ConcurrentMap<String, ServiceInfo> serviceData = new ConcurrentHashMap<String, ServiceInfo>();
	// cache
	private ChildPathCache servicePathCache;
	/**
	 * Watches the children of the project node, which are the names of the services linked to the
	 * project.
	 */
	private ChildPathCache projectTokenPathCache;
	// listener
	private CacheEventListener serviceListener;
	/**
	 * Listener attached to the project node's children in projectTokenPathCache.
	 */
	private CacheEventListener projectListener;

	/**
	 * 初始化service数据
	 * 
	 * @throws Exception
	 */
	public void initService() throws Exception {
		// Both caches and listeners must be built before initServiceZkData, which registers the
		// listeners on these caches.
		servicePathCache = new ChildPathCache(zkClient);
		projectTokenPathCache = new ChildPathCache(zkClient);

		// Both listeners receive this instance.
		serviceListener = new ServiceEventListener(this);
		projectListener = new S_PEventListener(this);

		initServiceZkData();
		// servicePathCache is already started inside initServiceZkData on both of its exit paths,
		// so only the project cache is started here.
		projectTokenPathCache.start();
		log.info("serviceData:" + JsonUtil.write2JsonStr(serviceData));
	}

	/**
	 * 初始化service/project_token等节点并监听
	 * 
	 * @throws Exception
	 */
	private void initServiceZkData() throws Exception {
		// token_project
		String projectPath = ZkUtil.concatProjectPath(rpcConfig.getToken());
		// A missing project node for the configured token is fatal. An existing project with no
		// services only logs an error, starts servicePathCache for services added later and
		// returns.
		if (!zkClient.exists(projectPath)) {
			// InstantiationError is an Error, not an Exception, so it passes through any catch
			// (Exception) around this call and stops initialisation.
			throw new InstantiationError("project not found, token: " + rpcConfig.getToken());
		}
		// Registered before the service list is read, so the project's children are watched even
		// when the list turns out to be empty.
		projectTokenPathCache.addWatchChildListener(projectPath, projectListener);

		// service/xxx
		List<String> children = zkClient.getChildren(projectPath);
		if (CollectionUtils.isEmpty(children)) {
			log.error("service not found, token: " + rpcConfig.getToken());
			servicePathCache.start();
			return;
		}
		for (String serviceName : children) {
			// The service path is built from the name alone, not from projectPath, so service
			// definitions sit outside the project node.
			String servicePath = ZkUtil.concatServicePath(serviceName);
			// fill serviceData
			fillServiceData(serviceName, servicePath);
			// listen
			servicePathCache.addWatchChildListener(servicePath, serviceListener);
		}
		servicePathCache.start();
	}

	/**
	 * 填充serviceData数据
	 * 
	 * @param name
	 * @param path
	 */
	private void fillServiceData(String name, String path) throws Exception {
		// type and degree are both required: a blank value throws InstantiationError, and a
		// non-numeric value makes Integer.parseInt throw NumberFormatException.
		String temp = decode(zkClient.readData(path + "/type", false));
		if (StringUtils.isBlank(temp)) {
			throw new InstantiationError("type is null, service: " + name);
		}
		int type = Integer.parseInt(temp);

		temp = decode(zkClient.readData(path + "/degree", false));
		if (StringUtils.isBlank(temp)) {
			throw new InstantiationError("degree is null, service: " + name);
		}
		int degree = Integer.parseInt(temp);

		// degreeCondition is optional; when its node is absent the service is stored with a null
		// expression string and ExpressionUtil.parse(null).
		String degreeConditionPath = path + "/degreeCondition";
		String degreeCondition = null;
		if (zkClient.exists(degreeConditionPath)) {
			degreeCondition = decode(zkClient.readData(degreeConditionPath, false));
		}

		// The type picks the subclass: HTTP adds the three URLs, SAF adds six call fields, and any
		// other number keeps only the common fields.
		if (type == RPC_TYPE_HTTP) { // http
			HttpInfo info = new HttpInfo();
			info.setName(name);
			info.setType(type);
			info.setDegree(degree);
			info.setExpressionStr(degreeCondition);
			// 拆解表达式
			info.setExpression(ExpressionUtil.parse(degreeCondition));

			String tempUrl = decode(zkClient.readData(path + "/testUrl", false));
			info.setTestUrl(tempUrl);
			tempUrl = decode(zkClient.readData(path + "/betaUrl", false));
			info.setBetaUrl(tempUrl);
			tempUrl = decode(zkClient.readData(path + "/productionUrl", false));
			info.setProductionUrl(tempUrl);

			// put replaces any entry already stored under the same name, so loading a service
			// twice keeps only the latest read.
			serviceData.put(name, info);
		} else if (type == RPC_TYPE_SAF) { // saf
			SafInfo info = new SafInfo();
			info.setName(name);
			info.setType(type);
			info.setDegree(degree);
			info.setExpressionStr(degreeCondition);
			// 拆解表达式
			info.setExpression(ExpressionUtil.parse(degreeCondition));

			info.setClazz(decode(zkClient.readData(path + "/clazz", false)));
			info.setAlias(decode(zkClient.readData(path + "/alias", false)));
			info.setVersion(decode(zkClient.readData(path + "/version", false)));
			info.setTimeout(decode(zkClient.readData(path + "/timeout", false)));
			info.setMethod(decode(zkClient.readData(path + "/method", false)));
			info.setArguments(decode(zkClient.readData(path + "/arguments", false)));

			serviceData.put(name, info);
		} else {
			ServiceInfo info = new ServiceInfo();
			info.setName(name);
			info.setType(type);
			info.setDegree(degree);
			info.setExpressionStr(degreeCondition);
			// 拆解表达式
			info.setExpression(ExpressionUtil.parse(degreeCondition));
			serviceData.put(name, info);
		}
	}

	/**
	 * 只可能是添加degreeCondition
	 * 
	 * @param pathAndNodes
	 */
	public void add(List<PathAndNode> pathAndNodes) {
		// Of all created property nodes only degreeCondition is acted on; any other new child of a
		// service is ignored.
		if (pathAndNodes == null || pathAndNodes.isEmpty()) {
			return;
		}

		for (PathAndNode node : pathAndNodes) {
			String property = node.getNodeName();
			String path = node.getPath();
			// The value comes from the cache's copy of the node rather than a fresh zkClient read.
			String value = decode(servicePathCache.readData(path));
			String service = getServiceName(path);
			ServiceInfo info = serviceData.get(service);
			if ("degreeCondition".equals(property)) { // degreeCondition
				info.setExpressionStr(value);
				info.setExpression(ExpressionUtil.parse(value));
			}
		}
	}

	/**
	 * Clearing degreeCondition sets both the string and the parsed expression to null; removal of
	 * any other property node leaves the entry unchanged.
	 */
	public void delete(List<PathAndNode> pathAndNodes) {
		if (pathAndNodes == null || pathAndNodes.isEmpty()) {
			return;
		}

		for (PathAndNode node : pathAndNodes) {
			String property = node.getNodeName();
			String path = node.getPath();

			String service = getServiceName(path);
			ServiceInfo info = serviceData.get(service);
			if ("degreeCondition".equals(property)) { // degreeCondition
				info.setExpressionStr(null);
				info.setExpression(null);
			}
		}
	}

	public void update(List<PathAndNode> pathAndNodes) {
		if (pathAndNodes == null || pathAndNodes.isEmpty()) {
			return;
		}

		for (PathAndNode node : pathAndNodes) {
			String property = node.getNodeName();
			String path = node.getPath();
			// Each changed node is resolved to its service by path and handed to changeProperty
			// with the newly read value.
			String value = decode(servicePathCache.readData(path));
			String service = getServiceName(path);
			changeProperty(service, property, value);
		}
	}

	/**
	 * 获取该服务的信息
	 * 
	 * @param serviceName
	 * @return
	 */
	public ServiceInfo getServiceInfo(String serviceName) {
		return serviceData.get(serviceName);
	}

	/**
	 * info is looked up once at the start. For a type change, a new object is built and put under
	 * the same name, and only degree is copied from the old one. For the other properties, the old
	 * object is changed in place. URL and SAF properties are applied only when the stored type
	 * matches; objects built in this class always pair RPC_TYPE_HTTP with HttpInfo and
	 * RPC_TYPE_SAF with SafInfo, which keeps the casts valid, and a mismatched property is
	 * ignored.
	 */
	private void changeProperty(String service, String property, String value) {
		ServiceInfo info = serviceData.get(service);
		String serviceName = info.getName();
		String servicePath = ZkUtil.concatServicePath(serviceName);

		String degreeConditionPath = servicePath + "/degreeCondition";
		String degreeCondition = null;
		boolean existCondition = false;
		// A failure while checking existence is logged and treated as "no degreeCondition", so the
		// update still goes on.
		try {
			existCondition = zkClient.exists(degreeConditionPath);
		} catch (Exception e1) {
			log.error("zkClient.exists(degreeConditionPath) error, parth: " + degreeConditionPath, e1);
		}
		if (existCondition) {
			degreeCondition = decode(zkClient.readData(degreeConditionPath, false));
		}

		// Unlike fillServiceData, the expression is only set when degreeCondition is non-blank, so
		// a blank or absent node leaves both expression fields unset on the new object.
		if ("type".equals(property)) { // type, 变更了节点类型，需要将info改变为合适的子类
			if (String.valueOf(RPC_TYPE_HTTP).equals(value)) { // to http
				HttpInfo httpInfo = new HttpInfo();
				httpInfo.setName(serviceName);
				httpInfo.setType(Integer.parseInt(value));
				httpInfo.setDegree(info.getDegree());
				if (StringUtils.isNotBlank(degreeCondition)) {
					httpInfo.setExpressionStr(degreeCondition);
					// 拆解表达式
					httpInfo.setExpression(ExpressionUtil.parse(degreeCondition));
				}
				// Subclass fields are re-read from ZooKeeper under the service path, since the old
				// object may be of another subclass and lack them.
				httpInfo.setTestUrl(decode(zkClient.readData(servicePath + "/testUrl", false)));
				httpInfo.setBetaUrl(decode(zkClient.readData(servicePath + "/betaUrl", false)));
				httpInfo.setProductionUrl(
						decode(zkClient.readData(servicePath + "/productionUrl", false)));
				// put alone replaces the entry at once, so a reader never gets null for it.
				serviceData.put(serviceName, httpInfo);
			} else if (String.valueOf(RPC_TYPE_SAF).equals(value)) { // to saf
				SafInfo safInfo = new SafInfo();
				safInfo.setName(serviceName);
				safInfo.setType(Integer.parseInt(value));
				safInfo.setDegree(info.getDegree());
				if (StringUtils.isNotBlank(degreeCondition)) {
					safInfo.setExpressionStr(degreeCondition);
					// 拆解表达式
					safInfo.setExpression(ExpressionUtil.parse(degreeCondition));
				}
				safInfo.setClazz(decode(zkClient.readData(servicePath + "/clazz", false)));
				safInfo.setAlias(decode(zkClient.readData(servicePath + "/alias", false)));
				safInfo.setVersion(decode(zkClient.readData(servicePath + "/version", false)));
				safInfo.setTimeout(decode(zkClient.readData(servicePath + "/timeout", false)));
				safInfo.setMethod(decode(zkClient.readData(servicePath + "/method", false)));
				safInfo.setArguments(decode(zkClient.readData(servicePath + "/arguments", false)));
				serviceData.put(serviceName, safInfo);
			} else { // other type
				ServiceInfo serviceInfo = new ServiceInfo();
				serviceInfo.setName(serviceName);
				// Any type value other than the two known ones lands here; a non-numeric value
				// makes Integer.parseInt throw before the map is touched.
				serviceInfo.setType(Integer.parseInt(value));
				serviceInfo.setDegree(info.getDegree());
				if (StringUtils.isNotBlank(degreeCondition)) {
					serviceInfo.setExpressionStr(degreeCondition);
					// 拆解表达式
					serviceInfo.setExpression(ExpressionUtil.parse(degreeCondition));
				}
				serviceData.put(serviceName, serviceInfo);
			}
		} else if ("degree".equals(property)) { // degree
			// degree is parsed as an int, so a non-numeric value throws NumberFormatException and
			// the old degree stays.
			info.setDegree(Integer.parseInt(value)); // int
		} else if ("degreeCondition".equals(property)) { // degreeCondition
			info.setExpressionStr(value);
			// 拆解表达式
			info.setExpression(ExpressionUtil.parse(value));
		} else if ("testUrl".equals(property) && info.getType() == RPC_TYPE_HTTP) { // testUrl
			((HttpInfo) info).setTestUrl(value);
		} else if ("betaUrl".equals(property) && info.getType() == RPC_TYPE_HTTP) { // betaUrl
			((HttpInfo) info).setBetaUrl(value);
		} else if ("productionUrl".equals(property) && info.getType() == RPC_TYPE_HTTP) { // productionUrl
			((HttpInfo) info).setProductionUrl(value);
		} else if ("clazz".equals(property) && info.getType() == RPC_TYPE_SAF) { // clazz
			((SafInfo) info).setClazz(value);
		} else if ("alias".equals(property) && info.getType() == RPC_TYPE_SAF) { // alias
			((SafInfo) info).setAlias(value);
		} else if ("version".equals(property) && info.getType() == RPC_TYPE_SAF) { // version
			((SafInfo) info).setVersion(value);
		} else if ("timeout".equals(property) && info.getType() == RPC_TYPE_SAF) { // timeout
			((SafInfo) info).setTimeout(value);
		} else if ("method".equals(property) && info.getType() == RPC_TYPE_SAF) { // method
			((SafInfo) info).setMethod(value);
		} else if ("arguments".equals(property) && info.getType() == RPC_TYPE_SAF) { // arguments
			((SafInfo) info).setArguments(value);
		}
	}

	/**
	 * 获取路径中的服务名
	 * 
	 * @param path
	 * @return
	 */
	private String getServiceName(String path) {
		// Takes the second-to-last path segment: for "/x/y/svc/degree" the first cut gives
		// "/x/y/svc" and the second returns "svc".
		int index = path.lastIndexOf('/');
		String result = path.substring(0, index);
		index = result.lastIndexOf('/');
		result = result.substring(index + 1);
		return result;
	}

	/**
	 * 新添加服务，则将服务与项目关联
	 * 
	 * @param pathAndNodes
	 * @throws Exception
	 */
	public void addService2Project(List<PathAndNode> pathAndNodes) throws Exception {
		// Each new service is loaded and then watched in list order; if fillServiceData throws for
		// one service, the later ones in the list are not processed.
		if (pathAndNodes == null || pathAndNodes.isEmpty()) {
			return;
		}

		for (PathAndNode node : pathAndNodes) {
			String serviceName = node.getNodeName();
			// Built the same way as in initServiceZkData, so services added later use the same
			// path layout as those loaded at start.
			String servicePath = ZkUtil.concatServicePath(serviceName);
			// fill serviceData
			fillServiceData(serviceName, servicePath);
			// listen
			servicePathCache.addWatchChildListener(servicePath, serviceListener);
		}
	}

	/**
	 * 取消服务与项目的关联，则将服务从服务列表中删除
	 * 
	 * @param pathAndNodes
	 */
	public void delServiceFromProject(List<PathAndNode> pathAndNodes) {
		// Removes each unlinked service from the map and drops its watchers, so later property
		// events for it no longer reach this class.
		if (pathAndNodes == null || pathAndNodes.isEmpty()) {
			return;
		}

		for (PathAndNode node : pathAndNodes) {
			String serviceName = node.getNodeName();
			// The path must match the one passed to addWatchChildListener, which also came from
			// ZkUtil.concatServicePath with the same name.
			String servicePath = ZkUtil.concatServicePath(serviceName);
			// delete from serviceData
			serviceData.remove(serviceName);
			// stop listening
			servicePathCache.removeDataChangeWatchers(servicePath);
		}
	}
}
