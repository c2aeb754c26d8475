/*
 * Holds seven public values for one event and turns them into a new JSONObject, with one key per
 * field named the same as the field.
 */
package com.zenvelix.cn;

import org.json.JSONObject;

public class JsonMidiInfo {
    public int delayTime;
    public int command;
    public int channel;
    public int note;
    public int dynamics;
    public boolean isRight;
    public boolean isTimestamp;

    public JSONObject ToJson() {
        JSONObject obj = new JSONObject();
        // Any exception from put is swallowed, so the caller gets whatever keys were added before
        // it.
        try {
            obj.put("delayTime", this.delayTime);
            obj.put("command", this.command);
            obj.put("channel", this.channel);
            obj.put("note", this.note);
            obj.put("dynamics", this.dynamics);
            obj.put("isRight", this.isRight);
            obj.put("isTimestamp", this.isTimestamp);
        } catch (Exception ignored) {
        }
        return obj;
    }
}
