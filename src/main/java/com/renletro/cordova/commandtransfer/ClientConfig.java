package com.renletro.cordova.commandtransfer;

import android.app.Activity;
import android.content.Context;

import org.apache.cordova.CallbackContext;

/**
 *Client事件定义
 */
public class ClientConfig {

	/**
	 * These are mutable statics, so every instance and caller shares the same values.
	 */
	public static String SERVER_URL_BASE="";//服务器地址
	public static String SESSIION_ID="";//用户会话ID
	public static int COMMON_TYPE=4;//通讯类型
	public static String CUST_NUMBER = "";//用户证件号码
	public static boolean RUNNING_FLAG = false;//Client运行标志
	/**
	 * Milliseconds: 10*1000 is 10 seconds.
	 */
	public static int SERVER_WAIT_TIME = 10*1000;//阻塞状态长度
	/**
	 * Milliseconds: 15*60*1000 is 900000, or 15 minutes.
	 */
	public static int CMD_IDLE_TIMEOUT = 15*60*1000;//空闲机制
	
	
	/**
	 * The context argument is neither stored nor used.
	 */
	public ClientConfig(Activity context){
	}

	/**
	 * Client连接Server
	 * @param callbackContext 返回
	 * @param SessionId sessionId
	 * @param context 上下文
	 */
    public void  OnConnect(CallbackContext callbackContext,String  SessionId, Activity context){
    	
    }

    /**
     * Client断开
     * @param callbackContext 返回
     */
    public void OnDisconnect(CallbackContext callbackContext){
    	// Reports success to the JavaScript side, passing the literal "OnDisconnect" as the
    	// result.
    	callbackContext.success("OnDisconnect");
    }
    
    /**
     * 当Client处于空闲状态（Cmd等待中,Exception执行后,Return执行后）,设定时间到达时触发此消息 
     */
    public void OnIdle(){
    	
    }
    
    /**
     * Server返回消息
     * @param callbackContext 返回
     * @param jsonStr 内容
     */
    public void OnMessage(CallbackContext callbackContext,String jsonStr){
    	callbackContext.success(jsonStr);
    }
    
    /**
     * 发送成功方法
     * @param callbackContext
     * @param SuccrssInfo
     */
    public void OnSuccess(CallbackContext callbackContext,String SuccrssInfo){
    	callbackContext.success(SuccrssInfo);
    }
    
    /**
     * 发送异常回调
     * @param callbackContext
     * @param FailInfo
     */
    public void  OnFail(CallbackContext callbackContext,String FailInfo ){
    	// Routes FailInfo to the JavaScript error callback, not the success callback.
    	callbackContext.error(FailInfo);
    }

	/**
	 * 检测通讯状态
	 */
    public void OnNetWorkStatus(int SignalStrength,int CallStatus){
    	
    }
    
    /**
     * 发卡器状态检查
     * @param callbackContext 返回
     * @param _context 上下文
     */
    public void OncheckNetCardStatus(CallbackContext callbackContext,Context _context){
    	
    }

}
