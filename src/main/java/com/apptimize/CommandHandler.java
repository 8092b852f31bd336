/*
 * A change listener that also takes incoming JSON messages, with one handler per message kind and
 * one that applies a message.
 */
package com.apptimize;

import org.json.JSONObject;

public interface CommandHandler extends ChangeListener
{
    void handleCommand(JSONObject message);

    void handleRequest(JSONObject message);

    void handleUpdate(JSONObject message);

    void handleDirective(JSONObject message);

    void handleInstruction(JSONObject message);

    void applyMessage(JSONObject message);
}
