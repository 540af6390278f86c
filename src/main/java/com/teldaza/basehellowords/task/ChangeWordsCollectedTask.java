package com.teldaza.basehellowords.task;

import android.os.AsyncTask;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.service.DealingTaskResult;

/**
 * Use asynchronous task to change whether to collect word task.
 */

public class ChangeWordsCollectedTask extends AsyncTask<Void, Integer, Long> {
	private WordItem wordItem;
	private int flag;
	private DealingTaskResult dealingTaskResult;

	/**
	 * dealingTaskResult must not be null; onPostExecute calls it without a check.
	 */
	public ChangeWordsCollectedTask(WordItem wordItem, int flag, DealingTaskResult dealingTaskResult) {
		this.wordItem = wordItem;
		this.flag = flag;
		this.dealingTaskResult = dealingTaskResult;
	}

	@Override
	protected Long doInBackground(Void... params) {
		WordDbManager mDbManager = new WordDbManager();
		Long result =mDbManager.updateOrInsertNewWord(MyApplication.getInstance().getUid(), wordItem,
				System.currentTimeMillis() / 1000 + "", flag);
		return result;
	}
	
	@Override
	protected void onPostExecute(Long aLong) {
		super.onPostExecute(aLong);
		// Runs on the UI thread with task code 1, the database result and the changed word.
		dealingTaskResult.onTaskFinished(1, aLong, wordItem);
	}

}
