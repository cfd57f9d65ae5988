/*
 * Holds the settings and identity data for a reader connection: account, server addresses, device
 * and hardware details, signing values and version strings, most with non-null defaults. Fluent
 * methods set a value and return this for chaining, and same-named no-argument methods return the
 * value; a second group uses plain get/set pairs. Servers are kept in two lists, preferred and
 * set, and both skip duplicates. toString shows the name, or falls back to the host.
 */
package com.renletro.reader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagerInfo implements Serializable {
	/**
	 * Defaults to 1 until setConnectMethod changes it; the value is not checked here.
	 */
	private int connectMethod = 1;
	private String account;
	private String password;
	private String appId;
	private String decodeID;
	private int channel;
	private String deviceSn;

	private boolean decryptPhoto = true;
	private String name;
	/**
	 * token, redisServer, crmSn and the hardware and signing strings start as empty strings rather
	 * than null, while account, password, host and name start null.
	 */
	private String token = "";
	private String redisServer = "";
	private String crmSn = "";
	private String host;
	private int port;

	private String factoryName = "";
	private String hardwareVersion = "";
	private String hardwareModel = "";
	private String productionDate = "";
	private String readerSN = "";
	private String signRandom = "";
	private String signature = "";
	private String authToken = "";
	private String driverVersion = "3.02.06_00_release";
	private String apiVersion = "3.8";
	private boolean authorise = false;
	/**
	 * Raw lists: preferServer and setServer add only ReaderServerInfo values, and preferServer()
	 * casts the first entry back to that type.
	 */
	private List preferServers = new ArrayList();
	private List servers = new ArrayList();
	/**
	 * Filled by datas(Map), which merges entries into this map rather than replacing it.
	 */
	private Map dataMap = new HashMap();

	private String authCode = "";
	private String terminalSn = "";
	private String serialNumber = "";
	private String custSequence = "";
	private String mashanggouSign = "";
	private String readerCode = "12345";
	/**
	 * Defaults to true; it is read through getIsAutoDServer and set through setIsAutoDServer
	 * rather than a fluent pair.
	 */
	private boolean autoDServer = true;

	public ManagerInfo() {
	}

	public ManagerInfo accessAccount(String account) {
		this.account = account;
		return this;
	}

	public String accessAccount() {
		return account;
	}

	public ManagerInfo accessPassword(String password) {
		this.password = password;
		return this;
	}

	public String accessPassword() {
		return password;
	}

	public ManagerInfo apiVersion(String apiVersion) {
		// Concatenating "" turns a null argument into the text "null" instead of storing null;
		// driverVersion does the same.
		this.apiVersion = apiVersion + "";
		return this;
	}

	public String apiVersion() {
		return apiVersion;
	}

	public ManagerInfo appid(String appid) {
		appId = appid;
		return this;
	}

	public String appid() {
		return appId;
	}

	public ManagerInfo authorise(boolean authorise) {
		this.authorise = authorise;
		return this;
	}

	public boolean authorise() {
		return this.authorise;
	}

	/**
	 * 清除设置的服务器数据
	 */
	public void clearTheSetServer() {
		// Only the set list is emptied; preferred servers are kept.
		servers.clear();
	}

	public int connectMethod() {
		return this.connectMethod;
	}

	public ManagerInfo crmSn(String sn) {
		this.crmSn = sn;
		return this;
	}

	public String crmSn() {
		return crmSn;
	}

	public ManagerInfo datas(Map dataMap) {
		// Entries are copied with putAll, so later keys overwrite earlier ones and the caller's
		// map stays separate; a null map throws NullPointerException.
		this.dataMap.putAll(dataMap);
		return this;
	}

	public Map datas() {
		// Returns the live map, so changes made by the caller show up here.
		return this.dataMap;
	}

	public ManagerInfo deviceSn(String sn) {
		this.deviceSn = sn;
		return this;
	}

	public String deviceSn() {
		return this.deviceSn;
	}

	public ManagerInfo driverVersion(String driverVersion) {
		this.driverVersion = driverVersion + "";
		return this;
	}

	public String driverVersion() {
		return driverVersion;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getAuthToken() {
		return this.authToken;
	}

	public int getChannel() {
		return channel;
	}

	public String getCustSequence() {
		return custSequence;
	}

	public String getDecodeID() {
		return decodeID;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public String getHardwareModel() {
		return hardwareModel;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public boolean getIsAutoDServer() {
		return this.autoDServer;
	}

	public String getMashanggouSign() {
		return mashanggouSign;
	}

	public String getProductionDate() {
		return productionDate;
	}

	public String getReaderCode() {
		return readerCode;
	}

	public String getReaderSN() {
		return readerSN;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSignRandom() {
		return signRandom;
	}

	public String getSignature() {
		return this.signature;
	}

	public String getTerminalSn() {
		return terminalSn;
	}

	public ManagerInfo host(String host) {
		this.host = host;
		return this;
	}

	public String host() {
		return this.host;
	}

	public ManagerInfo identity(Map identity) {
		// Stores the caller's map itself, unlike datas, which copies entries.
		this.identity = identity;
		return this;
	}

	public Map identity() {
		return this.identity;
	}

	public ManagerInfo isDecryptPhoto(boolean decryptPhoto) {
		this.decryptPhoto = decryptPhoto;
		return this;
	}

	/**
	 * Autoboxes the primitive, so the result is never null.
	 */
	public Boolean isDecryptPhoto() {
		return decryptPhoto;
	}

	public ManagerInfo key(String key) {
		this.key = key;
		return this;
	}

	public String key() {
		return key;
	}

	public ManagerInfo name(String name) {
		this.name = name;
		return this;
	}

	public String name() {
		return name;
	}

	public int port() {
		return port;
	}

	public ManagerInfo port(int port) {
		this.port = port;
		return this;
	}

	public ManagerInfo preferServer(ReaderServerInfo server) {
		// contains uses equals, so a server equal to one already listed is ignored and the first
		// one added stays preferred; setServer applies the same rule to the set list.
		if (!this.preferServers.contains(server)) {
			this.preferServers.add(server);
		}
		return this;
	}

	/**
	 * 返回最优服务器信息
	 *
	 * @return ReaderServerInfo对象
	 */
	public ReaderServerInfo preferServer() {
		// Returns the earliest-added server, or null when none has been added.
		return this.preferServers.size() > 0 ? (ReaderServerInfo) this.preferServers.get(0) : null;
	}

	public List preferServers() {
		return preferServers;
	}

	public ManagerInfo redisServer(String server) {
		redisServer = server;
		return this;
	}

	public String redisServer() {
		return redisServer;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * 设置连接方式
	 *
	 * @param method 连接方式
	 */
	public ManagerInfo setConnectMethod(int method) {
		this.connectMethod = method;
		return this;
	}

	public void setCustSequence(String custSequence) {
		this.custSequence = custSequence;
	}

	public void setDecodeID(String decodeID) {
		this.decodeID = decodeID;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public void setHardwareModel(String hardwareModel) {
		this.hardwareModel = hardwareModel;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public void setIsAutoDServer(boolean isAutoDServer) {
		this.autoDServer = isAutoDServer;
	}

	public void setMashanggouSign(String mashanggouSign) {
		this.mashanggouSign = mashanggouSign;
	}

	public void setProductionDate(String productionDate) {
		this.productionDate = productionDate;
	}

	/**
	 * 设置读写器标识码
	 *
	 * @param readerCode 标识码
	 */
	public void setReaderCode(String readerCode) {
		this.readerCode = readerCode;
	}

	public void setReaderSN(String readerSN) {
		this.readerSN = readerSN;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public ManagerInfo setServer(ReaderServerInfo server) {
		if (!this.servers.contains(server)) {
			this.servers.add(server);
		}
		return this;
	}

	public void setSignRandom(String signRandom) {
		this.signRandom = signRandom;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setTerminalSn(String terminalSn) {
		this.terminalSn = terminalSn;
	}

	/**
	 * 获取ManagerInfo内部设置的服务器
	 *
	 * @return
	 */
	public List theSetServer() {
		// Returns the live list, so callers can change it directly.
		return servers;
	}

	@Override
	public String toString() {
		// A blank name such as "  " falls back to host, which may itself be null.
		return (name == null || name.trim().length() == 0) ? this.host : this.name;
	}

	public ManagerInfo token(String token) {
		this.token = token;
		return this;
	}

	public String token() {
		return token;
	}

	/**
	 * Field order does not affect initialisation; both start null until key(String) or
	 * identity(Map) sets them.
	 */
	private String key;
	private Map identity;
}
