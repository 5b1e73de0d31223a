/*
 * Holds the title, text and type of one panel message. The getters replace a null text with an
 * empty string and a null type with the success type, and equals compares through them, so a null
 * text equals an empty one.
 */
package com.velvira.tmc_notificationpanel.model;

import com.velvira.tmc_notificationpanel.TMCNotificationBaseActivity.TMCMessageType;

/**
 * MessageModel
 * 
 * A message shown in the notification panel.
 */
public class MessageModel {

	private String title, text;
	private TMCMessageType messageType;

	public MessageModel(String title, String text, TMCMessageType messageType) {
		this.title = title;
		this.text = text;
		this.messageType = messageType;
	}


	public String getTitle() {
		return title;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public String getText() {
		return text != null ? text : "";
	}

	public void setText(String text) {
		this.text = text;
	}

	public TMCMessageType getMessageType() {
		return messageType != null ? messageType : TMCMessageType.TMCMessageTypeSucces;
	}

	public void setMessageType(TMCMessageType messageType) {
		this.messageType = messageType;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof MessageModel))
			return false;

		MessageModel m = (MessageModel) o;

		if (!m.getText().equals(getText()))
			return false;
		if (m.getMessageType() != getMessageType())
			return false;
		// Titles match only when both are null or both are non-null and equal, so an empty title
		// differs from a null one.
		if(!((m.getTitle() == null && getTitle() == null) || (m.getTitle() != null && getTitle() != null && m.getTitle().equals(getTitle()))))
			return false;

		return true;
	}
}
