/*
 * Loads the course list for a bcid and language, first from the local database. If the database
 * has none, it fetches from the server, parses the JSON records, stores them and reads them back.
 * isCancelled is checked after each slow step, so a cancelled task returns -1 and onPostExecute
 * skips the callback. The callback receives the result code and the first loaded course.
 */
package com.teldaza.basehellowords.task;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.controller.CourseService;
import com.teldaza.basehellowords.db.CourseDbManager;
import com.teldaza.basehellowords.interfac.AsyncTaskCallback;
import com.teldaza.basehellowords.pojo.Course;

import java.util.HashMap;
import java.util.List;

public class GetCourseTask extends AsyncTask<Void, Void, Integer> {

	private List<Course> tempCourses;
	private AsyncTaskCallback mCallback;
	private String bcid;

	public GetCourseTask(String bcid) {
		this.bcid = bcid;
	}

	/**
	 * Returns -1 when cancelled, 1 when courses were found in the database,
	 * 2 when they were fetched from the server and 3 when fetching failed.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		CourseDbManager dbManager = new CourseDbManager();
		String laguage = MyApplication.getInstance().getLanguage();
		int result = 1;
		if (isCancelled()) {
			return -1;
		} else {
			tempCourses = dbManager.queryAllCourse(bcid, laguage);
			if (isCancelled()) {
				return -1;
			} else {
				// A non-empty database hit returns 1 at once, without any network call.
				if (tempCourses != null && tempCourses.size() > 0) {
					return result;
				} else {
					CourseService service = new CourseService();
					HashMap<String, String> resultMap = service.getCourse(
							MyApplication.getInstance().getEmail(), laguage,
							MyApplication.getInstance().getProductId(), null);
					if (isCancelled()) {
						return -1;
					} else {
						// Boolean.valueOf is true only for the text "true", ignoring case, so a
						// missing or null "Success" entry counts as failure and yields 3.
						if (resultMap != null
								&& Boolean.valueOf(resultMap.get("Success"))) {
							// result is set to 2 before parsing; the catch sets 3 if parsing or
							// storing throws.
							result = 2;
							try {
								Gson gson = new Gson();
								String record = resultMap.get("Records");
								tempCourses = gson
										.fromJson(
												record.toString(),
												new TypeToken<List<Course>>() {
												}.getType());
								dbManager.insertCourses(tempCourses);
								// Rereads with a null bcid after inserting, so the course passed
								// to the callback comes from the database, not from the parsed
								// JSON.
								tempCourses = dbManager.queryAllCourse(
										null, laguage);
								if (isCancelled()) {
									return -1;
								}
							} catch (Exception e) {
								e.printStackTrace();
								result = 3;
							}
						} else {
							if (isCancelled()) {
								return -1;
							} else {
								result = 3;
							}
						}
					}
				}
			}

		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// For example, a server fetch that succeeds calls taskFinished(1, 2, first course). If
		// nothing was loaded, the third argument is null.
		if (!isCancelled() && result.intValue() != -1 && mCallback != null) {
			mCallback
					.taskFinished(
							1,
							result, 
							tempCourses != null && !tempCourses.isEmpty() ? tempCourses.get(0) : null
							);
		}
	}

	/**
	 * Must be set before the task finishes; if it is null at that point, the result is dropped
	 * silently.
	 */
	public void setmCallback(AsyncTaskCallback mCallback) {
		this.mCallback = mCallback;
	}
}
