/*
 * Binds a list of Course objects to list rows, each showing the course name and a picture loaded
 * through the application's shared image loader. The constructor fixes one text size for the whole
 * adapter: a dimension resource converted to sp, multiplied by 1.3 when the "text_size" preference
 * is non-zero. setList must be called before the adapter is queried, because getCount reads the
 * list without a null check.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.Course;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.ImageLoderUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CourseSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Course> courses;
	private ImageLoader mLoader;
	private DisplayImageOptions mOptions;
	private float textSize = 0f;

	public CourseSelectAdapter(Context ctx) {
		inflater = LayoutInflater.from(ctx);
		mLoader = MyApplication.getInstance().getImageLoader();
		mOptions = ImageLoderUtil.getImageOptions(R.drawable.list_default_img);
		// The pixel size is converted to sp because setTextSize(float) takes sp units. For
		// example, if px2sp turns the dimension into 16sp, the enlarged size is 16 × 1.3 = 20.8sp.
		textSize = DensityUtil.px2sp(ctx, ctx.getResources()
				.getDimensionPixelSize(R.dimen.default_size));
		if (SharedPreferenceUtils.getInstance(ctx)
				.getSharedKeyInt("text_size") != 0) {
			textSize = (float) (textSize * 1.3);
		}
	}

	public void setList(List<Course> courses) {
		// Keeps the caller's list object itself, so later changes to that list are seen by the
		// adapter.
		this.courses = courses;
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null list, or a position at or past its end, returns no row view at all.
		if (courses != null && courses.size() > position) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_course_select,
						null);
				holder.mCourseImg = (ImageView) convertView
						.findViewById(R.id.course_select_item_img);
				holder.mCourseName = (TextView) convertView
						.findViewById(R.id.course_select_item_txt);
				// The text size is applied only when a row is first inflated. Recycled rows keep
				// it, since textSize never changes after construction.
				holder.mCourseName.setTextSize(textSize);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Course course = courses.get(position);
			holder.mCourseName.setText(course.getName());
			// Uses the shared loader with options built around list_default_img, so recycled rows
			// reuse the same loader and options.
			mLoader.displayImage(course.getPicture(), holder.mCourseImg,
					mOptions);
		} else {
			return null;
		}
		return convertView;
	}

	/**
	 * Cached as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView mCourseImg;
		TextView mCourseName;
	}

}
