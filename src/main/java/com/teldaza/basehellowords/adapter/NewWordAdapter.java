/*
 * Shows word items as rows of pinyin, Chinese text and translation, each with a speaker icon, and
 * can switch all rows into a checkbox multi-select mode. Playback is delegated: releasing a touch
 * on a row's icon hands the position and the icon to the PlayVoice listener. The caller then
 * records the playing row with setCurrentPlayIndex, so the next redraw animates that row's icon.
 * Selected rows are kept as position strings in mSelect, which sets each row's checkbox. Text size
 * is computed once in the constructor and scaled by 1.3 when the "text_size" preference is
 * non-zero.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class NewWordAdapter extends BaseAdapter {
	private List<WordItem> wordItems;
	private boolean isMuiltSelect = false;
	/**
	 * -1 means no row is playing, since no position equals it.
	 */
	private int currentPlayIndex = -1;
	private PlayVoice play;
	/**
	 * Holds positions as strings; selecting row 3 means the list contains "3".
	 */
	private ArrayList<String> mSelect;
	private float textSize = 0f;
	private Context ctx;

	public NewWordAdapter(Context ctx) {
		this.ctx = ctx;
		mSelect = new ArrayList<String>();
		textSize = DensityUtil.px2sp(
				ctx,
				ctx.getResources().getDimensionPixelSize(R.dimen.default_size));
		if (SharedPreferenceUtils.getInstance(ctx).getSharedKeyInt(
				"text_size") != 0) {
			textSize = (float) (textSize * 1.3);
		}
	}

	public void setList(List<WordItem> wordItems) {
		this.wordItems = wordItems;
	}

	@Override
	public int getCount() {
		return wordItems.size();
	}

	@Override
	public Object getItem(int position) {
		return wordItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (wordItems != null && wordItems.size() > position) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.item_new_word, parent, false);
			}
			TextView mPyTxt = (TextView) ViewHolder.get(convertView,
					R.id.word_py_txt);
			TextView mCnTxt = (TextView) ViewHolder.get(convertView,
					R.id.word_cn_txt);
			TextView mTsTxt = (TextView) ViewHolder.get(convertView,
					R.id.word_ts_txt);
			CheckBox mCb = ViewHolder.get(convertView, R.id.new_word_item_cb);
			// Sizes are reapplied on every bind, so recycled and new rows look the same.
			mPyTxt.setTextSize(textSize);
			mCnTxt.setTextSize(textSize);
			mTsTxt.setTextSize(textSize);
			final ImageView mHoln = ViewHolder.get(convertView,
					R.id.word_holn_img);
			// The icon is reset before the data is bound. A recycled row that was animating for
			// another position therefore returns to the default drawable unless this position is
			// the one playing.
			setVoiceView(mHoln, position);
			WordItem wordItem = wordItems.get(position);
			if (wordItem != null) {
				mPyTxt.setText(wordItem.getPinyin());
				mCnTxt.setText(wordItem.getChinese());
				// A missing translation shows an empty string rather than leaving the recycled
				// row's old text.
				mTsTxt.setText(wordItem.getTranslation() != null ? wordItem
						.getTranslation().getChinese() : "");
				// A new listener is set on each bind and captures this position, so a recycled row
				// reports its current position. Acting only on ACTION_UP fires the callback once
				// per tap, on release. Returning true consumes the whole gesture.
				mHoln.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (play != null) {
								play.playVoiceItem(position, mHoln);
							}
						}
						return true;
					}
				});
			}
			// For example, if mSelect holds "0" and "2", only rows 0 and 2 are checked.
			mCb.setChecked(getmSelect().contains(String.valueOf(position)));
			// Multi-select shows the checkbox and removes the speaker icon; otherwise the reverse.
			if (isMuiltSelect) {
				mCb.setVisibility(View.VISIBLE);
				mHoln.setVisibility(View.GONE);
			} else {
				mCb.setVisibility(View.GONE);
				mHoln.setVisibility(View.VISIBLE);
			}
		} else {
			return null;
		}
		return convertView;
	}

	private void setVoiceView(ImageView holnView, int position) {
		if (holnView != null) {
			if (currentPlayIndex == position) {
				holnView.setImageResource(R.drawable.horn_anim_list);
				// The cast relies on horn_anim_list being an animation drawable; otherwise it
				// throws ClassCastException.
				AnimationDrawable draw = (AnimationDrawable) holnView
						.getDrawable();
				draw.start();
			} else {
				holnView.setImageResource(R.drawable.holn_default_drawable);
			}

		}
	}

	public int getCurrentPlayIndex() {
		return currentPlayIndex;
	}

	/**
	 * Takes effect only when rows are next bound; pass -1 to stop all animation.
	 */
	public void setCurrentPlayIndex(int currentPlayIndex) {
		this.currentPlayIndex = currentPlayIndex;
	}

	public boolean isMuiltSelect() {
		return isMuiltSelect;
	}

	public void setMuiltSelect(boolean isMuiltSelect) {
		this.isMuiltSelect = isMuiltSelect;
	}

	public ArrayList<String> getmSelect() {
		return mSelect;
	}

	public void setmSelect(ArrayList<String> mSelect) {
		// The list must not be null, because getView calls contains on it for every row.
		this.mSelect = mSelect;
	}

	public PlayVoice getPlay() {
		return play;
	}

	public void setPlay(PlayVoice play) {
		this.play = play;
	}

	/**
	 * Implemented by the screen that owns the adapter. It gets the row position and that row's
	 * icon so it can play the word's sound and update the icon.
	 */
	public interface PlayVoice {
		public void playVoiceItem(int position, ImageView holnView);
	}

}
