/*
 * Holds the SDK's default service URLs and its version number, plus four enums that map fixed
 * strings to typed values. Each enum stores its own string, returns it from toString(), compares
 * against it exactly in equalsName(), and matches it loosely in fromString().
 */
package com.orange.webcomsdk;

/**
 * Constants class.
 *
 */
public class Constants {
	
	// Default WebcomBase
	public static final String DEFAULT_WEBCOMBASE_URL="https://backend.example/base/sandbox";
	// Default URL Auth
	public static final String DEFAULT_AUTH_URL="https://backend.example";
	
	// SDK Version
	public static final int SDK_VERSION = 222;
	
	/**
	 * Names are lowercase and may contain hyphens; for example, fromString(" Audio-Video ") trims
	 * the text and ignores case, returning AUDIO_VIDEO.
	 */
	public enum ActionType {
		CHAT("chat"),VIDEO("video"), AUDIO("audio"), AUDIO_VIDEO("audio-video") , SCREEN_SHARING("screen-sharing"),CALL("call"),UNKNOWN("unknown") ;

		private final String name;       

		private ActionType(String s) {
			name = s;
		}

		/**
		 * Case-sensitive, unlike fromString: calling equalsName("CHAT") on CHAT returns false
		 * because its name is "chat".
		 */
		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		public String toString() {
		 return this.name;
		}
		
		public static ActionType fromString(String text) {
			
		    if (text != null) {
		      for (ActionType b : ActionType.values()) {
		        if (text.trim().equalsIgnoreCase(b.name)) {
		          return b;
		        }
		      }
		    }
		    // Null or unmatched text returns null rather than UNKNOWN, so callers must check for
		    // null.
		    return null;
		}
	 } 
	
	/**
	 * Each name equals its constant's name, so toString() gives the same text as name().
	 */
	public enum StatusInvitation {
		ONGOING("ONGOING"),ACCEPTED("ACCEPTED"), REJECTED("REJECTED"), CANCELED("CANCELED") ;

		private final String name;       

		private StatusInvitation(String s) {
			name = s;
		}

		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		public String toString() {
		 return this.name;
		}
		
		/**
		 * Trims the text and ignores case, so " accepted" returns ACCEPTED; null or unmatched text
		 * returns null.
		 */
		public static StatusInvitation fromString(String text) {
			
		    if (text != null) {
		      for (StatusInvitation b : StatusInvitation.values()) {
		        if (text.trim().equalsIgnoreCase(b.name)) {
		          return b;
		        }
		      }
		    }
		    return null;
		}
	 }
	 
	public enum StatusDevice {
		CONNECTED("CONNECTED"),SLEEPING("SLEEPING");

		private final String name;       

		private StatusDevice(String s) {
			name = s;
		}

		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		public String toString() {
			return this.name;
		}
		
		/**
		 * Only two states exist; any other text, for example "OFFLINE", returns null.
		 */
		public static StatusDevice fromString(String text) {
			
		    if (text != null) {
		      for (StatusDevice b : StatusDevice.values()) {
		        if (text.trim().equalsIgnoreCase(b.name)) {
		          return b;
		        }
		      }
		    }
		    return null;
		}
	 }
	
	public enum StatusRoom {
		OPEN("OPEN"),CLOSE("CLOSE");

		private final String name;       

		private StatusRoom(String s) {
			name = s;
		}

		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		public String toString() {
			return this.name;
		}
		
		/**
		 * "closed" returns null, because only the exact word CLOSE matches, in any case.
		 */
		public static StatusRoom fromString(String text) {
			
		    if (text != null) {
		      for (StatusRoom b : StatusRoom.values()) {
		        if (text.trim().equalsIgnoreCase(b.name)) {
		          return b;
		        }
		      }
		    }
		    return null;
		}
	 }
	
}
