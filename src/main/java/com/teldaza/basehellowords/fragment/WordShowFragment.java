/*
 * Shows one word page inside WordShowActivity: the word, its pinyin, translation and part of
 * speech, and a list of example sentences, each with its own audio. Audio plays in sequence. A
 * message on mHandler asks getAudio for the next entry that has audio, voicePlay finds that file
 * locally or downloads it, and play hands the path to the activity's player. When the activity
 * broadcasts that playback finished, mReceiver advances currentWordIndex and queues the next
 * message, until no entries remain or a manual play clears autoPlay. In currentWordIndex, -1 means
 * the word's own audio, 0 and up a sentence position, and -2 a stopped state that matches no
 * entry.
 */
package com.teldaza.basehellowords.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.activity.WordShowActivity;
import com.teldaza.basehellowords.adapter.WordShowItemAdapter;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.db.WordDbManager;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.DownLoadUtils;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Word fragment
 */
@SuppressLint("HandlerLeak")
public class WordShowFragment extends Fragment {

    /**
     * Set in onCreate when the stored text size preference is nonzero; initView then enlarges the
     * header texts.
     */
    private boolean alterTextSize;
    /**
     * Body text size in sp, converted from the default_size dimension and scaled by 1.3 when
     * enlarged; for example 16sp becomes 20.8sp. It is also passed to the adapter for the sentence
     * rows.
     */
    private float textSize;

    /**
     * Page position taken from the arguments; it is compared with the activity's current item so
     * that only the shown page plays audio.
     */
    private int currentItem = 0;// Fragment position

    // Fragment control
    private WordShowItemAdapter mAdapter;//Adapter

    private boolean isPause = false;// Whether the fragment is paused

    /**
     * -1 is the word audio, 0 and up a sentence position, -2 stopped; getAudio and mReceiver both
     * move it forward.
     */
    private int currentWordIndex = -1;//Voice broadcast position

    private Handler mHandler;//Handler
    /**
     * Cleared by any manual play, so the completion broadcast then does not go on to the next
     * entry.
     */
    private boolean autoPlay = true;//Auto-play

    /**
     * The one icon currently animated; setVoiceImg restores it before another icon starts.
     */
    private ImageView mPlayHolnView = null;//Voice broadcast position Image

    private TextView mPyTxt;//Pinyin
    private TextView mTsTxt;//Translation
    private TextView mPropertyTxt;//Part of speech
    private ImageView mHolnView;//Sound broadcast icons
    private ListView mSentenceLv;//Sentence list

    // Data control
    private List<SentenceItem> sentences;//Sentences
    private WordItem wordItem;//Word OBJ
    /**
     * Holds String.valueOf(position), so the word audio is stored as "-1". An entry here blocks a
     * second download for the same position until a callback removes it.
     */
    private List<String> downloadLists;//Positions whose audio is being downloaded

    /**
     * Base folder for audio; voicePlay appends the cpid folder, or a temp folder and then the cpid
     * folder.
     */
    private String destination;// File path to save

    private WordDbManager mDbManager;//Database control

