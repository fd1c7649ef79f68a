/*
 * Stores recognizer settings as int entries in an Android Bundle under fixed keys, so they travel
 * as a single Bundle, and replays whichever settings were set through a TraverseCallback.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Bundle;

public class Properties {
    private static final String CHARACTER_SET = "characterSet";
    private static final String INPUT_TYPE = "inputType";
    private static final String LANGUAGE = "language";
    private static final String CHARACTER_CANDIDATE_SIZE = "characterCandidateSize";
    private static final String SENTENCE_CANDIDATE_SIZE = "sentenceCandidateSize";

    private Bundle mBundle = new Bundle();

    public Properties(){
    }

    public Bundle getBundle(){
        return mBundle;
    }

    /**
     * Stores the given bundle by reference, replacing all earlier settings; later changes made to
     * that bundle elsewhere show up here.
     */
    public void setBundle(Bundle bundle){
        mBundle = bundle;
    }

    /**
     * Bundle.getInt returns 0 for a key never set, so 0 here does not show whether the setting
     * exists; traverse checks containsKey instead.
     */
    public int getCharacterSet() {
        return mBundle.getInt(CHARACTER_SET);
    }

    public void setCharacterSet(int characterSet) {
        mBundle.putInt(CHARACTER_SET, characterSet);
    }

    public int getInputType() {
        return mBundle.getInt(INPUT_TYPE);
    }

    public void setInputType(int inputType) {
        mBundle.putInt(INPUT_TYPE, inputType);
    }

    public int getLanguage() {
        return mBundle.getInt(LANGUAGE);
    }

    public void setLanguage(int language) {
        mBundle.putInt(LANGUAGE, language);
    }

    public int getCharacterCandidateSize(){
        return mBundle.getInt(CHARACTER_CANDIDATE_SIZE);
    }

    public void setCharacterCandidateSize(int size){
        mBundle.putInt(CHARACTER_CANDIDATE_SIZE, size);
    }

    public int getSentenceCandidateSize(){
        return mBundle.getInt(SENTENCE_CANDIDATE_SIZE);
    }

    public void setSentenceCandidateSize(int size){
        mBundle.putInt(SENTENCE_CANDIDATE_SIZE, size);
    }

    /**
     * Reports only keys present in the bundle, in this order: input type, language, character set,
     * character candidate size, sentence candidate size; a fresh Properties reports nothing.
     */
    public void traverse(TraverseCallback callback){
        if(mBundle.containsKey(INPUT_TYPE)){
            callback.onInputType(getInputType());
        }

        if(mBundle.containsKey(LANGUAGE)){
            callback.onLanguage(getLanguage());
        }

        if(mBundle.containsKey(CHARACTER_SET)){
            callback.onCharacterSet(getCharacterSet());
        }

        if(mBundle.containsKey(CHARACTER_CANDIDATE_SIZE)){
            callback.onCharacterCandidateSize(getCharacterCandidateSize());
        }

        if(mBundle.containsKey(SENTENCE_CANDIDATE_SIZE)){
            callback.onSentenceCandidateSize(getSentenceCandidateSize());
        }

    }

    /**
     * Receives one call for each setting present during traverse.
     */
    public interface TraverseCallback{
        public void onInputType(int type);
        public void onLanguage(int language);
        public void onCharacterSet(int set);
        public void onCharacterCandidateSize(int size);
        public void onSentenceCandidateSize(int size);
    }
}
