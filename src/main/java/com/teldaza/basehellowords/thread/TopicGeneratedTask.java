/*
 * Reorders the quiz questions in the background. It takes the items from dealQuestionWordItems,
 * shuffles them in place, and stores the same list back as the question items before reporting OK.
 */
package com.teldaza.basehellowords.thread;

import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;

import java.util.Collections;
import java.util.List;

public class TopicGeneratedTask extends GenericTask {

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		List<WordItem> tempItems = WordTestConstants.getInstance()
				.dealQuestionWordItems();
		// Collections.shuffle needs a modifiable list. An unmodifiable one makes it throw
		// UnsupportedOperationException.
		Collections.shuffle(tempItems);
		WordTestConstants.getInstance().setQuestionWordItems(tempItems);
		return TaskResult.OK; 
	}
}
