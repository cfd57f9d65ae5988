/*
 * Named card read outcomes: identified, lost, validated and fully read.
 */
package cn.com.ralvivan.sdkdefault.mediator.bluetooth;

public enum CardStatus
{
  ID_OK,  CARD_LOST,  VALID_OK,  READ_OK;
}
