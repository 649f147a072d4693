// Stand-in for the DorraRex ad SDK's event types, reported through Dorrarex.reportEvent.
package com.dorrarex.SDK;

public enum AdEventType {
	AD_EVENT_TYPE_Close, AD_EVENT_TYPE_Share, AD_EVENT_TYPE_Action, AD_EVENT_TYPE_Play,
	AD_EVENT_TYPE_Finished, AD_EVENT_TYPE_Mute, AD_EVENT_TYPE_UnMute, AD_EVENT_TYPE_Skip
}
