/*
 * Holds one chat message with its delivery flags and its direction, and reads the message id and
 * timestamp from a server XML document.
 */
package com.ixmetec.model;

import org.w3c.dom.Document;

public class Message {
	public String id;
	public String idServer;
	
	public String from;
	public String to;
	public String message;
	public Long date;
	public int arrived = 1;
	public int seen = 0;
	public int received = 0;
	public Long dateSent = new Long(0);

	public Mode mode;
	public enum Mode {
		SENT,
		RECEIVED;

		/**
		 * Maps a stored id to a direction: 0 is SENT, 1 is RECEIVED, and any other value, such as
		 * 5, falls back to SENT. A null argument throws NullPointerException when the switch
		 * unboxes it.
		 */
		public static Mode getMode(Integer modeId){
			Mode mode;
			switch(modeId) {
				case 0:
					mode = SENT;
					break;
				case 1:
					mode = RECEIVED;
					break;
				default:
					mode = SENT;
					break;

			}
			
			return mode;
		}
	}

	/**
	 * Reads the first "_id_message" element's text; if there is no such element, item(0) is null
	 * and the call throws NullPointerException.
	 */
	public static String getIdMessage(Document xmlMessage) {
		return xmlMessage.getElementsByTagName("_id_message").item(0).getTextContent();
	}

	/**
	 * Same lookup as getIdMessage; text that is not a number makes parseLong throw
	 * NumberFormatException.
	 */
	public static Long getDate(Document xmlMessage) {
		return Long.parseLong(xmlMessage.getElementsByTagName("date").item(0).getTextContent());
	}
}
