/*
 * Carries a JSON document as the payload of a DataPackage frame, with a HEAD object holding CODE
 * and a BODY that is an object or an array. The overridden datas(byte...) decodes bytes in the
 * chosen encoding into root. datas() re-encodes root, so allBytes in the parent sends the current
 * JSON. JSON and encoding errors are printed and swallowed, leaving the document as it was.
 */
package com.renletro.integrationterminallibrary.utils.protocols;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONPackage extends DataPackage {

	private String encoding = "UTF-8";// 本地默认编码
	private JSONObject root = new JSONObject();
	
	public JSONPackage() {
		this("UTF-8");
	}
	
	public JSONPackage(String encoding) {
		this.encoding = encoding;
	}
	
	@Override
	public boolean needLog() {
		return false;
	}
	
	/**
	 * org.json getJSONObject throws when HEAD is missing, so the first call on a fresh package
	 * prints a stack trace and then adds an empty HEAD.
	 */
	private JSONObject head() {
		JSONObject head = null;
		try {
			head = root.getJSONObject("HEAD");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (head == null) {
			head = new JSONObject();
			try {
				root.put("HEAD", head);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return head;
	}
	
	public JSONPackage code(int code) {
		try {
			head().put("CODE", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Throws JSONException when CODE has not been set.
	 */
	public Integer code() throws JSONException {
		return head().getInt("CODE");
	}
	
	public JSONPackage body(JSONObject obj) {
		try {
			root.put("BODY", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public JSONObject body() {
		JSONObject jsonObject = null;
		try {
			jsonObject = root.getJSONObject("BODY");
		} catch (JSONException e) {
		}
		return jsonObject;
	}
	
	public JSONPackage body(JSONArray arr) {
		try {
			root.put("BODY", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * A BODY holding an array reads as null through body(), so this replaces it with a new object
	 * before adding the key.
	 */
	public JSONPackage body(String key, Object val) {
		JSONObject json = body();
		if (json == null) {
			json = new JSONObject();
			body(json);
		}
		if (!(json instanceof JSONObject)) {
			throw new RuntimeException("不能将值设置到 JSONArray 对象");
		}
		try {
			json.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public Object body(String key) {
		Object o = null;
		JSONObject json = body();
		if (json != null) {
			if (!(json instanceof JSONObject)) {
				throw new RuntimeException("不能从 JSONArray 对象获取值");
			}
			try {
				o = json.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return o;
	}
	
	/**
	 * parse goes through the three-argument overload, which is not overridden here, so its bytes
	 * land in the inherited field and do not rebuild root.
	 */
	@Override
	public DataPackage datas(byte... datas) {
		try {
			String str = new String(datas, encoding);
			try {
				root = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return this;
	}
	
	@Override
	public byte[] datas() {
		byte[] bytes;
		try {
			String str = root.toString();
			bytes = str.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes = new byte[0];
		}
		return bytes;
	}

}
