package com.valneno.sdkoffer;

/**
 * The host app's listener for the answers of the points calls
 */
public interface QuMiNotifier {
	/**
	 * @param pointTotal the user's points after the call
	 */
	void getPoints(int pointTotal);

	/**
	 * @param error why the call failed
	 */
	void getPointsFailed(String error);

	/**
	 * @param balance the user's points after the award
	 * @param points the points that an activated ad earned
	 */
	void earnedPoints(int balance, int points);
}