    private boolean taskResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wordItem = (WordItem) getArguments().getSerializable("wordItem");
        currentItem = getArguments().getInt("currentItem");
        destination = WordTestConstants.getInstance().getCurrentDestination();
        // Converts the default_size pixel dimension to sp, because setTextSize takes sp.
        textSize = DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.default_size));
        //Font size changes
        int fontSizeStatus = SharedPreferenceUtils.getInstance(getActivity()).getSharedKeyInt("text_size");
        if(fontSizeStatus != 0){
            textSize = (float) (textSize * 1.3);
            alterTextSize = true;
        }
        // The handler must exist before onCreateView, because initView may queue the first
        // auto-play message.
        initHandler();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_frament_word_show, null);
        initView(view);
        // initData and initListener use the views found by initView, so this order is required.
        initData();
        initListener();
        return view;
    }

    /**
     * initView
     */
    private void initView(View view) {
        downloadLists = new ArrayList<String>();
        mPyTxt = (TextView) view.findViewById(R.id.word_show_py_txt);
        mTsTxt = (TextView) view.findViewById(R.id.word_show_trs_txt);
        mPropertyTxt = (TextView) view.findViewById(R.id.word_show_property);
        mSentenceLv = (ListView) view.findViewById(R.id.word_show_item_lv);
        mHolnView = (ImageView) view.findViewById(R.id.word_holn_img);
        if(alterTextSize){
            //Display the definition font size adjustment
            mPyTxt.setTextSize((float) (DensityUtil.px2sp(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.txt_title_size)) * 1.3));
            mTsTxt.setTextSize(textSize);
            mPropertyTxt.setTextSize(textSize);
        }
        sentences = new ArrayList<SentenceItem>();

        mAdapter = new WordShowItemAdapter(getActivity(), wordItem.getChinese(), textSize);
        mAdapter.setList(sentences);
        // Tapping a row's horn icon plays that sentence and ends auto-play.
        mAdapter.setmClick(new WordShowItemAdapter.WordShowItemClick() {

            @Override
            public void setCurrentView(ImageView mCurrentView, String audioAddr, int position) {
                autoPlay = false;
                voicePlay(position, mCurrentView, audioAddr);
            }

        });
        mSentenceLv.setAdapter(mAdapter);

        List<SentenceItem> sentenceList = wordItem.getSentence();
        if (sentenceList != null && sentenceList.size() > 0) {
            sentences.addAll(sentenceList);
            mAdapter.notifyDataSetChanged();
        }
        // Only the page the activity shows now starts playing at once; other pages wait for
        // startPlayTask.
        if (currentItem == ((WordShowActivity) getActivity()).getCurrentItem()) {
            currentWordIndex = -1;
            autoPlay(0);
        }
    }

    /**
     * Handler
     */
    private void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // A queued message is dropped when the fragment is paused or is no longer the
                // shown page, so swiping away stops the chain.
                if (msg.what == 0 && !isPause && currentItem == ((WordShowActivity) getActivity()).getCurrentItem()) {
                    // getAudio may move currentWordIndex past entries without audio before it
                    // returns.
                    String audioStr = getAudio();
                    if(audioStr != null){
                        if (currentWordIndex == -1) {
                            voicePlay(currentWordIndex, mHolnView, audioStr);
                        } else {
                            // If the sentence row is scrolled off screen, its icon is null and
                            // that entry is not played.
                            ImageView view = getVoiceImg(currentWordIndex);
                            if (view != null) {
                                voicePlay(currentWordIndex, view, audioStr);
                            }
                        }
                    } else {
                        // Null means no entry with audio remains, so the chain ends here.
                        autoPlay = false;
                    }
                }
            }

        };
    }

    /**
     * voicePlay
     */
    private void voicePlay(int position, ImageView currentView, String mediaAddr) {
        // Clears the old icon and the adapter highlight first, so no animation shows while a file
        // is still being downloaded.
        setVoiceImg(null);
        mAdapter.setCurrentPlayIndex(-1);
        String cpid = WordTestConstants.getInstance().getCpid();
        //Path 1:
        String MediaPath = destination + cpid + File.separator + mediaAddr;
        // An empty address does nothing and leaves currentWordIndex unchanged.
        if (!StringUtil.isEmpty(mediaAddr)) {
            File audioFile = new File(MediaPath);
            // Set before the file check so that a later download callback can tell whether this
            // entry is still wanted.
            currentWordIndex = position;
            if (audioFile.exists()) {
                mAdapter.setCurrentPlayIndex(position);
                play(MediaPath, currentView);
            } else {
                //Path 2: temp folder for download resources
                String MediaPath2 = destination + "temp" + File.separator + cpid + File.separator + mediaAddr;
                File audioFile2 = new File(MediaPath2);
                if (audioFile2.exists()) {
                    mAdapter.setCurrentPlayIndex(position);
                    play(MediaPath2, currentView);
                } else if (!downloadLists.contains(String.valueOf(position))) {
                    downloadLists.add(String.valueOf(position));
                    downLoadVoice(mediaAddr, cpid, position);
                }

            }
        }
    }

    /**
     * download voice
     */
    private void downLoadVoice(final String mediaAddr, String cpid,
                               int position) {
        DownLoadUtils downLoadUtils = new DownLoadUtils(mediaAddr, destination, cpid,
                position, MyApplication.getInstance().getProductId());
        downLoadUtils.setVoiceResult(new DownLoadUtils.DownLoadVoiceResult() {

            @Override
            public void downLoadSuccess(String voicePath, int index) {
            // Plays only if currentWordIndex still equals this position; if the user moved on or
            // the page paused (-2), the file is not played.
            if(currentWordIndex == index) {
                File file = new File(voicePath);
                if (file.exists()) {
                    setVoiceImg(null);
                    ImageView view;
                    if (currentWordIndex == -1) {
                        view = mHolnView;
                    } else {
                        view = getVoiceImg(index);
                    }

                    if (view != null) {
                        play(voicePath, view);
                    }
                }
            }
                // Removed in both outcomes so the position can be requested again.
                downloadLists.remove(String.valueOf(index));
            }


            @Override
            public void downLoadFail(int index) {
                downloadLists.remove(String.valueOf(index));
            }
        });
        // Starts the download; the result arrives through the callbacks above.
        downLoadUtils.excl();
    }


    /**
     * initData
     */
    private void initData() {
        // The word and its pinyin are joined with a caret in a single text view.
        mPyTxt.setText(wordItem.getChinese() + "^" + wordItem.getPinyin());
        mTsTxt.setText(wordItem.getTranslation().getChinese());
        mPropertyTxt.setText(wordItem.getProperty());
    }

    /**
     * initListener
     */
    private void initListener() {
        mSentenceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setVoiceImg(null);
                autoPlay = false;
                // The same row lookup as the icon callback; a null icon means the row view was not
                // found and nothing plays.
                ImageView currentView = getVoiceImg(position);
                if (currentView != null) {
                    voicePlay(position, currentView, sentences.get(position).getAudio());
                }
            }
        });

        mHolnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                autoPlay = false;
                String audio = wordItem.getAudio();
                // -1 marks the word's own audio in currentWordIndex and in downloadLists.
                voicePlay(-1, mHolnView, audio);
            }
        });

        // Each fragment registers its own receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                new IntentFilter("ACTION_PLAY_COMPLETE"));
    }

    /**
     * Gets the current instance ImageView
     */
    private ImageView getVoiceImg(int index) {
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible one; for position 7 with row 5 at the top, child 2 is read.
        View mItem = mSentenceLv.getChildAt(index - mSentenceLv.getFirstVisiblePosition());
        if (mItem != null) {
            ImageView view = (ImageView) mItem.findViewById(R.id.word_holn_img);
            if (view != null) {
                return view;
            }
        }
        return null;
    }


    /**
     * Point to the current Icon
     */
    private void setVoiceImg(ImageView img) {
        // Restores the previous icon to the still horn image before another one animates.
        if (mPlayHolnView != null) {
            //Recovery
            mPlayHolnView.setImageResource(R.drawable.horn_2);
            mPlayHolnView = null;
        }
        if (img != null) {
            this.mPlayHolnView = img;
            mPlayHolnView.setImageResource(R.drawable.horn_anim_list);
            // The frames keep running until the next setVoiceImg call replaces this icon.
            AnimationDrawable animationDrawable = (AnimationDrawable) mPlayHolnView.getDrawable();
            animationDrawable.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // -2 matches no entry, so a pending download result will not play and getAudio returns
        // null, which ends auto-play.
        currentWordIndex = -2;
        setVoiceImg(null);
        isPause = true;
    }

    /**
     * Restarts auto-play from the word audio
     */
    public void startPlayTask() {
        // Resets to the word audio and queues a message with no delay; the handler still checks
        // that this page is shown and not paused.
        autoPlay = true;
        currentWordIndex = -1;
        autoPlay(0);
    }

    /**
     * Stops the playback animation and pauses the player
     */
    public void stopPause() {
        // Unlike onPause, this leaves isPause false, so a later startPlayTask can play again at
        // once.
        setVoiceImg(null);
        currentWordIndex = -2;
        WordShowActivity act = (WordShowActivity)getActivity();
        if(act != null){
            act.pausePlayer();
        }
    }

    /**
     * delay handler byTime
     */
    private void autoPlay(long times) {
        // Only messages with what 0 are handled, so this is the single trigger for the handler.
        mHandler.sendEmptyMessageDelayed(0, times);
    }

    /**
     * get the voice addr, skipping entries without audio
     */
    private String getAudio() {
        String audioStr = wordItem.getAudio();
        // The word audio is tried first; if it is empty, the index moves to sentence 0 and the
        // method calls itself.
        if (currentWordIndex == -1) {
            audioStr = wordItem.getAudio();
            if(StringUtil.isEmpty(audioStr)){
                currentWordIndex++;
                audioStr = getAudio();
            }
        }

        // Sentences with empty audio are skipped the same way. For example, with two sentences
        // where the word and sentence 0 have no audio, -1 ends at sentence 1. When the index
        // passes the last sentence, or is -2, null is returned.
        if (currentWordIndex != -1) {
            if (sentences != null && currentWordIndex >= 0 && sentences.size() > currentWordIndex) {
                audioStr = sentences.get(currentWordIndex).getAudio();
                if(StringUtil.isEmpty(audioStr)){
                    currentWordIndex++;
                    audioStr = getAudio();
                }
            } else {
                audioStr = null;
            }
        }
        return audioStr;
    }

    /**
     * call play method.
     */
    private void play(String path, ImageView view) {
        // The activity owns the player; completion comes back as the ACTION_PLAY_COMPLETE
        // broadcast.
        setVoiceImg(view);
        WordShowActivity activity = ((WordShowActivity) getActivity());
        activity.playAudio(path);
    }

    /**
     * Unregisters the play-complete receiver
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler = null;
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mReceiver);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_PLAY_COMPLETE")) {
                // A missing extra counts as success; false ends handling without advancing.
                boolean playResult = intent.getBooleanExtra("ACTION_PLAY_COMPLETE",
                        true);
                if (playResult) {
                    if (!isPause) {
                        setVoiceImg(null);
                        // Every registered page receives the broadcast, so only the shown page
                        // advances, and it queues the next entry after PAUSE_TIME_MEDIUM.
                        if (autoPlay && currentItem == ((WordShowActivity) getActivity()).getCurrentItem()) {
                            currentWordIndex++;
                            autoPlay(Constants.PAUSE_TIME_MEDIUM);
                        }
                    }

                }
            }
        }
    };
}
