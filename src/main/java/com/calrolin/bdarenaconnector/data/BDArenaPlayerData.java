/*
 * Holds a player profile together with device details and chat permission values. It is filled
 * from server JSON by initWith64 and kept across app runs in SharedPreferences through saveData
 * and loadData. Text fields arrive Base64-encoded and are decoded on parse; gender and the int
 * fields are taken as they are. encodeProfileData joins the profile into one upper-cased,
 * dash-separated string and returns BDUtils.md5 of it. deviceSessionTokenSeed lives only in memory
 * and is not saved.
 */
package com.calrolin.bdarenaconnector.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaPlayerData {
	
	public static final String PREFS_NAME = "PlayerDataFile";
	
	/**
	 * Reads every saved key, using a fallback where a key is absent; mode 0 is
	 * Context.MODE_PRIVATE. The keys must match those written by saveData.
	 */
	public static BDArenaPlayerData loadData(final Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		BDArenaPlayerData data = new BDArenaPlayerData();
		data.setAuid(settings.getInt("auid", -1));
		data.setNickname(settings.getString("nickname", ""));
		data.setDeviceName(settings.getString("device_name", "-"));
		data.setDeviceSystemName(settings.getString("device_system_name", "Android"));
		data.setDeviceSystemVersion(settings.getString("device_system_version", ""));
		data.setDeviceModel(settings.getString("device_model", ""));
		data.setRegistered(settings.getBoolean("registered", false));
		data.setEmail(settings.getString("email", ""));
		data.setAvatarImageOriginal(settings.getString("avatar_image_original", ""));
		data.setAvatarImageThumb(settings.getString("avatar_image_thumb", ""));
		data.setGender(settings.getString("gender", ""));
		data.setDateOfBirth(settings.getInt("dateOfBirth", 0));
		data.setChatAdministrationRoleStatus(settings.getInt("chat_is_administrator", -1));
		data.setChatRoomRestrictionMask(settings.getInt("chat_restriction_mask", -1));
		// An auid of -1 or an empty nickname means no complete player was saved, so the caller
		// gets null instead of a half-empty profile.
		if(data.getAuid() == -1 || data.getNickname().length() == 0) return null;		
		return data;
	}
	
	/**
	 * Writes every persisted field under the same keys loadData reads; deviceSessionTokenSeed is
	 * not written, so it is lost on reload. A null data throws NullPointerException.
	 */
	public static void saveData(final Context context, final BDArenaPlayerData data){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("registered", data.registered);
		editor.putString("nickname", data.nickname);
		editor.putInt("auid", data.auid);
		editor.putString("device_name", data.device_name);
		editor.putString("device_system_name", data.device_system_name);
		editor.putString("device_system_version", data.device_system_version);
		editor.putString("device_model", data.device_model);
		editor.putString("email", data.email);
		editor.putString("avatar_image_original", data.avatar_image_original);
		editor.putString("avatar_image_thumb", data.avatar_image_thumb);
		editor.putString("gender", data.gender);
		editor.putInt("dateOfBirth", data.dateOfBirth);
		editor.putInt("chat_is_administrator", data.chatAdministrationRoleStatus);
		editor.putInt("chat_restriction_mask", data.chatRoomRestrictionMask);
		// commit() writes synchronously and blocks until the data is stored, so this should not
		// run where blocking the thread matters.
		editor.commit();
	}
	
	/**
	 * Fields are joined in a fixed order: auid, nickname, email, gender, dateOfBirth, age, YES/NO
	 * for registered, both avatar URLs, device model, system name and system version. Changing
	 * that order or any field changes the hash. For example, auid 42, nickname "bob", a null email
	 * and gender "M" begin "42-bob--M-", which upper-cases to "42-BOB--M-".
	 */
	@SuppressLint("DefaultLocale")
	public String encodeProfileData(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(auid + "-" + nickname);
		// A null field and an empty string both produce a lone "-", so they hash the same. A null
		// nickname, however, is appended as the text "null".
		if(email != null){
			buffer.append("-" + email);
		}else{
			buffer.append("-");
		}if(gender != null){
			buffer.append("-" + gender);
		}else{
			buffer.append("-");
		}
		buffer.append("-" + dateOfBirth);
		buffer.append("-" + getAge());
		if(registered){
			buffer.append("-" + "YES");
		}else{
			buffer.append("-" + "NO");
		}
		if(avatar_image_original != null){
			buffer.append("-" + avatar_image_original);
		}else{
			buffer.append("-");
		}
		if(avatar_image_thumb != null){
			buffer.append("-" + avatar_image_thumb);
		}else{
			buffer.append("-");
		}
		if(device_model != null){
			buffer.append("-" + device_model);
		}else{
			buffer.append("-");
		}
		if(device_system_name != null){
			buffer.append("-" + device_system_name);
		}else{
			buffer.append("-");
		}
		if(device_system_version != null){
			buffer.append("-" + device_system_version);
		}else{
			buffer.append("-");
		}
		// toUpperCase() uses the default locale, which is what the DefaultLocale lint suppression
		// covers; the result can differ on devices with locale-specific casing rules.
		final String unhashedString = buffer.toString().toUpperCase();
		return BDUtils.md5(unhashedString);
	}
	
	/**
	 * dateOfBirth holds a birth year, and 0 means unknown, giving -1. Otherwise the age is the
	 * year returned by BDUtils.getYear() minus that birth year, with no adjustment for the
	 * birthday.
	 */
	public int getAge(){
		if(dateOfBirth == 0) return -1;
		else return BDUtils.getYear() - dateOfBirth; 
	}
	public int getAuid() {
		return auid;
	}
	public String getAvatarImageOriginal() {
		return avatar_image_original;
	}
	public String getAvatarImageThumb() {
		return avatar_image_thumb;
	}
	public int getChatAdministrationRoleStatus() {
		return chatAdministrationRoleStatus;
	}
	public int getChatRoomRestrictionMask() {
		return chatRoomRestrictionMask;
	}
	public int getDateOfBirth() {
		return dateOfBirth;
	}
	public String getDeviceModel() {
		return device_model;
	}
	public String getDeviceSessionTokenSeed() {
		return this.deviceSessionTokenSeed;
	}
	public String getDeviceSystemName() {
		return device_system_name;
	}

	public String getDeviceSystemVersion() {
		return device_system_version;
	}
	
	public String getDevice_name() {
		return device_name;
	}
	
	public String getEmail() {
		return email;
	}
	public String getGender() {
		return gender;
	}
	public String getNickname() {
		return nickname;
	}
	/**
	 * True only when gender starts with an upper-case "M". A null, empty or lower-case value gives
	 * false.
	 */
	public Boolean isMale(){
		if(gender != null && gender.startsWith("M")) return true;
		else return false;
	}
	public boolean isRegistered() {
		return registered;
	}
	public void setAuid(int auid) {
		this.auid = auid;
	}
	public void setAvatarImageOriginal(String avatarImageOriginal) {
		this.avatar_image_original = avatarImageOriginal;
	}
	public void setAvatarImageThumb(String avatarImageThumb) {
		this.avatar_image_thumb = avatarImageThumb;
	}
	public void setChatAdministrationRoleStatus(int status) {
		this.chatAdministrationRoleStatus = status;
	}
	public void setChatRoomRestrictionMask(int mask) {
		this.chatRoomRestrictionMask = mask;
		
	}
	public void setDateOfBirth(int dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
	public void setDeviceModel(String deviceModel) {
		this.device_model = deviceModel;
	}
	
	public void setDeviceName(String device_name) {
		this.device_name = device_name;
	}
	
	public void setDeviceSessionTokenSeed(String seed) {
		this.deviceSessionTokenSeed = seed;		
	}
	
	public void setDeviceSystemName(String deviceSystemName) {
		this.device_system_name = deviceSystemName;
	}
	
	public void setDeviceSystemVersion(String deviceSystemVersion) {
		this.device_system_version = deviceSystemVersion;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * @param gender the gender to set
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	
	/**
	 * Fields with no explicit initializer start as null, 0 or false. loadData and initWith64 fill
	 * them with different fallbacks: for example, a missing email becomes "" in loadData but stays
	 * null in initWith64.
	 */
	private boolean registered;
	private String nickname;
	private int auid;
	private String device_name;
	private String device_system_name;
	private String device_system_version;
	private String device_model;
	private String email;
	private String avatar_image_original;
	private String avatar_image_thumb;
	private String gender;
	private int dateOfBirth;
	/**
	 * -1 in both chat fields means the server sent no value; initWith64 and loadData both fall
	 * back to it.
	 */
	private int chatAdministrationRoleStatus = -1;
	private int chatRoomRestrictionMask = -1;
	/**
	 * Set only by its setter, and neither saveData nor loadData touches it.
	 */
	private String deviceSessionTokenSeed = null;
	
	/**
	 * Returns null when nickname or auid is missing or the nickname does not decode. Every later
	 * field is parsed in its own try block, so one bad field keeps its default without discarding
	 * the others.
	 */
	public static BDArenaPlayerData initWith64(JSONObject jsonObect) {
		BDArenaPlayerData playerData = new BDArenaPlayerData();
		try {
			playerData.setNickname((new String(BDBase64.decode(jsonObect.getString("nickname")))));
			playerData.setDeviceModel(new String(BDBase64.decode(jsonObect.optString("device_model", ""))));
			playerData.setDeviceSystemName(new String(BDBase64.decode(jsonObect.optString("device_system_name", ""))));
			playerData.setDeviceSystemVersion(new String(BDBase64.decode(jsonObect.optString("device_system_version", ""))));
			// auid arrives as a string; a non-numeric value throws NumberFormatException out of
			// this method, since only IOException and JSONException are caught here.
			playerData.setAuid(Integer.valueOf(jsonObect.getString("auid")));
		} catch (IOException e1) {
			return null;
		} catch (JSONException e) {
			return null;
		}
		
		// Device name is optional; when it is missing or fails to decode it becomes "-", the same
		// fallback loadData uses.
		try {
			playerData.setDeviceName((new String(BDBase64.decode(jsonObect.getString("device_name")))));
		} catch (JSONException | IOException e) {
			playerData.setDeviceName("-");
		}
		try {
			playerData.setEmail((new String(BDBase64.decode(jsonObect.getString("email")))));
		} catch (IOException | JSONException e){
		}
		// registered is true only for a value that parses to 1, such as "1". Any other number
		// gives false, and a non-numeric or missing value leaves it false.
		try {
			playerData.setRegistered(Integer.valueOf(jsonObect.getString("registered")) == 1);
		} catch (NumberFormatException | JSONException e) {}
		try {
			playerData.setAvatarImageOriginal(new String(BDBase64.decode(jsonObect.getString("avatar_image_original"))));
		} catch (IOException | JSONException e) {
		}
		try {
			playerData.setAvatarImageThumb(new String(BDBase64.decode(jsonObect.getString("avatar_image_thumb"))));
		} catch (IOException | JSONException e) {
		}
		try {
			// Gender is stored as sent, without Base64 decoding, unlike the other text fields.
			playerData.setGender(jsonObect.getString("gender"));
		} catch (JSONException e) {
		}
		try {
			playerData.setDateOfBirth(jsonObect.getInt("date_of_birth"));
		} catch (JSONException e) {
		}
		try {
			playerData.setChatAdministrationRoleStatus(jsonObect.getInt("chat_is_administrator"));
		} catch (JSONException e) {
			playerData.setChatAdministrationRoleStatus(-1);
		}
		try {
			playerData.setChatRoomRestrictionMask(jsonObect.getInt("chat_restriction_mask"));
		} catch (JSONException e) {
			playerData.setChatRoomRestrictionMask(-1);
		}
		return playerData;
	}
}
