/*
 * Per-monitor stages of one check round, tracked by the check service.
 */
package fm.mystage.capture.websnap;

public enum CheckStageEnum
{
	CHECKING_BOTH, CHECKING_SECOND, CHANGE_CONFIRMED, UNCHANGED;
}
