package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.List;

/**
 * Merges the core callbacks with the chat, play, achievements, leaderboards, advertising and push
 * listeners. One object then receives every connector event. Implementers must supply every method
 * of all seven interfaces, or extend BDArenaConnectorAdapter instead.
 */
public interface BDArenaConnectorListener extends BDArenaChatConnectorListener, BDArenaPlayConnectorListener, BDArenaAchievementsListener, BDArenaLeaderboardsListener, BDArenaAdvConnectorListener, BDArenaPushListener {

	// "Did start task" Callback Methods
	public void arenaConnectorDidStartTask(int task);
	
	// Auth Callback Methods
	public void arenaConnectorAuthReceivedForLocalPlayerWithData(BDArenaPlayerData playerData, boolean isRegistered, boolean isLoggedIn);
	/**
	 * Every operation below has a success callback and a failure callback that carries a
	 * BDArenaError. Handle both, or the caller never learns the outcome.
	 */
	public void arenaConnectorAuthFailedForLocalPlayerWithError(BDArenaError error);

	// Login Callback Methods
	public void arenaConnectorLoginSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	public void arenaConnectorLoginFailedForLocalPlayerWithError(BDArenaError error);

	// Logout Callback Methods
	public void arenaConnectorLogoutSuccess();
	public void arenaConnectorLogoutFailedForLocalPlayerWithError(BDArenaError error);
	
	// Register Profile Callback Methods
	public void arenaConnectorRegisterProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	public void arenaConnectorRegisterProfileFailedForLocalPlayerWithError(BDArenaError error);
	
	// Profile Did Change For Player Callback Methods
	public void arenaConnectorProfileDidChangeForPlayer(BDArenaPlayerData player);

	// Update Profile Callback Methods
	public void arenaConnectorUpdateProfileSuccessForLocalPlayerWithData(BDArenaPlayerData playerData);
	public void arenaConnectorUpdateProfileFailedForLocalPlayerWithError(BDArenaError error);

	// Delete Account Callback Methods
	public void arenaConnectorDeleteAccountSuccess();
	public void arenaConnectorDeleteAccountFailedForLocalPlayerWithError(BDArenaError error);
	
	// Reset Password Callback Methods
	public void arenaConnectorResetPasswordSuccessForPlayerWithEmail(String email);
	public void arenaConnectorResetPasswordFailedForPlayerWithError(BDArenaError error);
	
	// Get Data Callback Methods
	public void arenaConnectorGetPlayerDataSuccessfullyCompletedWithData(BDArenaPlayerData playerData);
	public void arenaConnectorGetPlayerDataFailedWithError(BDArenaError error);
	
	// Get Players Data Callback Methods
	public void arenaConnectorGetPlayersDataSuccessfullyCompletedWithArray(List<BDArenaPlayerData> playersData);
	public void arenaConnectorGetPlayersDataFailedWithError(BDArenaError error);
	
}
