// Stand-in for the engine's bridge: which handler the next activity result belongs to.
package com.utils;

public class GameResultType {
	public enum ActivityResultType { nomalType, payType, facebookType }

	private static ActivityResultType resultType = ActivityResultType.nomalType;

	public static ActivityResultType getResultType() {
		return resultType;
	}

	public static void setResultType(ActivityResultType type) {
		resultType = type;
	}
}
