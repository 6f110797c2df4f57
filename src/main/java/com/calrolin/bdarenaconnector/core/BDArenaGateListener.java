/*
 * Has no public modifier, so only types in the core package can implement or call it, and apps
 * never see these callbacks directly. Each account request ends in a success method with player
 * data or a failure method with a BDArenaError.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Callbacks of BDArenaGate to the core: auth, login, registration, profile, logout, account
 * deletion, password reset, player info, the app data of the auth reply and started tasks.
 */
interface BDArenaGateListener {

	/**
	 * alreadyMet and isOffline come as two flags on the success call, so an offline auth is still
	 * reported here.
	 */
	public void performDidAuthForLocalPlayer(boolean alreadyMet, boolean isOffline);
	/**
	 * Auth failure comes in two overloads, one with a JSONException and one with a BDArenaError,
	 * and an implementer must handle both.
	 */
	public void authFailedForLocalPlayerWithError(JSONException error);
	public void authFailedForLocalPlayerWithError(BDArenaError error);
	public void loginSuccessForLocalPlayerWithData(BDArenaPlayerData localPlayerData);
	public void loginFailedForLocalPlayerWithError(BDArenaError error);
	public void resetPasswordSuccessForPlayerWithEmail(String email);
	public void resetPasswordFailedForPlayerWithError(BDArenaError error);
	public void registerProfileSuccessForLocalPlayerWithData(BDArenaPlayerData localPlayerData);
	public void registerProfileFailedForLocalPlayerWithError(BDArenaError error);
	public void updateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData localPlayerData);
	public void updateProfileFailedForLocalPlayerWithError(BDArenaError error);
	public void logoutFailedForLocalPlayerWithError(BDArenaError error);
	public void arenaGateLogoutSuccess();
	public void arenaGateDeleteAccountSuccess();
	public void deleteAccountFailedForLocalPlayerWithError(BDArenaError error);
	public void getPlayerInfoFailedWithError(BDArenaError error);
	public void getPlayersInfoFailedWithError(BDArenaError error);
	public void getPlayerInfoSuccessfullyCompletedWithData(BDArenaPlayerData playerData);
	public void getPlayersInfoSuccessfullyCompletedWithArray(List<BDArenaPlayerData> playersDataArray);
	public void appDataReceived(JSONObject jsonObject);
	public void didStartTask(int task);
}
