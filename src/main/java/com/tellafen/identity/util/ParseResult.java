/*
 * Turns a JSON text of detected faces into FaceRect objects, one per array entry, in array order.
 */
package com.tellafen.identity.util;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The face detector's answer {face:[{position:{left,top,right,bottom}, landmark:{name:{x,y}}}]} as faces.
 */
public class ParseResult {
    public static FaceRect[] parseResult(String json) {
        try {
            JSONArray faces = new JSONObject(json).optJSONArray("face");
            // A missing face array means no faces, not an error.
            if (faces == null) {
                return new FaceRect[0];
            }
            FaceRect[] rects = new FaceRect[faces.length()];
            for (int i = 0; i < faces.length(); i++) {
                JSONObject face = faces.getJSONObject(i);
                JSONObject position = face.getJSONObject("position");
                FaceRect rect = new FaceRect();
                rect.bound.set(position.getInt("left"), position.getInt("top"), position.getInt("right"), position.getInt("bottom"));
                JSONObject landmark = face.optJSONObject("landmark");
                if (landmark != null) {
                    // Points follow keys() order and the landmark names are dropped, so callers
                    // cannot tell which point is which by name.
                    rect.point = new Point[landmark.length()];
                    int n = 0;
                    for (Iterator<String> keys = landmark.keys(); keys.hasNext(); ) {
                        JSONObject p = landmark.getJSONObject(keys.next());
                        rect.point[n++] = new Point(p.getInt("x"), p.getInt("y"));
                    }
                }
                rects[i] = rect;
            }
            return rects;
        } catch (Exception e) {
            return new FaceRect[0];
        }
    }
}
