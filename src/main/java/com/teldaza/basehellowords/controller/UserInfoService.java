/*
 * Wraps the app's account, product-list, version-check, banner and device-registration requests to
 * a remote service. Each method builds a list of form fields, posts it through HttpUtils.doPost to
 * a path under a fixed base, and turns the returned text into a HashMap or list. The results
 * follow one pattern: null when nothing came back or parsing failed, a map with Success "fail"
 * plus Message when the server rejected the call, and otherwise the fields the server sent. The
 * class keeps no state, so its methods can be called in any order.
 */
package com.teldaza.basehellowords.controller;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.pojo.Advert;
import com.teldaza.basehellowords.pojo.AdvertBean;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.GsonUtils;
import com.teldaza.basehellowords.utils.HttpUtils;
import com.teldaza.basehellowords.utils.MD5Utils;
import com.teldaza.basehellowords.utils.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息管理业务
 */
public class UserInfoService {
	/**
	 * Sends the credentials and, on success, returns the fields of the response's User object as
	 * strings.
	 */
	public HashMap<String, String> login(String email, String pwd,
			String language, String productID) {
		HashMap<String, String> map = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// apkey goes out empty here, while the guest calls sign it with an MD5 digest.
		postParams.add(new BasicNameValuePair("apkey", ""));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("password", pwd));
		postParams.add(new BasicNameValuePair("productID", productID));
		String result = HttpUtils.doPost(postParams, "user/login",
				"http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
		// An empty or missing response skips parsing, so the method returns null.
		if (!StringUtil.isEmpty(result)) {
			try {
				HashMap<String, String> resultMap = new HashMap<String, String>();
				JSONObject jsonObj = new JSONObject(result);
				boolean validatePass = jsonObj.getBoolean("Success");
				if (validatePass) {
					JSONObject json = jsonObj.getJSONObject("User");
					Gson gson = new Gson();
					// On success the map holds only the User fields and no Success key, so callers
					// tell the two outcomes apart by looking for Success equal to "fail".
					resultMap = gson.fromJson(json.toString(),
							new TypeToken<HashMap<String, String>>() {
							}.getType());
				} else {
					// On rejection the map carries the fixed flag "fail" and the server's Message
					// text.
					resultMap.put("Success", "fail");
					resultMap.put("Message", jsonObj.getString("Message"));
				}
				map = resultMap;
			} catch (JSONException e) {
				// A malformed body, or a missing Success, User or Message key, ends here and
				// leaves map null.
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * The suppression covers the locale-free toUpperCase on the digest below.
	 */
	@SuppressLint("DefaultLocale")
	public HashMap<String, String> guestLogin(String mckey, String language,
			String productID) {
		try {
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// The digest covers productID, then mckey, then a fixed suffix, and is uppercased
			// before sending, so changing the order or the case changes the value sent.
			String apkey = MD5Utils.getMD5(productID + mckey + "YOUR_APKEY_SALT");
			postParams.add(new BasicNameValuePair("apkey", apkey.toUpperCase()));
			postParams.add(new BasicNameValuePair("language", language));
			postParams.add(new BasicNameValuePair("mckey", mckey));
			postParams.add(new BasicNameValuePair("productID", productID));
			String result = HttpUtils.doPost(postParams,
					"user/anonymity/create", "http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
			if (!StringUtil.isEmpty(result)) {
				try {
					HashMap<String, String> resultMap = new HashMap<String, String>();
					JSONObject jsonObj = new JSONObject(result);
					boolean validatePass = jsonObj.getBoolean("Success");
					if (validatePass) {
						JSONObject json = jsonObj.getJSONObject("User");
						Gson gson = new Gson();
						resultMap = gson.fromJson(json.toString(),
								new TypeToken<HashMap<String, String>>() {
								}.getType());
						// Returns from inside the try, so the null at the end is reached only on
						// failure.
						return resultMap;
					} else {
						resultMap.put("Success", "fail");
						resultMap.put("Message", jsonObj.getString("Message"));
						return resultMap;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached on an empty response, a JSON error or a missing MD5 algorithm.
		return null;
	}

	/**
	 * Same parsing as login, but no apkey is sent.
	 */
	public HashMap<String, String> register(String email, String pwd,
			String language, String productID, String uniqueCode) {
		HashMap<String, String> map = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("password", pwd));
		// The productID is sent under "comefrom" and uniqueCode under "mckey".
		postParams.add(new BasicNameValuePair("comefrom", productID));
		postParams.add(new BasicNameValuePair("mckey", uniqueCode));
		String result = HttpUtils.doPost(postParams, "user/register",
				"http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
		if (!StringUtil.isEmpty(result)) {
			try {
				HashMap<String, String> resultMap = new HashMap<String, String>();
				JSONObject jsonObj = new JSONObject(result);
				boolean validatePass = jsonObj.getBoolean("Success");
				if (validatePass) {
					JSONObject json = jsonObj.getJSONObject("User");
					Gson gson = new Gson();
					resultMap = gson.fromJson(json.toString(),
							new TypeToken<HashMap<String, String>>() {
							}.getType());
				} else {
					resultMap.put("Success", "fail");
					resultMap.put("Message", jsonObj.getString("Message"));
				}
				map = resultMap;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Registers an account for a guest identified by mckey, sending both email and nemail.
	 */
	@SuppressLint("DefaultLocale")
	public HashMap<String, String> guestRegister(String mckey, String email,
			String nemail, String pwd, String language, String productID) {
		try {
			// The digest input is productID, mckey, nemail, email, pwd and the suffix, in that
			// order, so every one of these fields affects the signature.
			String apkey = MD5Utils.getMD5(productID + mckey + nemail + email
					+ pwd + "YOUR_APKEY_SALT");
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair("apkey", apkey.toUpperCase()));
			postParams.add(new BasicNameValuePair("language", language));
			postParams.add(new BasicNameValuePair("email", email));
			postParams.add(new BasicNameValuePair("nemail", nemail));
			postParams.add(new BasicNameValuePair("password", pwd));
			postParams.add(new BasicNameValuePair("productID", productID));
			postParams.add(new BasicNameValuePair("mckey", mckey));
			String result = HttpUtils.doPost(postParams,
					"user/anonymity/register", "http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
			if (!StringUtil.isEmpty(result)) {
				try {
					HashMap<String, String> resultMap = new HashMap<String, String>();
					JSONObject jsonObj = new JSONObject(result);
					boolean validatePass = jsonObj.getBoolean("Success");
					if (validatePass) {
						JSONObject json = jsonObj.getJSONObject("User");
						Gson gson = new Gson();
						resultMap = gson.fromJson(json.toString(),
								new TypeToken<HashMap<String, String>>() {
								}.getType());
					} else {
						resultMap.put("Success", "fail");
						resultMap.put("Message", jsonObj.getString("Message"));
					}
					// Both the User map and the fail map leave through this return.
					return resultMap;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the other calls, the whole response body, not a nested User object, becomes the
	 * string map.
	 */
	public HashMap<String, String> forgetPwd(String email, String language,
			String productID) {
		HashMap<String, String> map = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("apkey", ""));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("productID", productID));
		String result = HttpUtils.doPost(postParams, "user/passwordBack",
				"http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
		if (!StringUtil.isEmpty(result)) {
			Gson gson = new Gson();
			HashMap<String, String> resultMap = new HashMap<String, String>();
			// Gson reads every top-level field into the map, so Success and Message appear as the
			// server spelled them.
			resultMap = gson.fromJson(result.toString(),
					new TypeToken<HashMap<String, String>>() {
					}.getType());
			map = resultMap;
		}
		return map;
	}
	
	
	/**
	 * Returns Message, plus Results as raw JSON array text that the caller must parse itself.
	 */
	public HashMap<String,String> getAppCommend(String language, String productID) {
		HashMap<String,String> resultMap = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("apkey", ""));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productID));
		String result = HttpUtils.doPost(postParams, "product/list",
				"http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
		// Logs the raw response at error level on every call, including a null one.
		Log.e("getAppCommend result----------",  "" +result);
		if (!StringUtil.isEmpty(result)) {
			try {
				resultMap = new HashMap<String, String>();
				JSONObject jsonObj = new JSONObject(result);
				resultMap.put("Message", jsonObj.getString("Message"));
				// Any missing key throws, and the catch below then drops the partly filled map.
				resultMap.put("Results", jsonObj.getJSONArray("Results").toString());
			} catch (JSONException e) {
				e.printStackTrace();
				// The map is reset to null so a caller never sees only Message without Results.
				resultMap = null;
			}
		}
		return resultMap;
	}
	
	/**
	 * 获取服务器最新版本的信息
	 */
	public HashMap<String,String> getCurrentVersion(String language,String productID, String versionCode){
		// The productID is sent under "name" and the versionCode under "version".
		HashMap<String,String> resultMap = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("name", productID));
		postParams.add(new BasicNameValuePair("version", versionCode));
		// This call uses the short timeouts, so a slow server gives null sooner than the other
		// calls do.
		String result = HttpUtils.doPost(postParams, "version/check",
				"http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT_SHORT, Constants.SO_TIMEOUT_SHORT);
		if (!StringUtil.isEmpty(result)) {
			try {
				resultMap = new HashMap<String, String>();
				JSONObject jsonObj = new JSONObject(result);
				boolean Success = jsonObj.getBoolean("Success");
				// Success is stored as the text "true" or "false", and it is the only key when the
				// check fails.
				resultMap.put("Success", String.valueOf(Success));
				if(Success){
					resultMap.put("Message", jsonObj.getString("Message"));
					resultMap.put("AppURL", jsonObj.getString("AppURL"));
					// Must is kept as the server's text, with no conversion to a boolean.
					resultMap.put("Must", jsonObj.getString("Must"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				resultMap = null;
			}
			}
		return resultMap;
	}
	
	/**
	 * Returns the advert records only when the response parses and reports success, and null
	 * otherwise.
	 */
	public List<Advert> getBanners(String language,String productID, String uID){
		List<Advert> resultList = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("apkey", ""));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productID));
		postParams.add(new BasicNameValuePair("uID", uID));
		String result = HttpUtils.doPost(postParams, "adv/list",
				"http://api.service.example/wordpass/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
		Log.e("getBanners result----------",  ":" +result);
		if (!StringUtil.isEmpty(result)) {
			// Parsing goes through the shared GsonUtils instance straight into AdvertBean, not
			// through JSONObject.
			AdvertBean advertbean =GsonUtils.getInstance().fromJson(result, AdvertBean.class);
			if(advertbean != null && advertbean.isSuccess()){
				resultList = advertbean.getRecords();
			}
		}
		return resultList;
	}
	
	/**
	 * Posts the device identifiers to "device/register" under a different base path than the other
	 * calls.
	 */
	public void setLabel(String language, String device_uuid, String device_name, String device_token, String mail, String uid, String code){
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("apkey", ""));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("code", code));
		postParams.add(new BasicNameValuePair("device_uuid", device_uuid));
		postParams.add(new BasicNameValuePair("device_name", device_name));
		postParams.add(new BasicNameValuePair("device_token", device_token));
		postParams.add(new BasicNameValuePair("uid", uid));
		postParams.add(new BasicNameValuePair("mail", mail));
		// The response is discarded, so a failed request leaves no trace for the caller.
		HttpUtils.doPost(postParams, "device/register",
				"http://api.service.example/hpns/", Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
	}
}
