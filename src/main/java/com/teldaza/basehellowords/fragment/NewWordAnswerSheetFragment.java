/*
 * Shows the same answer-sheet grid and confirmation dialogs as the regular test, but grades a
 * new-word test only in memory. The background task marks each question correct or wrong by index,
 * looks up each word's new-word status, and stores the counts. It then sorts correct items first
 * and always sets the next-step code to 0. Its only WordDbManager call is queryNewWordStatus, and
 * no broadcast is sent. On success it opens AnswerResultActivity when hosted by
 * NewWordTestActivity; otherwise it returns RESULT_OK with selectItem -1, and it finishes the
 * activity in both cases.
 */
package com.teldaza.basehellowords.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.AnswerResultActivity;
import com.teldaza.basehellowords.activity.BaseFragment;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.NewWordTestActivity;
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.adapter.AnswerSheetAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class NewWordAnswerSheetFragment extends BaseFragment {
	private GridView mGv;
	private Button mSeeResult;
	private List<WordItem> wordItems;
	private AnswerSheetAdapter mAdapter;
	/**
	 * Static cache used by getInstance; setEmpty resets it so the next getInstance call creates a
	 * fresh fragment.
	 */
	private static NewWordAnswerSheetFragment mFragment=null;
	private GenericTask mAnswerResultTask;
	public static NewWordAnswerSheetFragment getInstance() {
		if (mFragment == null) {
			mFragment = new NewWordAnswerSheetFragment();
		}
		return mFragment;
	}

	public void setEmpty() {
		mFragment = null;
	}

	public static NewWordAnswerSheetFragment newInstance() {
		return new NewWordAnswerSheetFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the list object held by WordTestConstants, so the later sort in the grading task
		// changes this grid's order too.
		wordItems = WordTestConstants.getInstance().getQuestionWordItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_answer_sheet, container,
				false);
		initView(view);
		initListener();
		return view;
	}

	private void initView(View view) {
		mGv = (GridView) view.findViewById(R.id.word_test_answer_sheet_gv);
		mSeeResult = (Button) view.findViewById(R.id.word_test_answer_sheet_btn);
		if (wordItems != null) {
			mAdapter = new AnswerSheetAdapter(getActivity(), wordItems);
			mGv.setAdapter(mAdapter);
		}
	}

	private void initListener() {
		mSeeResult.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WordTestConstants constants = WordTestConstants.getInstance();
				int size = constants.getQuestionWordItems().size();
				int qSize = constants.getSelectQuestions().size();
				// An answer count below the question count means unanswered questions, so a
				// different warning text is shown; cancelling only dismisses the dialog.
				if (qSize < size) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							getActivity());
					dialog.setMessage(R.string.question_dialog);
					dialog.setPositiveButton(R.string.btn_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									answerResult();
								}
							});
					dialog.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							getActivity());
					dialog.setMessage(R.string.confim_question_dialog);
					dialog.setPositiveButton(R.string.btn_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									answerResult();
								}
							});
					dialog.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			}
		});
	}
	/**
	 * The null check covers a view that was built while wordItems was null, in which case no
	 * adapter exists.
	 */
	public void updataView(){
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	private void answerResult(){
		// Refuses a new grading run while the previous one is still in the RUNNING state.
		if(mAnswerResultTask==null||mAnswerResultTask.getStatus()!=AsyncTask.Status.RUNNING){
			mAnswerResultTask=new answerResultTask();
			mAnswerResultTask.setListener(answerResultListener);
			mDialog = LoadingDialogUtil.getLoadingDialog(getActivity(), getString(R.string.xlistview_header_hint_loading),
    				false, false, null);
		    mDialog.show();
			mAnswerResultTask.execute(new TaskParams[0]);
		}
	}
    private TaskListener answerResultListener=new TaskAdapter(){

		@Override
		public String getName() {
			return null;
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Clearing the dialog happens before the result check, so a failed run also removes
			// the loading indicator.
			clearDialog();
			if(result==TaskResult.OK){
				if(getActivity() instanceof NewWordTestActivity){
					(getActivity()).startActivity(new Intent(getActivity(),AnswerResultActivity.class));
					getActivity().finish();
				}else{
					// When the host is not NewWordTestActivity, the caller receives selectItem -1
					// instead of a result screen.
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("selectItem", -1));
					getActivity().finish();
				}
			}
		}
    	
    };
    private class answerResultTask extends GenericTask{

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// A new WordDbManager is created for each grading run rather than kept in a field.
			WordDbManager  mDbManager = new WordDbManager();
			WordTestConstants constants = WordTestConstants.getInstance();
			List<WordItem> questionItems = constants.getQuestionWordItems();//考查的题
			HashMap<Integer, Integer> selectionMap = constants.getSelectQuestions();//用户选择的答案
			HashMap<Integer, Integer> testMap = constants.getTestQuestion();//标准答案
			int correct = 0;
			int incorrect = 0;
			int size = questionItems.size();
			for(int i=0;i<size;i++){
				Integer selectionItem = selectionMap.get(i);
				WordItem item = questionItems.get(i);
				// A missing selection counts as wrong; answers and standard answers are both
				// looked up by question index 0..size-1.
				if(selectionItem!=null && selectionItem.equals(testMap.get(i))){
					item.setIsCorrect(1);
					correct++;
				}else{
					item.setIsCorrect(0);
					incorrect++;
				}
				// The add status is looked up with the static bid from WordPracticeActivity, so
				// that field must be set before grading.
				item.setAddStatus(mDbManager.queryNewWordStatus(MyApplication.getInstance().getUid(), item.getWid(), WordPracticeActivity.bid));
			}
			//批改结果存儲
			constants.setCorrent(correct);
			constants.setIncorrent(incorrect);
			// Correct items (1) move ahead of wrong ones (0); the stable sort keeps each group in
			// its original question order.
			Collections.sort(questionItems, new Comparator<WordItem>() {
				@Override
				public int compare(WordItem lhs, WordItem rhs) {
					return rhs.getIsCorrect() - lhs.getIsCorrect();
				}
			});
			constants.setBack();
			// A new-word test never unlocks anything, so the next-step code is always 0 here.
			constants.setIsNext(0);
			return TaskResult.OK;
		}
    	
    }

}
