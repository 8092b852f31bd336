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
	 * Error during data transmission
	 * */
	void onError(int code, String phrase);

	void onFailure(Exception e);

	/**
	 * Normal(no error) connection termination
	 * */
	void onComplete();

}
