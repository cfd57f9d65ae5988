/*
 * Exposes a Cordova plugin that relays command polling and result reporting between the web page
 * and a server over HTTP GET through Volley. execute hands each action to a new thread:
 * startCheckMsg records the server URL and session and polls checkCmd, while resultReturn,
 * resultException and resultWait reuse the URL and session stored by that earlier call. Every
 * request is built by CmdStringRequest.getRequest, which adds the session cookie and retry policy
 * and routes the body or error to an OnResponse. Each handler treats a JSON header.code of 0 as
 * success and reports other outcomes to the callback as errors.
 */
package com.renletro.cordova.commandtransfer;

import android.os.Environment;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * volley访问metat协议
 * 
 */
public class CommandTransferClient extends CordovaPlugin {
	/**
	 * Set only by startCheckMsg, with the fixed path suffix appended; the other actions read it,
	 * so startCheckMsg must run first.
	 */
	private String mServerUrl;
	/**
	 * Sent both as the distination parameter and as the JSESSIONID cookie.
	 */
	private String mSessionId = "";
	private static String tag = CommandTransferClient.class.getSimpleName();
	private RequestQueue mRequestQueue;
    private final static long WAITTIME = 30000;
    /**
     * Static so that the static nested CmdStringRequest can log through it.
     */
    private static CmdLog mCmdLog;

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Log files go under external storage in sunrise/CmdLog/, and logs from days other than
        // today are deleted because allowMultiFile is false.
        mCmdLog = CmdLog.initCmdLog(Environment.getExternalStorageDirectory().getAbsolutePath()+"/sunrise/CmdLog/", false);
        mRequestQueue = Volley.newRequestQueue(cordova.getActivity());
        mRequestQueue.start();
    }
    
	@Override
	public void onDestroy() {
		// Stops the queue's dispatchers, so requests still pending are not processed after this.
		mRequestQueue.stop();
		super.onDestroy();
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		Log.d(tag, "execute:"+action);
		try {
            // URLDecoder only makes the logged args readable; UTF-8 is always supported, but the
            // checked exception must still be caught.
            Log.d(tag,"args:"+ URLDecoder.decode(args.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		// Each call runs on a new thread and execute returns true at once, so every outcome
		// reaches JavaScript through callbackContext; an action not listed here still returns
		// true, but its callback is never answered.
		new Thread(){
			public void run() {
                    try {
                        if(action.equals("startCheckMsg")){
                            // args[0] is the server base and args[1] the session id; with base "B"
                            // the prefix becomes "B!sale/rwcard/~java/RWCardCmdTrans." and each
                            // endpoint name is appended to it.
                            mSessionId = args.getString(1);
                            mServerUrl = args.getString(0);
                            mServerUrl =mServerUrl+ "!sale/rwcard/~java/RWCardCmdTrans.";
                            requestPush(callbackContext,mServerUrl,mSessionId);
                        }else if(action.equals("resultReturn")){
                            resultReturn(callbackContext,mServerUrl,mSessionId,args.getString(0));
                        }else if(action.equals("resultException")){
                            resultException(callbackContext, mServerUrl,mSessionId,args.getString(0));
                        }else if(action.equals("resultWait")){
                            resultWait(callbackContext, mServerUrl,mSessionId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A JSONException from a missing argument lands here and is reported as an
                        // error.
                        callbackContext.error(e.getMessage());
                    }
			}
		}.start();
		return true;
	}


	/**
	 * Bridges the Volley listeners in CmdStringRequest to the per-action handling of a response
	 * body or failure message.
	 */
	interface OnResponse {
		void success(String response);

		void error(String msg);

	}

	private void requestPush(final CallbackContext callbackContext,final String serverUrl,final String sessionId) {
        // 轮询
        String url = serverUrl+"checkCmd?fetchTypes=0,1,2,3,4&distination=" + sessionId+ "&time="+(new Date().getTime());
        CmdStringRequest checkCmdRequest = CmdStringRequest.getRequest(url, sessionId, new OnResponse() {

            @Override
            public void success(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject header = data.getJSONObject("header");
                    
                    int msgcode = header.getInt("code");
                    // Only header.code 0 counts as success; any other code, a missing header or a
                    // non-JSON body fails the call, and success passes back the raw body text.
                    if (msgcode == 0) {
                        callbackContext.success(response);
                    } else {
                        callbackContext.error("header.code:"+msgcode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(""+e.getMessage());
                }
            }

            @Override
            public void error(String msg) {
                callbackContext.error(msg);
            }
        });
        mRequestQueue.add(checkCmdRequest);
    }

	private void resultReturn(final CallbackContext callbackContext,final String serverUrl,final String sessionId,final String result) {
        // The result text is appended to the query as given, without URL encoding.
        String url = serverUrl+"resultReturned?result=" + result + "&distination=" + sessionId;
        // maskSession hides the session id in the logged URL only; the request itself still
        // carries it.
        mCmdLog.log("return to server: "+maskSession(url, sessionId));
        CmdStringRequest checkCmdRequest = CmdStringRequest.getRequest(url, sessionId, new OnResponse() {

            @Override
            public void success(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject header = data.getJSONObject("header");
                    int msgcode = header.getInt("code");
                    if (msgcode == 0) {
                        mCmdLog.log("return to server: success");
                        callbackContext.success(response);
                    } else {
                        mCmdLog.log("return to server: fail->header.code:"+msgcode);
                        callbackContext.error("header.code:"+msgcode);
                    }
                } catch (Exception e) {
                	mCmdLog.log(e);
                    e.printStackTrace();
                    callbackContext.error(""+e.getMessage());
                }
            }

            @Override
            public void error(String msg) {
            	mCmdLog.log("return to server: fail->"+msg);
                callbackContext.error(msg);
            }
        });
        mRequestQueue.add(checkCmdRequest);
    }

	private void resultException(final CallbackContext callbackContext,final String serverUrl,final String sessionId,final String exception) {
        String url = serverUrl+"resultException?result=" + exception + "&distination=" + sessionId;
        mCmdLog.log("exception to server: "+maskSession(url, sessionId));
        CmdStringRequest checkCmdRequest = CmdStringRequest.getRequest(url, sessionId, new OnResponse() {

            @Override
            public void success(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject header = data.getJSONObject("header");
                    int msgcode = header.getInt("code");
                    if (msgcode == 0) {
                    	mCmdLog.log("exception to server: success");
                        // Unlike resultReturn, success sends no body back to JavaScript.
                        callbackContext.success();
                    } else {
                    	mCmdLog.log("exception to server: fail->header.code:"+msgcode);
                        callbackContext.error("header.code:"+msgcode);
                    }
                } catch (Exception e) {
                	mCmdLog.log(e);
                    e.printStackTrace();
                    callbackContext.error(""+e.getMessage());
                }finally{
                	// Runs after either branch, so every reply body reaching this handler is
                	// logged.
                	mCmdLog.log("获取成功返回: "+ response);
                }
            }

            @Override
            public void error(String msg) {
                callbackContext.error(msg);
                mCmdLog.log("获取错误返回: "+ msg);
            }
        });
        mRequestQueue.add(checkCmdRequest);
    }

	private void resultWait(final CallbackContext callbackContext,final String serverUrl,final String sessionId) {
        // WAITTIME of 30000 ms is passed to the server as waitTime.
        String url = serverUrl+"resultWait?waitTime=" + WAITTIME + "&distination=" + sessionId;
        mCmdLog.log("wait to server: "+maskSession(url, sessionId));
        CmdStringRequest checkCmdRequest = CmdStringRequest.getRequest(url, sessionId, new OnResponse() {

            @Override
            public void success(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject header = data.getJSONObject("header");
                    int msgcode = header.getInt("code");
                    if (msgcode == 0) {
                        callbackContext.success();

                    } else {
                        callbackContext.error("header.code:"+msgcode);
                    }
                } catch (Exception e) {
                    mCmdLog.log(e);
                    e.printStackTrace();
                    callbackContext.error(""+e.getMessage());
                }finally{
                	mCmdLog.log("获取返回: "+ response);
                }
            }

            @Override
            public void error(String msg) {
                callbackContext.error(msg);
            }
        });
        mRequestQueue.add(checkCmdRequest);
    }
    
    private static String maskSession(String url, String sessionId) {
        // A null or empty session leaves nothing to mask, so the url is returned unchanged.
        if (url == null || sessionId == null || sessionId.length() == 0) {
            return url;
        }
        // For example "...&distination=abc" becomes "...&distination=***"; only this exact
        // "distination=" spelling is matched.
        return url.replace("distination=" + sessionId, "distination=***");
    }

    static class CmdStringRequest extends StringRequest{
    	/**
    	 * Backs getHeaders, which returns this same map, so entries put into getHeaders() in
    	 * getRequest become the headers Volley sends.
    	 */
    	private HashMap<String, String> mHeader = new HashMap<String, String>();

		public CmdStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(url, listener, errorListener);
		}
		
		public static CmdStringRequest getRequest(final String url,String sessionId,final OnResponse onResponse){
			CmdStringRequest stringRequest = new CmdStringRequest(url, new Response.Listener<String>() {
	            @Override
	            public void onResponse(String response) {
	                Log.d(tag, "" + response);
	                mCmdLog.log("所有请求结果>>" + response);
	                try {
	                    // For URLs other than polls the body is parsed only to log a JSON failure;
	                    // the parsed object is discarded and onResponse.success runs either way.
	                    if (!url.contains("checkCmd")) {
	                        JSONObject data = new JSONObject(response);
	                    }
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                    mCmdLog.log("请求失败>>" + e.getMessage());
	                }
	                onResponse.success(response);
	            }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	mCmdLog.log("请求失败>>" + error.getLocalizedMessage());
		            error.printStackTrace();
		            // Network failures, timeouts after the retry and HTTP statuses outside 2xx all
		            // arrive here.
		            onResponse.error(error.getMessage());
		        }
	        });
			// Poll requests are not logged when sent; their responses are still logged in
			// onResponse.
			if (!url.contains("checkCmd")){
				mCmdLog.log("发送请求>>" + maskSession(url, sessionId));
			}
	        // Timeout 30000 ms with one retry and backoff 1.2, so the retry waits 30000 + 30000 ×
	        // 1.2 = 66000 ms.
	        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.2f));
	        try {
	            // The put takes effect because getHeaders is overridden to return the mutable
	            // mHeader; AuthFailureError is only declared by that signature and this override
	            // never throws it.
	            stringRequest.getHeaders().put("Cookie","JSESSIONID="+sessionId);
	        } catch (AuthFailureError e) {
	            e.printStackTrace();
	        }
	        return stringRequest;
		}
		
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return mHeader;
		}
		
		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			// Delegates unchanged to StringRequest, which decodes the body using the charset from
			// the response headers.
			return super.parseNetworkResponse(response);
		}
    }
}
