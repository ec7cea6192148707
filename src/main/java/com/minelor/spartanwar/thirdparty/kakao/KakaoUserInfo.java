/*
 * Wraps one user JSON object: the constructor copies six keys into fields once, and the getters
 * only return those copies.
 */
package com.minelor.spartanwar.thirdparty.kakao;

import org.json.JSONObject;

public class KakaoUserInfo 
{
	private String userId = null;
	private boolean messageBlocked = false;
	
	private boolean supportedDevice = false;
	
	private String hashedTalkUserId = null;
	

	private String profileImageUrl = null;

	private String nickname = null;
	
	/**
	 * Throws NullPointerException for a null rawRet. Absent string keys fall back to an empty
	 * string, so every string field is non-null after construction, and absent or unreadable
	 * booleans become false.
	 */
	public KakaoUserInfo(JSONObject rawRet)
	{
		userId = rawRet.optString("user_id", "");
		
		messageBlocked = rawRet.optBoolean("message_blocked");
		
		supportedDevice = rawRet.optBoolean("supported_device");
		
		hashedTalkUserId = rawRet.optString("hashed_talk_user_id", "");
		
		profileImageUrl = rawRet.optString("profile_image_url", "");
		
		nickname = rawRet.optString("nickname", "");
	}

	public String getHashedTalkUserId() {
		return hashedTalkUserId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isMessageBlocked() {
		return messageBlocked;
	}

	public boolean isSupportedDevice() {
		return supportedDevice;
	}
}
