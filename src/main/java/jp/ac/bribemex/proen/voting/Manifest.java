/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package jp.ac.bribemex.proen.voting;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.ac.bribemex.proen.voting.permission.C2D_MESSAGE";
	}
}
