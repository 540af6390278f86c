/*
 * Draws text written as hanzi tokens, a caret, pinyin tokens and an optional second caret followed
 * by a translation. Each pinyin is centred above its hanzi, and pairs wrap onto new rows. If
 * onMeasure finds no caret, the view behaves as a plain TextView. Otherwise it calls init once per
 * text to build positioned Items plus the needed size, then pins the view to that size. onDraw
 * paints the Items, and setText clears the cached height so the layout is rebuilt.
 */
package com.teldaza.basehellowords.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.utils.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinView extends TextView{

	private Paint mPaint;
	private int space=10;
	public PinyinView(Context context) {
		super(context);
	}
	public PinyinView(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	public PinyinView(Context context,AttributeSet attrs,int dfStyle){
		super(context, attrs,dfStyle);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(this.drawDirectly){
			super.onDraw(canvas);
			return;
		}
		
		// Pinyin tokens that start with a digit, or are exactly four underscores, keep their place
		// but are not painted.
		Pattern pattern=Pattern.compile("[0-9]+.*|____");
		mPaint=getPaint();
		mPaint.setTextSize(getTextSize());
		
		
		for (Item item : this.items) {
			
			if(item.isHightLight){				
				mPaint.setColor(getResources().getColor(R.color.app_color));
			}else{				
				mPaint.setColor(getCurrentTextColor());
			}
			
			Matcher matcher=pattern.matcher(item.mLabel);
			if(2==item.type&&matcher.matches()){
				continue;
			}
			
			// The highlight colour is picked first, and isColor then overrides it for pinyin items
			// only.
			if(this.isColor && 2 == item.type){
				mPaint.setColor(getResources().getColor(R.color.app_color));
				canvas.drawText(item.mLabel, item.pointX, item.pointY, mPaint);
				continue;
			}
			
			canvas.drawText(item.mLabel, item.pointX, item.pointY, mPaint);
		}
		
		if (this.getMeasuredHeight()<realH) {
			this.setHeight(realH);
		}
		
		if(this.getMeasuredWidth()>realW){
			this.setWidth(realW);
		}
	}
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Forces the next measure to lay the items out again for the new text, in the width the
		// layout gives rather than the one pinned for the old text.
		realH=0;
		setMinWidth(0);
		setMaxWidth(Integer.MAX_VALUE);
	}
	private int realH=0;
	private int realW=0;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(TextUtils.isEmpty(this.getText())
				||this.getText().toString().indexOf("^")==-1){
			drawDirectly=true;
			return;
		}
		
		// Layout runs once per text, because realH stays nonzero until setText clears it.
		if(realH==0)init();
		
		this.setHeight(realH);
		this.setWidth(realW);
	}
		
	private List<Item> items=null;
	private boolean drawDirectly=true;
	private int color_2=-1;
	private int pyColor=-1;
	private boolean isColor=false;
	private boolean isTalk=false;
	@SuppressLint("UseValueOf")
	private void init(){
		
		items=new ArrayList<Item>();
		this.drawDirectly=false;
		
		String text=this.getText().toString();
		mPaint=this.getPaint();
		
		final float px=getPaddingLeft();
		final int paddingRight=getPaddingRight();
		
		// The first pinyin baseline sits at the text size. Each hanzi baseline lies hzLR (line
		// height plus 6 dp) below its pinyin, and the next pinyin row lies hzLR below that.
		float pyY=(int)getTextSize();
		float hzY=pyY;
		
		final int _width=getMeasuredWidth();
		final int _height=getMeasuredHeight();
		final int textHeight=getLineHeight();
		
		float pyWidth = 0; // 拼音长度
		float hzWidth = 0; // 汉字长度
		
		int rightX = this.getLeft(); // 左侧位置
		final int canvawWidth;
		if (rightX > 0) {
			canvawWidth = _width - rightX;
		}else{
			canvawWidth = _width;
		}

		final int letterSpacing = DensityUtil.dip2px(getContext(), this.getSpace() / 2);
		final int space = DensityUtil.dip2px(getContext(), 6);
		final float hzLR = (textHeight + space); // 汉字到拼音距离、下行拼音到上一行汉字的距离
		
		
		float n=0;
		int line=0;
		float t_n=0;
		float n_temp=0;
		
		hzY=hzY+hzLR;

		List<String> hzs;
		
		// The first two parts are paired and a third part becomes the translation line. Without a
		// second part, only realH is set.
		final String[] textAndpy =text.split("\\^");
		if(textAndpy.length>1){
			
			
			hzs=stringList(textAndpy[0]);
			List<String> piyins=stringList(textAndpy[1]);
			
            int maxLen = Math.min(piyins.size(), hzs.size());
            
            boolean lineFirstWord=true;
            
			for(int i=0;i<maxLen;i++){
                
				boolean isHighLight = false;
				
				String py=piyins.get(i);
				String hz=hzs.get(i);
				
				// A line-break hanzi starts a new row, and its paired pinyin is consumed unused.
				if("\n".equals(hz)){
					//换行
					lineFirstWord=true;
					line++;
					
					pyY = hzY + hzLR;
					hzY = pyY + hzLR;
					
					continue;
				}
				//比较文本的长度
				if(":".equals(py)||("：".equals(py)&&this.isTalk)){
					py="";
				}
				final float py_len=mPaint.measureText(py)+letterSpacing;
				final float hz_len=mPaint.measureText(hz)+letterSpacing;
				
				//冒号后续行的缩进
				float spaceX = 0;
				// Rows after the first start past the x recorded at the last colon, and this
				// indent also counts in the fit test.
				if(n_temp>0&&line>0){
					
					spaceX=spaceX+letterSpacing+n_temp;
				}

				
				// A pair is highlighted when its hanzi equals a whitespace-split token of
				// hightLightStr.
				if(this.isHighLight){
					List<String> pars=stringList(this.hightLightStr);
					if(pars.contains(hz)){
						isHighLight = true;
					}
				}
				
				//判断当前 行是否放得下
				if(!lineFirstWord&&
						Math.max(px+pyWidth+py_len+spaceX+paddingRight, px+hzWidth+hz_len+spaceX+paddingRight)>canvawWidth)
				{
					//换行
					line++;
					// The pair wraps when the wider of the pinyin or hanzi run would pass the
					// canvas. For example, px 10, run 200, token 40 and right padding 10 give 260,
					// which passes a width of 250. The first pair on a row never wraps, so an
					// over-wide pair overflows.
					lineFirstWord=true;

					pyY = hzY + hzLR;
					hzY = pyY + hzLR;
				}
				// Later pairs follow a letterSpacing gap, while the first pair on a row restarts
				// both runs at the left padding.
				if(i!=0&&!lineFirstWord){
					pyWidth=pyWidth+letterSpacing;
					float pyX = px + pyWidth;
					pyWidth=pyWidth+py_len;
					
					hzWidth=hzWidth+letterSpacing;
					float hzX = px + hzWidth;
					hzWidth=hzWidth+hz_len;
					
					n=Math.max(pyX, hzX);
				}else{
					pyWidth=py_len;
					hzWidth=hz_len;
					lineFirstWord=false;
					n=px;
				}
				
				float startX = n;
				//冒号后的缩进
				if(n_temp!=0&&line>0){
					spaceX = n_temp + letterSpacing;
					startX = startX + spaceX;
				}
	
				//拼音和汉字居中对齐
				float c_py_tmp = (Math.max(py_len,hz_len)-Math.min(py_len,hz_len))/2;
				// The shorter token is shifted by half the difference. A pinyin 30 wide over a
				// hanzi 20 wide puts the hanzi 5 px to the right.
				boolean a = py_len>=hz_len;
				float a_py_x=startX+(a?0:c_py_tmp);
				float a_hz_x =startX+(a?c_py_tmp:0);
				
				Item item_py=new Item(py,a_py_x,pyY,2,isHighLight);
				item_py.length=py_len;
				items.add(item_py);
				Item item_hz=new Item(hz,a_hz_x,hzY,1,isHighLight);
				item_hz.length=hz_len;
				items.add(item_hz);
				
				// Both runs are set to the wider one, so the next pair clears whichever token
				// reached further.
				n=t_n=pyWidth=hzWidth=Math.max(pyWidth,hzWidth); //保存最新的X轴值
				// A colon hanzi records the current end x as the indent for the rows that follow.
				if(":".equals(hz)||("：".equals(hz)&&this.isTalk)){
					n_temp=t_n;//为后续的换行做处理
				} 
			}
			if(textAndpy.length==3){
				//有翻译
				hzY=hzY+hzLR;
				Item item_hz=new Item(textAndpy[textAndpy.length-1],px,hzY,1,false);
				items.add(item_hz);
			}
			// Wrapped text takes the full canvas width, while a single row is its run width plus
			// both paddings.
			if(line>0){
				realW=canvawWidth;
			}else{
				realW=(int)pyWidth+paddingRight+(int)px;
			}
			
			
		}
		
		realH = (int)hzY + DensityUtil.sp2px(getContext(), 5);
		
	}
	
	public int getSpace(){
		return space;
	}
	
	public void setSpace(int space) {
		this.space = space;
	}
	public boolean isColor() {
		return isColor;
	}
	public void setIsColor(boolean isColor) {
		this.isColor = isColor;
	}
	/**
	 * 按空白拆分字符串
	 */
	
	private List<String> stringList(String text){
		// Each single whitespace character other than a line break splits, so adjacent spaces give
		// empty tokens that still take a slot in the pairing; a line break is a token of its own.
		String[] array=text.split("[^\\S\n]|(?=\n)|(?<=\n)");
		List<String> list=new ArrayList<String>();
		if(array!=null){
			for (String c : array) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * A positioned string whose pointY is a baseline. Type 2 is pinyin, and type 1 is a hanzi or
	 * the translation.
	 */
	private class Item{
		public String mLabel;
		public float pointX;
		public float pointY;
		public int type;
		public float length;
		public boolean isHightLight;
		public Item(String text,float poX,float poY,int _type,boolean _isHightLight){
			this.mLabel=text;
			this.pointX=poX;
			this.pointY=poY;
			this.type=_type;
			this.isHightLight=_isHightLight;
		}
	}
	
	
	public int getColor() {
		
		return this.color_2;
	}
	public void setColor(int color){
		this.color_2=color;
	}
	
	public int getPyColor() {
		return pyColor;
	}
	public void setPyColor(int pyColor) {
		this.pyColor = pyColor;
	}
	
	private String hightLightStr;
	public String getHightLightStr() {
		return hightLightStr;
	}
	public void setHightLightStr(String hightLightStr) {
		this.hightLightStr = hightLightStr;
	}
	private boolean isHighLight;
	public boolean isHighLight() {
		return isHighLight;
	}
	public void setHighLight(boolean isHighLight) {
		this.isHighLight = isHighLight;
	}
	
	public boolean isTalk() {
		return isTalk;
	}
	public void setTalk(boolean isTalk) {
		this.isTalk = isTalk;
	}
	
	
	
	
}
