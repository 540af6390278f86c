/*
 * Shows an answer-sheet grid over the question list held by the WordTestConstants singleton and,
 * once the user confirms, grades the test in a background task. The task compares each chosen
 * answer with the standard answer by question index and writes per-word learnt info and checkpoint
 * progress through WordDbManager. It then sorts correct items first and stores a next-step code
 * with setIsNext. When the task succeeds, the listener broadcasts the current checkpoint. It then
 * either opens AnswerResultActivity (when hosted in WordTestActivity) or returns RESULT_OK with
 * selectItem -1 and finishes. Shared state lives in WordTestConstants and in the static bid and
 * points on WordPracticeActivity.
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
import com.teldaza.basehellowords.activity.WordPracticeActivity;
import com.teldaza.basehellowords.activity.WordTestActivity;
import com.teldaza.basehellowords.adapter.AnswerSheetAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.task.GenericTask;
import com.teldaza.basehellowords.task.TaskAdapter;
import com.teldaza.basehellowords.task.TaskListener;
import com.teldaza.basehellowords.task.TaskParams;
import com.teldaza.basehellowords.task.TaskResult;
import com.teldaza.basehellowords.utils.ConfigUtil;
import com.teldaza.basehellowords.utils.LoadingDialogUtil;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class AnswerSheetFragment extends BaseFragment {
	private GridView mGv;
	private Button mSeeResult;
	private List<WordItem> wordItems;
	private AnswerSheetAdapter mAdapter;
	/**
	 * Cached instance returned by getInstance until setEmpty clears it; newInstance bypasses this
	 * cache and always builds a new fragment.
	 */
	private static AnswerSheetFragment mFragment=null;
	private GenericTask mAnswerResultTask;
	public static AnswerSheetFragment getInstance() {
		if (mFragment == null) {
			mFragment = new AnswerSheetFragment();
		}
		return mFragment;
	}

	public void setEmpty() {
		mFragment = null;
	}

	public static AnswerSheetFragment newInstance() {
		return new AnswerSheetFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list reference is the one held by WordTestConstants, so the in-place sort done by
		// the grading task reorders what this adapter shows.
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
				// qSize counts entries in the selection map, that is, answered questions. Fewer
				// answers than questions shows the question_dialog prompt instead of the plain
				// confirmation; either confirm button leads to answerResult.
				int size = constants.getQuestionWordItems().size();
				int qSize = constants.getSelectQuestions().size();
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
	 * Redraws the grid after selections change elsewhere. The null check is needed because the
	 * adapter is only created when wordItems was non-null at view creation.
	 */
	public void updataView(){
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	private void answerResult(){
		// Starting is refused while a grading task is still running, so repeated taps cannot grade
		// twice. A new task object is built for each run.
		if(mAnswerResultTask==null||mAnswerResultTask.getStatus()!=AsyncTask.Status.RUNNING){
			mAnswerResultTask=new answerResultTask();
			mAnswerResultTask.setListener(answerResultListener);
			// mDialog is inherited from BaseFragment and is closed by clearDialog in
			// onPostExecute.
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
			// The loading dialog is cleared whatever the result; only TaskResult.OK leads on to
			// the broadcast and navigation.
			clearDialog();
			if(result==TaskResult.OK){
				Intent intent = new Intent();
				intent.setAction("com.hs.wordParctice");
				// The broadcast carries flag 0 and the current checkpoint index, and it is sent
				// before the activity finishes.
				intent.putExtra("flag", 0);
				intent.putExtra("currentCheckPoint", WordTestConstants.getInstance().getCurrentCheckPoint());
				getActivity().sendBroadcast(intent);
				if(getActivity() instanceof WordTestActivity){
					(getActivity()).startActivity(new Intent(getActivity(),AnswerResultActivity.class));
					getActivity().finish();
				}else{
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("selectItem", -1));
					getActivity().finish();
				}
			}
		}
    	
    };
    private WordDbManager mDbManager;
    private class answerResultTask extends GenericTask{

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			if(mDbManager==null){
				mDbManager = new WordDbManager();
			}
			String bid = WordPracticeActivity.bid;
			// Float.valueOf fails if the stored PLACE_PRO string is not a number, which would end
			// grading with an exception.
			int placeNum = ConfigUtil.getInt(getActivity(), "PLACE_NUM");
			float placePro = Float.valueOf(ConfigUtil.getString(getActivity(), "PLACE_PRO"));
			WordTestConstants constants = WordTestConstants.getInstance();
			List<WordItem> questionItems = constants.getQuestionWordItems();//考查的题
			HashMap<Integer, Integer> selectionMap = constants.getSelectQuestions();//用户选择的答案
			HashMap<Integer, Integer> testMap = constants.getTestQuestion();//标准答案
			int correct = 0;
			int incorrect = 0;
			int size = questionItems.size();
			// The checkpoint id comes from the shared points list at the current index, so that
			// list must still hold the checkpoint being tested.
			String cpid = WordPracticeActivity.points.get(constants.getCurrentCheckPoint()).getCpid();
			String uid = MyApplication.getInstance().getUid();
			for(int i=0;i<size;i++){
				Integer selectionItem = selectionMap.get(i);
				WordItem item = questionItems.get(i);
				// Answers are matched by question index. A question with no selection (null)
				// counts as wrong, so skipped questions lower the score.
				if(selectionItem!=null && selectionItem.equals(testMap.get(i))){
					item.setIsCorrect(1);
					correct++;
				}else{
					item.setIsCorrect(0);
					incorrect++;
				}
				item.setAddStatus(mDbManager.queryNewWordStatus(MyApplication.getInstance().getUid(), item.getWid(), bid));
				mDbManager.updapteOrInsertSingleWordLearntInfo(item, uid, cpid,placeNum,placePro);
			}
			//批改结果存儲
			constants.setCorrent(correct);
			constants.setIncorrent(incorrect);
			// Sorts correct items (isCorrect 1) before wrong ones (0). Collections.sort is stable,
			// so for example [0,1,0,1] becomes [1,1,0,0] with the original order kept in each
			// group.
			Collections.sort(questionItems, new Comparator<WordItem>() {
				@Override
				public int compare(WordItem lhs, WordItem rhs) {
					return rhs.getIsCorrect() - lhs.getIsCorrect();
				}
			});
			constants.setBack();
			//设置是否解锁下一关
			int currentCheckPoint = constants.getCurrentCheckPoint();
			List<CheckPoint> points = WordPracticeActivity.points;
			// Ratio rounded half up to one decimal place: for example, 3 of 4 gives 0.75, which
			// becomes 0.8, and 7 of 9 gives 0.777..., which also becomes 0.8. With no questions,
			// 0f/0 is NaN and new BigDecimal(NaN) throws NumberFormatException.
			float pro = Float.valueOf(correct)/(correct+incorrect);
			pro = new BigDecimal(pro).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			mDbManager.insertOrUpdateSingleCheckPointProgress(uid, bid, cpid, pro);
			// Codes used here: 0 means the last checkpoint was failed in a locked course, 1 means
			// the next checkpoint was just unlocked, 2 means it was already unlocked, 3 means the
			// test failed and the next checkpoint stays locked, and 4 means the last checkpoint is
			// complete.
			int next=0;
			// A pass compares the rounded ratio, so with placePro 0.8 a score of 7 of 9 (rounded
			// to 0.8) passes.
			boolean isPass = pro>=placePro?true:false;
			if(currentCheckPoint<points.size()-1){//小于最后一个
				CheckPoint nextPoint = points.get(currentCheckPoint+1);
				// Status 1 marks an unlocked checkpoint; the branch below sets it when unlocking.
				if(nextPoint.getStatus()==1){
					next=2;
				}else{//当前关卡的下一关未解锁
					if(isPass){
						next=1;
						//修改下个关卡的状态为解锁
						nextPoint.setStatus(1);
						// The unlock is applied both in memory (to the shared points list) and in
						// the database, so later screens see it without reloading.
						mDbManager.updateOrInsertCheckPointProgress(bid+"", nextPoint.getCpid(), uid);
					}else{
						next=3;
					}
				}
			}else{//等于最后一个
				if(isPass){
					next=4;
				}else{
					// A course with Locked 0 counts its last checkpoint as complete even on a
					// fail, giving 4 instead of staying 0.
					if(constants.getLocked()==0){//课程未锁定时，最后一关不论成绩都算完成
						next = 4;
					}
				}
			}
			constants.setIsNext(next);
			return TaskResult.OK;
		}
    	
    }

}
