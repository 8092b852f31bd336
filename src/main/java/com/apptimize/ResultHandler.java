package com.apptimize;

public interface ResultHandler {
	/**
	 * Binary message from server received
	 * 
	 * @param data
	 *            message payload
	 * */
	void onMessage(byte[] data);

	void onData(String data);

	/**
	 * Connection closed, with the close code and reason
	 * */
	void onClose(int code, String phrase);

	void onFailure(Exception e);

	/**
	 * Handshake done: the connection is open
	 * */
	void onOpen();

}
