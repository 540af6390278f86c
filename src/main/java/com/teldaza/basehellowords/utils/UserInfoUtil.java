/*
 * Keeps the signed-in user's uid, email, nickname, picture, sign-in flag and guest flag in the
 * private user_info preferences file behind one process-wide instance. Every write uses commit,
 * which saves synchronously before returning.
 */
package com.teldaza.basehellowords.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.teldaza.basehellowords.pojo.UserInfo;

@SuppressLint("CommitPrefEdits")
public class UserInfoUtil {

	private SharedPreferences settings;
	
	private static UserInfoUtil userInfoUtil=null;
	
	private UserInfoUtil(Context ctx){
		settings = ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}
	
	/**
	 * Double-checked creation: only the first call's Context opens the preferences, and later
	 * contexts are ignored.
	 */
	public static UserInfoUtil getInstance(Context ctx){
		if(userInfoUtil == null){
			synchronized (UserInfoUtil.class) {
				if(userInfoUtil == null){
					userInfoUtil = new UserInfoUtil(ctx);
				}
			}
		}
		return userInfoUtil;
	}
	
	public String getEmail(){
		return settings.getString(Constants.EMAIL,null);
	}
	
	public boolean getSignStatus(){
		return settings.getBoolean(Constants.SIGN_IN_STATUS, false);
	}
	
	public void setSignStatus(boolean signStatus){
		SharedPreferences.Editor editor= settings.edit();
		editor.putBoolean(Constants.SIGN_IN_STATUS, signStatus);
		editor.commit();
	}
	
	public String getPicture(){
		return settings.getString(Constants.PICTURE,null);
	}
	
	public String getNikeName(){
		return settings.getString(Constants.NIKENAME,null);
	}
	
	public String getUid(){
		return settings.getString(Constants.UID,null);
	}
	
	public int getIsGuest(){
		return settings.getInt(Constants.ISGUEST,0);
	}
	
	/**
	 * Removes every key, the email and guest flag included, unlike setExitStatus.
	 */
	public void clear(){
		settings.edit().clear().commit();
	}
	
	public void setUserInfo(String uid,String email,String nikeName,String picture,boolean signStatus,int isGuest){
		SharedPreferences.Editor editor= settings.edit();
		editor.putString(Constants.UID, uid);
		editor.putString(Constants.EMAIL, email);		
		editor.putString(Constants.NIKENAME, nikeName);
		editor.putString(Constants.PICTURE, picture);
		editor.putBoolean(Constants.SIGN_IN_STATUS, signStatus);
		editor.putInt(Constants.ISGUEST,isGuest);
		editor.commit();
	}
	
	/**
	 * Signs out by removing uid, nickname, picture and sign-in flag; the email is kept only when
	 * the stored guest flag is non-zero, read before this commit.
	 */
	public void setExitStatus() {
		SharedPreferences.Editor editor= settings.edit();
		editor.remove(Constants.UID);
		editor.remove(Constants.NIKENAME);	
		editor.remove(Constants.PICTURE);
		editor.remove(Constants.SIGN_IN_STATUS);
		if(getIsGuest()==0){
			editor.remove(Constants.EMAIL);	
		}	
		editor.commit();
	}
	
	/**
	 * Builds a UserInfo from stored values, using null or false for missing keys; the guest flag
	 * is not copied.
	 */
	public UserInfo getUserInfo(){
		UserInfo userInfo = new UserInfo();
		userInfo.setUid(settings.getString(Constants.UID,null));
		userInfo.setEmail(settings.getString(Constants.EMAIL,null));
		userInfo.setNikeName(settings.getString(Constants.NIKENAME,null));
		userInfo.setPicture(settings.getString(Constants.PICTURE,null));
		userInfo.setSignStatus(settings.getBoolean(Constants.SIGN_IN_STATUS, false));
		return userInfo;
	}
}
