/*
 * Client for the learning server. Every public method builds a form of string parameters, posts it
 * through HttpUtils.doPost to a path under Constants.WEB_SITE with the shared timeouts, and turns
 * the reply into either one string or a map. Lists of categories, courses, check points and words
 * come back through parseRecords as a map whose "Records" is still a JSON array string for the
 * caller to parse. Version and download URL lookups go through getValue instead. The three sync
 * methods share one private sync routine that sends rows as Gson JSON. No state is kept, and each
 * call blocks on the network, so it belongs off the UI thread.
 */
package com.teldaza.basehellowords.controller;

import com.google.gson.Gson;
import com.teldaza.basehellowords.pojo.CheckPointProgress;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.HttpUtils;
import com.teldaza.basehellowords.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程、课节、单词及学习记录的业务
 */
public class CourseService {

	public CourseService() {
	}

	/**
	 * @return the raw ad JSON (ImageUrl, ImageLink, RetentionTime, Enabled), or null
	 */
	public String getAdInfo(String language, String productId, String model,
			int width, int height) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		postParams.add(new BasicNameValuePair("model", model));
		postParams.add(new BasicNameValuePair("width", String.valueOf(width)));
		postParams.add(new BasicNameValuePair("height", String.valueOf(height)));
		String result = HttpUtils.doPost(postParams, "adv/start",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT);
		// An empty body and a failed request both give null, so callers see one "no ad" case; the
		// JSON itself is not checked here.
		return StringUtil.isEmpty(result) ? null : result;
	}

	public HashMap<String, String> getCourseCategory(String email,
			String language, String productId) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		// withSuccess is true, so the map always carries "Success" as "true" or "false" for the
		// caller to check.
		return parseRecords(HttpUtils.doPost(postParams, "course/category",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), true);
	}

	/**
	 * @param bcid the category whose courses are wanted, or null for all
	 */
	public HashMap<String, String> getCourse(String email, String language,
			String productId, String bcid) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		// Left out entirely when null rather than sent empty, so the server receives no bcid field
		// at all.
		if (bcid != null) {
			postParams.add(new BasicNameValuePair("bcid", bcid));
		}
		// course/list uses the same parsing as the category list, so its map also carries
		// "Success".
		return parseRecords(HttpUtils.doPost(postParams, "course/list",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), true);
	}

	public HashMap<String, String> getCheckPoint(String email, String language,
			String productId, String bid) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		postParams.add(new BasicNameValuePair("bid", bid));
		return parseRecords(HttpUtils.doPost(postParams, "checkpoint/list",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), true);
	}

	/**
	 * @return the course's current version, or null
	 */
	public String getBidVersion(String email, String productId, String bid) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("productID", productId));
		postParams.add(new BasicNameValuePair("bid", bid));
		// getValue returns null unless the reply has Success true and a "Version" key.
		return getValue(HttpUtils.doPost(postParams, "course/version",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), "Version");
	}

	/**
	 * @return the check point's version "a.b.c", or null
	 */
	public String getCpidVersion(String email, String productId, String cpid) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("productID", productId));
		postParams.add(new BasicNameValuePair("cpid", cpid));
		// Same request shape as getBidVersion, keyed by cpid; the version string is returned as
		// sent, not parsed.
		return getValue(HttpUtils.doPost(postParams, "checkpoint/version",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), "Version");
	}

	public HashMap<String, String> getWord(String cpid, String email,
			String language, String productId) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("cpid", cpid));
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		// withSuccess is false: a successful reply has no "Success" key, so callers test for the
		// value "fail" instead.
		return parseRecords(HttpUtils.doPost(postParams, "word/list",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), false);
	}

	public HashMap<String, String> getWordDetails(List<WordItem> items,
			String email, String language, String productId) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The whole list becomes one JSON array string in a single form field, with Gson naming
		// each element's keys after WordItem's fields.
		postParams.add(new BasicNameValuePair("records", new Gson().toJson(items)));
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		return parseRecords(HttpUtils.doPost(postParams, "word/details",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), false);
	}

	/**
	 * @param path "data/&lt;bid&gt;/&lt;cpid&gt;.zip" or an audio path
	 * @return the URL to fetch the resource from, or null
	 */
	public String getRealDownloadUrl(String email, String language,
			String productId, String path) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		postParams.add(new BasicNameValuePair("path", path));
		// The result is only a URL; fetching the resource itself is left to the caller.
		return getValue(HttpUtils.doPost(postParams, "resource/url",
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), "Url");
	}

	/**
	 * @param changed the progress rows changed locally, or null when none changed
	 */
	public HashMap<String, String> syscCheckPoint(List<CheckPointProgress> changed,
			String email, String language, String productId, String bid) {
		// Check point sync reports failure only as "Success" = "fail"; the new-word sync below is
		// the one that returns "true" or "false".
		return sync("checkpoint/sync", changed, email, language, productId, bid, false);
	}

	public HashMap<String, String> syscNewWord(List<WordItem> items, String email,
			String language, String productId, String bid) {
		return sync("newword/sync", items, email, language, productId, bid, true);
	}

	public HashMap<String, String> syscWord(List<WordItem> items, String email,
			String language, String productId, String bid) {
		return sync("word/sync", items, email, language, productId, bid, false);
	}

	/** Posts the records (none when null) of a course to a sync path and parses the answer. */
	private HashMap<String, String> sync(String path, List<?> records, String email,
			String language, String productId, String bid, boolean withSuccess) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// A null list sends no records field at all, which differs from an empty list, sent as
		// "[]".
		if (records != null) {
			postParams.add(new BasicNameValuePair("records", new Gson().toJson(records)));
		}
		postParams.add(new BasicNameValuePair("email", email));
		postParams.add(new BasicNameValuePair("language", language));
		postParams.add(new BasicNameValuePair("productID", productId));
		postParams.add(new BasicNameValuePair("bid", bid));
		return parseRecords(HttpUtils.doPost(postParams, path,
				Constants.WEB_SITE, Constants.REQUEST_TIMEOUT, Constants.SO_TIMEOUT), withSuccess);
	}

	/**
	 * Turns {"Success":..,"Message":..,"Records":[..]} into a map holding "Records" as a JSON array
	 * string and "Message". With withSuccess "Success" is "true"/"false"; without it a success
	 * carries no "Success" key and a failure has "Success" = "fail".
	 *
	 * @return null when the body is empty or not JSON
	 */
	private HashMap<String, String> parseRecords(String result, boolean withSuccess) {
		// Covers both a failed request, where doPost returned null, and an empty 200 body.
		if (StringUtil.isEmpty(result)) {
			return null;
		}
		try {
			HashMap<String, String> resultMap = new HashMap<String, String>();
			JSONObject jsonObj = new JSONObject(result);
			// optBoolean gives false when "Success" is missing, so a reply without it counts as a
			// failure.
			boolean success = jsonObj.optBoolean("Success");
			if (withSuccess) {
				resultMap.put("Success", String.valueOf(success));
			} else if (!success) {
				resultMap.put("Success", "fail");
			}
			// optString stores "" rather than null when the reply has no Message.
			resultMap.put("Message", jsonObj.optString("Message"));
			JSONArray records = jsonObj.optJSONArray("Records");
			// A missing or non-array Records leaves the key out, so callers must allow
			// map.get("Records") to be null.
			if (records != null) {
				resultMap.put("Records", records.toString());
			}
			return resultMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return the string under key of a successful reply, or null
	 */
	private String getValue(String result, String key) {
		if (StringUtil.isEmpty(result)) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(result);
			// A failed reply gives null even when it carries the key.
			if (jsonObj.optBoolean("Success")) {
				// getString throws when the key is absent, and the catch below turns that into
				// null too.
				return jsonObj.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
