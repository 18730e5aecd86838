package com.zalnovel.poteo;

/**
 * Plain data holder for one push message of the archive, with the venue's name resolved when the
 * archive is parsed.
 */
public class PushMessagesList {

	/**
	 * Every field stays 0 or null until its setter runs. The time is kept as text as given, and
	 * nothing here parses or checks it.
	 */
	private int messageId;
	private String messageText;
	private String messageVenueName;
	private String messageTime;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int id) {
		messageId = id;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String text) {
		messageText = text;
	}

	public String getMessageVenueName() {
		return messageVenueName;
	}

	public void setMessageVenueName(String name) {
		messageVenueName = name;
	}

	public String getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(String time) {
		messageTime = time;
	}
}
