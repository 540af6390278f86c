/*
 * Shows word items as rows of pinyin, Chinese text and translation with a speaker icon, with no
 * selection mode. It uses NewWordAdapter.PlayVoice as its playback callback: releasing a touch on
 * an icon passes the position and the icon to that callback. setCurrentPlayIndex picks which row's
 * icon animates on the next redraw. Text size is fixed in the constructor and scaled by 1.3 when
 * the "text_size" preference is non-zero.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.utils.ViewHolder;

import java.util.List;

public class WordAdapter extends BaseAdapter {
	private List<WordItem> wordItems;
	private NewWordAdapter.PlayVoice play;
	/**
	 * -1 means no row is animating.
	 */
	private int currentPlayIndex = -1;
	private float textSize = 0f;
	private Context ctx;

	public WordAdapter(Context ctx) {
		this.ctx = ctx;
		textSize = DensityUtil.px2sp(
				ctx,
				ctx.getResources().getDimensionPixelSize(R.dimen.default_size));
		if (SharedPreferenceUtils.getInstance(ctx).getSharedKeyInt(
				"text_size") != 0) {
			textSize = (float) (textSize * 1.3);
		}
	}

	/**
	 * The list is held by reference and must be set before getCount is called.
	 */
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
						R.layout.item_word, parent, false);
			}
			TextView mPyTxt = (TextView) ViewHolder.get(convertView,
					R.id.word_py_txt);
			TextView mCnTxt = (TextView) ViewHolder.get(convertView,
					R.id.word_cn_txt);
			TextView mTsTxt = (TextView) ViewHolder.get(convertView,
					R.id.word_ts_txt);
			// Reapplied on every bind, so inflated and recycled rows match.
			mPyTxt.setTextSize(textSize);
			mCnTxt.setTextSize(textSize);
			mTsTxt.setTextSize(textSize);
			final ImageView mHolnImg = (ImageView) ViewHolder.get(convertView,
					R.id.word_holn_img);
			// Resets the icon first, so a recycled row that animated for another position goes
			// back to the default drawable.
			setVoiceView(mHolnImg, position);
			WordItem wordItem = wordItems.get(position);
			if (wordItem != null) {
				mPyTxt.setText(wordItem.getPinyin());
				mCnTxt.setText(wordItem.getChinese());
				// A null translation shows an empty string instead of stale text from a recycled
				// row.
				mTsTxt.setText(wordItem.getTranslation() != null ? wordItem
						.getTranslation().getChinese() : "");
				// Rebound on each bind to capture the current position. Only ACTION_UP triggers
				// the callback, and returning true consumes the gesture.
				mHolnImg.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (play != null) {
								play.playVoiceItem(position, mHolnImg);
							}
						}
						return true;
					}
				});
			}
		} else {
			return null;
		}
		return convertView;
	}

	private void setVoiceView(ImageView holnView, int position) {
		if (currentPlayIndex == position) {
			holnView.setImageResource(R.drawable.horn_anim_list);
			// The cast relies on horn_anim_list being an animation drawable; otherwise it throws
			// ClassCastException.
			AnimationDrawable draw = (AnimationDrawable) holnView.getDrawable();
			draw.start();
		} else {
			holnView.setImageResource(R.drawable.holn_default_drawable);
		}
	}

	public int getCurrentPlayIndex() {
		return currentPlayIndex;
	}

	/**
	 * Seen only on the next bind; -1 clears the animation.
	 */
	public void setCurrentPlayIndex(int currentPlayIndex) {
		this.currentPlayIndex = currentPlayIndex;
	}

	public NewWordAdapter.PlayVoice getPlay() {
		return play;
	}

	public void setPlay(NewWordAdapter.PlayVoice play) {
		this.play = play;
	}

	public interface Play {
		public void playVoice(String voice);
	}

}
