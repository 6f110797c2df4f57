/*
 * A mutable holder for a started match, filled field by field through setters, with no checks
 * between fields. Fields read before they are set return null, 0 or an empty reference.
 */
package com.calrolin.bdarenaconnector.data;

import java.util.List;

/**
 * A match started at a play table: the table, the match id, its parameters and its players.
 */
public class BDArenaMatchData {

	private String tableID;
	private int matchID;
	private String tableReferenceName;
	private String params;
	private int maxPlayers;
	/**
	 * The list is stored and returned by reference, so changing the returned list changes this
	 * match's players.
	 */
	private List<BDArenaPlayerData> players;

	public String getTableID() {
		return tableID;
	}
	public void setTableID(String tableID) {
		this.tableID = tableID;
	}
	public int getMatchID() {
		return matchID;
	}
	public void setMatchID(int matchID) {
		this.matchID = matchID;
	}
	public String getTableReferenceName() {
		return tableReferenceName;
	}
	public void setTableReferenceName(String tableReferenceName) {
		this.tableReferenceName = tableReferenceName;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public int getMaxPlayers() {
		return maxPlayers;
	}
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}
	/**
	 * Returns null until setPlayers has been called.
	 */
	public List<BDArenaPlayerData> getPlayers() {
		return players;
	}
	public void setPlayers(List<BDArenaPlayerData> players) {
		this.players = players;
	}
}
