/*
 * Lists book categories for course selection, each row showing a picture loaded by the
 * application's image loader and a name drawn at a text size taken from preferences. setList
 * supplies the data and must be called before the list counts its rows, because the list field
 * starts null. Rows are recycled through a ViewHolder stored in the view tag.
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
import com.teldaza.basehellowords.pojo.BookCategory;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.ImageLoderUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CourseCategoryAdapter extends BaseAdapter {

    private List<BookCategory> categorys;
    private LayoutInflater inflater;
    private ImageLoader mLoader;
    private DisplayImageOptions mOptions;
    /**
     * Size in sp for the names: the default_size dimension converted from pixels, raised 1.3 times
     * when the text_size preference is non-zero, so 16 sp becomes 20.8 sp.
     */
    private float textSize = 0;

    public CourseCategoryAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        mLoader = MyApplication.getInstance().getImageLoader();
        mOptions = ImageLoderUtil.getImageOptions(R.drawable.list_default_img);
        textSize = DensityUtil.px2sp(ctx, ctx.getResources().getDimensionPixelSize(
                R.dimen.default_size));
        // enlarge text when a non-default text size is chosen
        if (SharedPreferenceUtils.getInstance(ctx)
                .getSharedKeyInt("text_size") != 0) {
            textSize *= 1.3;
        }
    }
    
    /**
     * Keeps the reference as given without notifying, so the caller must refresh the list.
     */
    public void setList(List<BookCategory> categorys){
        this.categorys = categorys;
    }

    @Override
    public int getCount() {
        return categorys.size();
    }

    @Override
    public Object getItem(int position) {
        return categorys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        // A position past the end of the list, or a null list, returns a null view.
        if (categorys != null && categorys.size() > position) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_course_select,
                        null);
                holder.mCourseImg = (ImageView) convertView
                        .findViewById(R.id.course_select_item_img);
                holder.mCourseName = (TextView) convertView
                        .findViewById(R.id.course_select_item_txt);
                // The text size is applied only when a row is inflated; recycled rows keep it.
                holder.mCourseName.setTextSize(textSize);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BookCategory category = categorys.get(position);
            // The name and picture are bound again on every call, so a recycled row shows the
            // category now at its position.
            holder.mCourseName.setText(category.getName());
            // The picture loads asynchronously using the options built around list_default_img in
            // the constructor.
            mLoader.displayImage(category.getPicture(), holder.mCourseImg,
                    mOptions);
            view = convertView;
        }
        return view;
    }

    class ViewHolder {
        ImageView mCourseImg;
        TextView mCourseName;
    }
}
